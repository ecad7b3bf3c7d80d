/*
 * An abstract base activity that loads a tree-configured page (a TreeItem) through a TreeLoader
 * and builds the title bar, window background, popup and title-bar button images from it. onCreate
 * reads launch parameters from the "bundledata" bundle, creates the loader and the image loaders,
 * and asks for page info. The loader's callback goes to handleResourceResult, which stores
 * currentResource and runs loadPageData. loadPageData applies the layout on the UI thread, starts
 * background threads for the button, background and popup images, and then calls the subclass hook
 * onContentReady. State codes from the main image loader reach onStateChanged and onImageLoaded,
 * which either show an error dialog or call onSuccess; onResume uses the loader's state to choose
 * between reloading and reporting success.
 */
package net.zenvotro.component.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.R;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviNodeListener;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TipsPopup;
import net.zenvotro.component.widget.DropDownMenu;
import net.zenvotro.component.widget.TitleBarBtnView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.toast.ToastHelper;

import org.json.JSONException;

/**
 * Subclasses implement onContentReady and onSuccess. The configuration setters (setImageWidth,
 * setResourceOptions, setResourceType) keep their values only if they are called before onCreate
 * applies its defaults.
 */
public abstract class ResourceDownloaderBaseActivity extends WinStatBaseActivity
{

    /**
     * Read from the launch key "dectorView". When true, the activity acts as embedded in a parent:
     * the home and back actions broadcast or navigate through the parent instead of jumping from
     * this activity, and unregisterActivity climbs past it.
     */
    public boolean decorViewMode = false;

    private static String TAG = ResourceDownloaderBaseActivity.class.getSimpleName();

    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a destroyed
     * activity alive. A message that arrives after the activity has been collected is dropped.
     */
    private static class WeakHandler extends Handler
    {
        private final WeakReference<ResourceDownloaderBaseActivity> activityRef;

        public WeakHandler(ResourceDownloaderBaseActivity activity)
        {
            activityRef = new WeakReference<ResourceDownloaderBaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ResourceDownloaderBaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHandleMessage(msg);
            }
        }

    }

    /**
     * Created in onCreate as a WeakHandler, so messages posted to it reach onHandleMessage.
     * onDestroy removes everything still queued.
     */
    protected Handler handler;
    protected DisplayImageOptions resourceOptions;

    protected UserManager userManager;

    /**
     * parentTreeCode and parentFc come only from the launch bundle. treeCode, title, fcCode and
     * fvCode start from the bundle and are overwritten from the loaded TreeItem in
     * syncFieldsFromResource.
     */
    protected String parentTreeCode;
    protected String parentFc;
    protected String treeCode;
    protected String title;
    protected String fcCode;
    protected String fvCode;
    protected String linkageKey;
    /**
     * Root item of the last successful load. It stays null until handleResourceResult receives
     * state 0 with a non-null root, and most page, background and button code dereferences it
     * without a check.
     */
    protected TreeItem currentResource;
    /**
     * Each has* flag records that the matching setter ran, so that onCreate keeps the caller's
     * value instead of applying its default.
     */
    protected boolean hasCustomWidth = false;
    protected boolean hasCustomHeight = false;
    protected boolean hasResourceType = false;
    protected boolean hasResourceOptions = false;

    /**
     * When false, onResume's worker builds a fresh loader with a null tree code and does not
     * reload or call onSuccess.
     */
    protected boolean autoLoad = true;
    /**
     * Passed as the force-reload flag to each TreeLoader and to every NaviTreecodeJump. It is read
     * when those objects are created, so a later change affects only objects built afterwards.
     */
    protected boolean canLoadRoot = false;
    protected TitleBarView titleBar;
    /**
     * The single left node chosen by setupBackBar. loadActionImages collects its icons, and
     * actionListener applies them once the button images finish.
     */
    private TreeItem backResource;
    /**
     * Right-side nodes of the most recently applied page. The dropdown menu reads this field at
     * click time, and each position maps back to an index in it.
     */
    private List<TreeItem> rightResources;
    /**
     * Keyed by tree code. An entry keeps one view per button across repeated applyPage calls, for
     * example on each onResume with load state 2, so views are reused and an applied icon is not
     * replaced by text.
     */
    private Map<String, ButtonState> buttonStates;
    /**
     * screenWidth is measured in onCreate. imageWidth defaults to it and imageHeight to 0 unless
     * the matching custom flag is set.
     */
    protected int screenWidth;
    protected int imageWidth;
    protected int imageHeight;
    protected ResourceType resourceType;
    protected ResourceDownloaderBaseActivity activity;

    /**
     * Per-type image sizes, indexed by ResourceType ordinal, that renderSizedAsync uses. It is
     * created in onCreate, so setImageSize only works after that.
     */
    private SparseArray<ImageSize> imageSizes;
    /**
     * Created in onCreate and replaced by initResourceLoader. getLoadState and reloadResource
     * dereference it directly.
     */
    private TreeLoader resourceRequester;
    /**
     * mainRenderer loads the content images and reports to the overridable onImageLoaded and
     * onStateChanged. buttonRenderer loads the title-bar button icons and reports to
     * actionListener.
     */
    private ImageLoader mainRenderer;
    private ImageLoader buttonRenderer;
    protected LayoutInflater layoutInflater;
    /**
     * Taken from the same "title" bundle key as title. When it is non-empty, applyPage shows it
     * instead of the page's own name.
     */
    private String titleOverride;
    /**
     * Created lazily on the first background or popup load and then reused. The listener is
     * attached only once, at creation.
     */
    private ImageLoader backgroundLoader;
    private ImageLoader popupLoader;
    /**
     * Kept so that onDestroy can recycle the full-screen background bitmap.
     */
    private BitmapDrawable backgroundDrawable;
    private TipsPopup popupView;

    /**
     * On state 150 it wraps the bitmap in a drawable kept in backgroundDrawable and sets it on the
     * decor view. Any other state falls back to the configured background color, or white.
     */
    private ImageLoader.LoadListener backgroundListener = new ImageLoader.LoadListener()
    {

        @Override
        public void onImageLoaded(int stateCode, String key, Bitmap image)
        {
            // 150: 图片加载成功
            if (stateCode == 150) {
                backgroundDrawable = new BitmapDrawable(getResources(), image);
                getWindow().getDecorView().setBackgroundDrawable(backgroundDrawable);
            }
            else {
                applyBackgroundColor() ;
            }
        }

        @Override
        public void onStateChanged(int newStateCode)
        {
        }
    };

    /**
     * Reacts only to state 150. The popup is anchored to the direct parent's window when the
     * activity is embedded, otherwise to this activity's window. Any exception while building or
     * showing it is logged and the popup is skipped.
     */
    private ImageLoader.LoadListener popupListener = new ImageLoader.LoadListener()
    {

        @Override
        public void onImageLoaded(int stateCode, String key, Bitmap image)
        {
            if (stateCode == 150) {
                try {

                    Activity act = ResourceDownloaderBaseActivity.this;
                    if (act.getParent() != null)
                        act = act.getParent();

                    popupView = new TipsPopup(act, currentResource.getTreeCode());
                    popupView.setPreviewImage(image);
                    popupView.showAt(act.getWindow().getDecorView());
                } catch (Exception e) {
                    Logger.timeTraceError(e);
                }

            }
        }

        @Override
        public void onStateChanged(int newStateCode)
        {
        }
    };
    /**
     * Chooses the path in reloadResource: false calls refresh() and true calls startLoad().
     * onCreate sets it from launch data and onPause resets it to false, so a reload after a pause
     * always takes the refresh path.
     */
    private boolean fromCache = false;
    private ProgressDialog2 loadingDialog;
    /**
     * Gates every loading, waiting and error dialog. It is false until onResume's worker thread
     * sets it and false again after onPause, so no dialog opens while the activity is paused.
     * dismissLoading is not gated.
     */
    private boolean dialogsEnabled = false;

    /**
     * Climbs parents while the current activity is this type in decorViewMode. It returns the
     * first activity not in that mode, or the last one reached when there is no further parent.
     * Example: A (decor) inside B (decor) inside C (plain) returns C. A null argument fails
     * instanceof and is returned as is.
     */
    public static Activity unregisterActivity(Activity activity)
    {
        while (activity instanceof ResourceDownloaderBaseActivity
                && ((ResourceDownloaderBaseActivity)activity).decorViewMode) {

            if (activity.getParent() != null) {
                activity = activity.getParent();
            }
            else {
                break;
            }
        }

        return activity;
    }

    /**
     * Hook that WeakHandler calls on the main looper for each message. The default ignores all
     * messages.
     */
    protected void onHandleMessage(Message msg)
    {

    }

    /**
     * Marks the width as custom, so onCreate does not reset it to the screen width.
     */
    public void setImageWidth(int width)
    {
        this.hasCustomWidth = true;
        this.imageWidth = width;
    }

    /**
     * Marks the options as set, so onCreate keeps them instead of clearing them to null.
     */
    public void setResourceOptions(DisplayImageOptions resourceOptions)
    {
        this.hasResourceOptions = true;
        this.resourceOptions = resourceOptions;
    }

    public DisplayImageOptions getResourceOptions()
    {
        return resourceOptions;
    }

    /**
     * Marks the type as set, so onCreate does not reset it to ResourceType.res.
     */
    public void setResourceType(ResourceType resourceType)
    {
        this.hasResourceType = true;
        this.resourceType = resourceType;
    }

    /**
     * Enum compareTo compares ordinals, so only types declared from res through show2 are stored.
     * Any other type is silently ignored.
     */
    public void setImageSize(ResourceType type, ImageSize size)
    {
        if (type.compareTo(ResourceType.res) >= 0 &&
                type.compareTo(ResourceType.show2) <= 0) {
            imageSizes.put(type.ordinal(), size);
        }
    }

    /**
     * Looks up the title bar lazily and returns if the layout has none. A null page resets the bar
     * to an empty title with both buttons hidden. Otherwise it sets the title and color, overlays
     * title images, configures the back button according to page.getLiTy(), and finally applies
     * the right buttons.
     */
    protected void applyPage(PageLayout page)
    {
        if (titleBar == null)
        {
            titleBar = (TitleBarView) findViewById(R.id.title_bar);
            if (titleBar == null) {
                return;
            }
        }

        if (page == null) {
            titleBar.setTitle("");
            titleBar.setBackBtnVisiable(View.INVISIBLE);
            titleBar.setRightBtnVisiable(View.INVISIBLE);
            return;
        }

        // The value "-1" hides the whole bar, but the remaining steps still run on the hidden bar.
        if ("-1".equals(page.getNameUrl())) {
            titleBar.setVisibility(View.GONE);
        }

        if (page.getNameUrl() != null) {
            titleBar.setTitle(page.getNameUrl());
            // Title color comes from the current resource's config. An unparsable color string is
            // logged and the bar keeps its existing title color.
            if (currentResource != null && currentResource.getConfig() != null) {
                String titleColor = currentResource.getConfig().getTitleColor();
                if (!TextUtils.isEmpty(titleColor)) {
                    try {
                        int colorInt = Color.parseColor(titleColor);
                        titleBar.setTitleColor(colorInt);
                    } catch (Exception e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(this.titleOverride)) {
            titleBar.setTitle(this.titleOverride);
        }

        applyTitleImages(this.titleBar, page, this.screenWidth);

        // LiTy 0 goes home, 1 goes back, 2 and 3 build a node-driven back button, 4 broadcasts the
        // left-tab action, and 7 jumps to the first left node's tree code. Any other value hides
        // the back button.
        switch (page.getLiTy()) {
            case 0:
                View.OnClickListener clistener = new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // When embedded, returning home is delegated to whoever receives the
                        // broadcast. A standalone activity jumps forward to the main intent
                        // through NaviEngine.
                        if (decorViewMode) {
                            // 返回主页面
                            Intent intent = new Intent();
    						intent.setAction("net.zenvotro.action.ACTION_SHOW_HOME");
    						sendBroadcast(intent);
                        } else {
                            Logger.timeTraceInMain();
                            Intent mainIntent = ResourceBase.getMainIntent(ResourceDownloaderBaseActivity.this);
                            NaviEngine.doJumpForwardFinish(ResourceDownloaderBaseActivity.this, mainIntent);
                        }
                    }
                };
                titleBar.setBackListener(clistener);
                titleBar.setBackTitle(page.getLiStUrl());
                titleBar.setBackBtnVisiable(View.VISIBLE);

                break;
            case 1:
                View.OnClickListener clistener2 = new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        NaviEngine.doJumpBack(ResourceDownloaderBaseActivity.this);
                    }
                };
                titleBar.setBackListener(clistener2);
                titleBar.setBackTitle(page.getLiStUrl());
                titleBar.setBackBtnVisiable(View.VISIBLE);
                break;
            case 2:
            case 3:

                // Both values use the same node-driven back button. setupBackBar treats a single
                // left node differently from several.
                setupBackBar(page);

                break;
            case 4:
                View.OnClickListener clistener3 = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
						intent.setAction("net.zenvotro.action.ACTION_SHOW_LEFTTAB");
						sendBroadcast(intent);
                    }
                };
                titleBar.setBackListener(clistener3);
                titleBar.setBackBtnVisiable(View.VISIBLE);
                // Clears the back text and swaps in the component_selector_btn_cmmn_draw_right
                // drawable as the button background.
                titleBar.setBackTitle("");
                titleBar.setBackBackgroud(R.drawable.component_selector_btn_cmmn_draw_right);
                break;
            case 7:
                setupBackButton(page);
                break;
            default:
                titleBar.setBackBtnVisiable(View.INVISIBLE);
                break;
        }


        // Runs for every non-null page, including one whose bar was hidden with "-1".
        applyRightButtons(page, titleBar);
    }

    /**
     * Only acts when the page has left nodes. The first node's tree code is captured at setup
     * time, so the click jumps there even if the page changes later. With no left nodes, the
     * listener and visibility are left unchanged.
     */
    private void setupBackButton(PageLayout page)
    {
        List<TreeItem> leftNodes = page.getLeftNodes();
        if (!CollectionUtils.isCollectionEmpty(leftNodes)) {
            final String treecode = leftNodes.get(0).getTreeCode();
            View.OnClickListener clistener = new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The jump starts from the direct parent when embedded and from this activity
                    // otherwise.
                    Activity act = getParent();
                    if (act == null) {
                        act = ResourceDownloaderBaseActivity.this;
                    }
                    NaviTreecodeJump jump = new NaviTreecodeJump(act);
                    jump.setCanLoadRoot(canLoadRoot);
                    jump.doJump(treecode);
                }
            };
            titleBar.setBackListener(clistener);
            titleBar.setBackBtnVisiable(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread because background threads and image-loader callbacks also reach it.
     */
    private void setBackgroundDefault()
    {
        // 背景配置错误时, 默认背景色为白色
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                getWindow().getDecorView().setBackgroundColor(Color.WHITE);
            }
        });
    }

    /**
     * True when the node's action has a normal icon URL. Its result is the initial checked flag
     * for a new ButtonState, so a button with a configured icon never gets a text label written
     * over it.
     */
    private boolean hasBackImage(TreeItem treeItem)
    {
        if (TextUtils.isEmpty(treeItem.getAction().getNormalIcon())) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Requires currentResource and its config to be non-null. loadPageData calls it only on that
     * branch, and backgroundListener calls it only after such a request was made.
     */
    private void applyBackgroundColor()
    {
        // 没有配置背景图片时, 使用配置的背景颜色
        if (!TextUtils.isEmpty(this.currentResource.getConfig().getBackgroundColor())) {
            // parseColor遇上非法的颜色值会抛出异常
            try {
                final int color = Color.parseColor(this.currentResource.getConfig().getBackgroundColor());
                activity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        getWindow().getDecorView().setBackgroundColor(color);
                    }
                });
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                setBackgroundDefault();
            }
        }
        else {
            // 背景颜色没有配置时, 默认背景色为白色
            setBackgroundDefault();
        }
    }

    /**
     * Prefers the node's page name and falls back to its config name. Example: an empty nameUrl
     * with config name "Cart" returns "Cart".
     */
    private String getItemTitle(TreeItem item)
    {
        String title = item.getTitle().getNameUrl();
        return TextUtils.isEmpty(title) ? item.getConfig().getName() : title;
    }

    /**
     * Called from the loader callback after a successful load. UI work is posted with
     * runOnUiThread and image loads run on background threads, so the order of the steps below
     * matters.
     */
    private void loadPageData()
    {
        Logger.timeTraceInMain();
        // Copies identity fields first so that treeCode and title reflect the loaded item before
        // anything else reads them.
        syncFieldsFromResource();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                applyPage(currentResource.getTitle());
                // Started only after applyPage, because loadActionImages needs titleBar,
                // backResource and rightResources, which applyPage sets.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        loadActionImages(resourceOptions);
                    }
                }).start();
            }
        });

        setPageName(currentResource.getTitle().getNameUrl());

        // 背景图和弹窗图分别在各自的线程中加载
        if (currentResource.getConfig() == null) {
            setBackgroundDefault();
        }
        else {
            if (!TextUtils.isEmpty(currentResource.getConfig().getBackgroundUrl())) {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        // Requested at full screen size. The result arrives in backgroundListener,
                        // which sets the drawable or falls back to the color.
                        if (backgroundLoader == null) {
                            backgroundLoader = new ImageLoader(activity);
                            backgroundLoader.setListener(backgroundListener);
                        }
                        ArrayList<String> keys = new ArrayList<String>();
                        keys.add(currentResource.getConfig().getBackgroundUrl());
                        backgroundLoader.loadImages(keys, new ImageSize(
                                ScreenUtils.getScreenWidth(activity),
                                ScreenUtils.getScreenHeight(activity)), null);
                    }
                }).start();
            }
            else {
                applyBackgroundColor();
            }

            if (!TextUtils.isEmpty(currentResource.getConfig().getPopupUrl())) {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        if (popupLoader == null) {
                            popupLoader = new ImageLoader(activity);
                            popupLoader.setListener(popupListener);
                        }
                        ArrayList<String> keys = new ArrayList<String>();
                        keys.add(currentResource.getConfig().getPopupUrl());
                        popupLoader.loadImages(keys, new ImageSize(
                                ScreenUtils.getScreenWidth(activity),
                                ScreenUtils.getScreenHeight(activity)), null);
                    }
                }).start();
            }
        }

        // Posted after the other steps have been queued, but the background and popup threads run
        // independently, so onContentReady may run before their images arrive.
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                onContentReady();
            }
        });
    }

    /**
     * Requires currentResource and its title layout to be non-null, which handleResourceResult
     * ensures for the root only.
     */
    private void syncFieldsFromResource()
    {
        this.treeCode = this.currentResource.getTreeCode();
        this.title = this.currentResource.getTitle().getNameUrl();
        this.fcCode = this.currentResource.getFc();
        this.fvCode = this.currentResource.getFv();
    }

    /**
     * Used by onResume when the loader's state is 0. It shows the launch title, if any, and hides
     * the back button until a page is applied.
     */
    private void initTitleBar()
    {
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        if (this.titleBar != null) {
            if (this.title != null) {
                this.titleBar.setTitle(title);
            }
            this.titleBar.setBackBtnVisiable(View.INVISIBLE);
        }
    }

    protected abstract void onContentReady();

    protected ImageLoader getResourceImageLoader()
    {
        return mainRenderer;
    }

    /**
     * The activity that hosts the given one when it runs embedded (a tab or a local activity), or
     * null when it runs on its own.
     */
    public static Activity findHostActivity(Activity activity)
    {
        // Walks to the outermost ancestor, not the direct parent. A inside B inside C returns C.
        Activity host = null;
        Activity parent = activity == null ? null : activity.getParent();
        while (parent != null) {
            host = parent;
            parent = parent.getParent();
        }
        return host;
    }

    /**
     * NaviEngine reports nodes it resolves but does not perform through naviCallback, which ends
     * here. The default only shows a developer toast, so subclasses override it for their own
     * actions.
     */
    protected void onUnhandledAction(TreeItem resource)
    {
        ToastHelper.showMessage(activity,
                "please add this execution in ResourceDownloaderBaseFVViewv # file: onExecuteAction1 method.");
    }

    /**
     * Replaces the loader with one that has no parent tree code but the same callback path into
     * handleResourceResult. It does not start loading; reloadResource or the loader's own calls
     * do.
     */
    public void initResourceLoader(String treecode)
    {
        this.resourceRequester = new TreeLoader(this.activity.getApplicationContext(), treecode);
        this.resourceRequester.setForceReload(this.canLoadRoot);
        this.resourceRequester.setListener(new TreeLoader.Listener()
        {

            @Override
            public void onLoaded(int state, TreeItem root)
            {
                dismissLoading();
                activity.handleResourceResult(state, root);
            }
        });
    }

    /**
     * Always creates a cancelable dialog.
     */
    public void showLoading(Context context, String message)
    {
        showLoadingDialog(context, message, true);
    }

    /**
     * All loading and waiting calls share one loadingDialog. The message and cancelable flag apply
     * only when the dialog is first created; a dialog that already exists keeps its earlier text
     * and is only shown again.
     */
    public void showLoadingDialog(final Context context, final String message,
            final boolean cancable)
    {
        if (!dialogsEnabled) {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // The dialog is attached to the outermost ancestor's window, found by walking
                // getParent to the top.
                if (ResourceDownloaderBaseActivity.this.loadingDialog == null) {
                    Activity parent = ResourceDownloaderBaseActivity.this.activity;
                    while (parent.getParent() != null) {
                        parent = parent.getParent();
                    }
                    ResourceDownloaderBaseActivity.this.loadingDialog = new ProgressDialog2(parent,
                            null, message);
                    ResourceDownloaderBaseActivity.this.loadingDialog.setCancelable(cancable);
                }

                if (!ResourceDownloaderBaseActivity.this.loadingDialog.isShowing()) {
                    ResourceDownloaderBaseActivity.this.loadingDialog.show();
                }
            }
        });

    }

    /**
     * Same reuse rule as showLoadingDialog. Here the message comes from a string resource id, and
     * a newly created dialog is not explicitly marked cancelable.
     */
    public void showLoadingById(final int messageId)
    {
        if (!dialogsEnabled) {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (ResourceDownloaderBaseActivity.this.loadingDialog == null) {
                    Activity parent = ResourceDownloaderBaseActivity.this.activity;
                    while (parent.getParent() != null) {
                        parent = parent.getParent();
                    }
                    ResourceDownloaderBaseActivity.this.loadingDialog = new ProgressDialog2(parent,
                            0, messageId);
                }

                if (!ResourceDownloaderBaseActivity.this.loadingDialog.isShowing()) {
                    ResourceDownloaderBaseActivity.this.loadingDialog.show();
                }
            }
        });

    }

    /**
     * Not gated by dialogsEnabled, so it also runs after onPause. The field is cleared only when
     * the dialog was showing; a dialog that was created but not shown is kept for reuse.
     */
    public void dismissLoading()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ResourceDownloaderBaseActivity.this.activity == null) {
                    return;
                }

                if (ResourceDownloaderBaseActivity.this.activity.isFinishing()) {
                    return;
                }

                if (ResourceDownloaderBaseActivity.this.loadingDialog == null) {
                    return;
                }

                if (ResourceDownloaderBaseActivity.this.loadingDialog.isShowing()) {
                    ResourceDownloaderBaseActivity.this.loadingDialog.dismiss();
                    ResourceDownloaderBaseActivity.this.loadingDialog = null;
                }
            }
        });
    }

    protected void startResourceLoad()
    {
        // Prefers the parent FC code over the parent tree code. Example: pfc is null and ptreecode
        // is "X", so "X" is passed.
        String pt = this.parentFc == null ? this.parentTreeCode : this.parentFc;
        this.setPageInfo(this.fcCode, this.treeCode, pt);
    }

    /**
     * A success requires both state 0 and a non-null root. Any other result shows an error dialog
     * whose OK does not finish the activity. If the string "res_download_err_message" cannot be
     * found by name (id 0), no dialog is shown at all.
     */
    protected void handleResourceResult(int state, TreeItem root)
    {
        if (state == 0 && root != null) {
            this.currentResource = root;
            loadPageData();
        }
        else {
            // 加载失败
            this.dismissLoading();
            int resId = ResourceIds.getStringId("res_download_err_message");
            if (resId != 0) {
                String message = getString(resId);
                showErrorDialog(message, false);
            }
        }
    }

    /**
     * Shows the waiting dialog first, which does nothing while dialogs are disabled, and then
     * chooses the loader call from fromCache. The loader's callback later dismisses the dialog.
     */
    public void reloadResource()
    {
        showWaitingDialog();
        if(this.fromCache == false) {
            this.resourceRequester.refresh();
        }
        else {
        	this.resourceRequester.startLoad();
        }
    }

    /**
     * 同步从缓存中获取指定类型的bitmap
     *
     * @param treeItem
     * @param type
     * @return 没有对应的图片时返回null
     */
    public Bitmap getActionBitmap(TreeItem treeItem, ResourceType type) {
        // The URL comes from mainRenderer for the given type, and the bitmap is read from that
        // renderer's cache, so nothing is downloaded here.
        String url = mainRenderer.getResourceUrl(treeItem, type);
        if (url != null && !url.equals("")) {
            return mainRenderer.getBitmap(url);
        }
        return null;
    }

    /**
     * 显示网络错误等提示消息,可以调用这个方法
     *
     * @param message
     * @param exit 点击ok之后是否退出本activity
     */
    public void showErrorDialog(final String message, final boolean exit)
    {
        if (!dialogsEnabled) {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Hosted on the outermost ancestor's window, but the exit callback finishes only
                // this activity.
                Activity parent = ResourceDownloaderBaseActivity.this.activity;
                while (parent.getParent() != null) {
                    parent = parent.getParent();
                }

                if (exit) {
                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                    options.message = message;
                    options.buttonCallback = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ResourceDownloaderBaseActivity.this.activity.finish();
                        }
                    };

                    DialogFactory.createOneButtonDialog(parent, options);
                }
                else {
                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                    options.message = message;
                    DialogFactory.createOneButtonDialog(parent, options);
                }
            }
        });
    }

    /**
     * Always passes imageWidth by imageHeight as the size. renderNormalAsync passes no size when
     * both are 0. Results arrive through mainRenderer's listener in onImageLoaded and
     * onStateChanged.
     */
    protected void renderBackground()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ImageSize imageSize = new ImageSize(imageWidth, imageHeight);
                mainRenderer.loadResourceImages(currentResource,
                        resourceType, imageSize, resourceOptions);
            }
        }).start();
    }

    /**
     * Sends a null size only when both dimensions are 0. Example: imageWidth 0 and imageHeight 0
     * give null, while the defaults (screen width and 0) give a sized request.
     */
    protected void renderNormalAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ImageSize imageSize = null;
                if (imageWidth != 0 || imageHeight != 0) {
                    imageSize = new ImageSize(imageWidth, imageHeight);
                }

                mainRenderer.loadResourceImages(currentResource,
                        resourceType, imageSize, resourceOptions);


            }
        }).start();
    }

    /**
     * Uses the per-type sizes registered through setImageSize instead of a single size.
     */
    protected void renderSizedAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                mainRenderer.loadActionImages(currentResource, imageSizes, resourceOptions);
            }
        }).start();
    }

    /**
     * A single left node, on a page whose LiTy is not 5, becomes a real button. It shows the close
     * drawable when either icon URL is missing, or tries the cached icons when both are present,
     * and its click runs the node through NaviEngine. With several left nodes, only the draw_right
     * drawable is shown. An empty or null list leaves the back button as it was.
     */
    protected void setupBackBar(PageLayout page)
    {
        List<TreeItem> leftNodes = page.getLeftNodes();
        if (leftNodes != null && leftNodes.size() > 0) {
            if (leftNodes.size() == 1 && page.getLiTy() != 5) {
                this.backResource = leftNodes.get(0);
                String normal = this.backResource.getAction().getNormalIcon();
                String pressed = this.backResource.getAction().getPressedIcon();
                if (TextUtils.isEmpty(normal) || TextUtils.isEmpty(pressed)) {
                    titleBar.setBackBackgroud(R.drawable.component_selector_btn_cmmn_close);
                    titleBar.setBackBtnVisiable(View.VISIBLE);
                }
                else {
                    // Succeeds only if both icons are already in buttonRenderer's cache. Otherwise
                    // it returns, and actionListener tries again once the button images have
                    // loaded.
                    loadTitleButton(this.backResource, true);
                }

                // The state is reused across calls, so after an icon has been applied (checked
                // true) a later applyPage does not write the page text over it.
                ButtonState bs = null;
                if (buttonStates.containsKey(this.backResource.getTreeCode())) {
                    bs = buttonStates.get(backResource.getTreeCode());
                }
                else {
                    bs = new ButtonState(titleBar.getBackButton(), false);
                    buttonStates.put(this.backResource.getTreeCode(), bs);
                }
                if (!bs.checked) {
                    titleBar.setBackTitle(page.getLiStUrl());
                }
                View.OnClickListener clistener = new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        NaviEngine engine = new NaviEngine(
                                null, backResource, activity);
                        engine.setNaviExecuteCallback(naviCallback);
                        engine.doAction();
                        }
                };

                titleBar.setBackListener(clistener);
            } else {
                titleBar.setBackBackgroud(R.drawable.component_selector_btn_cmmn_draw_right);
                titleBar.setBackBtnVisiable(View.VISIBLE);
             }
        }

        // Needs currentResource to be non-null. The back title switches to the loaded page's own
        // liStUrl only when there are several left nodes and the channel check allows it.
        List<TreeItem> leftItems = page.getLeftNodes();
        if (leftItems != null) {
            if (leftItems.size() > 1 && ChannelChecks.useParentBackTitle()) {
                titleBar.setBackTitle(currentResource.getTitle().getLiStUrl());
            }
        }
    }

    /**
     * An existing entry is marked checked whatever the argument is; a new entry stores the view
     * and the checked value as given.
     */
    private void putButtonState(String treecode, TitleBarBtnView view,
            boolean checked)
    {
        ButtonState bs = buttonStates.get(treecode);
        if (bs != null) {
            bs.checked = true;
        }
        else {
            bs = new ButtonState(view, checked);
            buttonStates.put(treecode, bs);
        }
    }

    /**
     * Adopts the given bar only if none has been set yet. Later drawing goes to the titleBar
     * field. RiCo is parsed as the bar color, NonFeType is loaded as the bar background at screen
     * width, and NonFeUrl is loaded as the title image. Both images load asynchronously through
     * the Universal Image Loader singleton and are applied by BarImageListener.
     */
    public void applyTitleImages(TitleBarView title, PageLayout page, int screenWidth)
    {
        if (page == null || title == null) {
            return;
        }

        if (this.titleBar == null) {
            this.titleBar = title;
        }

        if (!TextUtils.isEmpty(page.getRiCo())) {
            try {
                int c = Color.parseColor(page.getRiCo());
                titleBar.setBackground(c);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(page.getNonFeType())) {
            com.nostra13.universalimageloader.core.ImageLoader uil = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            uil.loadImage(page.getNonFeType(),
                    new ImageSize(screenWidth, 0),
                    new BarImageListener(BarImageListener.BACKGROUND_IMG));
        }

        if (!TextUtils.isEmpty(page.getNonFeUrl())) {
            if (titleBar != null) {
                com.nostra13.universalimageloader.core.ImageLoader uil = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                uil.loadImage(page.getNonFeUrl(), new BarImageListener(
                        BarImageListener.TITLE_IMG));
            }
        }
    }

    /**
     * Handles three cases. With no right nodes, it shows a text button if RiStUrl is set and hides
     * it otherwise. With one node, it shows a single button. With several, RiTy 1 gives one button
     * per node, and any other value gives a single "more" button that opens a dropdown.
     */
    public void applyRightButtons(PageLayout page, TitleBarView titleBarView)
    {
        if (titleBar == null) {
            titleBar = titleBarView;
        }

        this.rightResources = page.getRightNodes();

        if (this.rightResources != null) {
            Logger.timeTraceInMain("" + this.rightResources.size());
        }
        if (this.rightResources == null || this.rightResources.size() <= 0) {
            if (!TextUtils.isEmpty(page.getRiStUrl())) {
                titleBar.setRightBtnVisiable(View.VISIBLE);
                titleBar.setRightBtnTitle(page.getRiStUrl());
            }
            else {
                titleBar.setRightBtnVisiable(View.GONE);
            }

            return;
        }

        // The button's view and click target stay the original node. Only the label may come from
        // a descendant reached by the loop below.
        if (this.rightResources.size() == 1) {
            TreeItem rright = this.rightResources.get(0);
            ButtonState bs = null;
            if (buttonStates.containsKey(rright.getTreeCode())) {
                bs = buttonStates.get(rright.getTreeCode());
            }
            else {
                // 购物车按钮单独处理
                if ("FC_3460".equals(rright.getFc()) || "FC_3401".equals(rright.getFc())) {
                    // The cart view is added as a custom bar view. Its inner button view is what
                    // the ButtonState tracks.
                    ShopCartIconView shopCartIconView = new ShopCartIconView(
                            this.activity);
                    shopCartIconView.setTag("shopping_cart_tip");
                    bs = new ButtonState(shopCartIconView.getBtnView(),
                            hasBackImage(rright));
                    titleBar.addCustomView(shopCartIconView,
                            new ActionClickListener(rright));
                }
                else {
                    titleBar.setRightBtnVisiable(View.VISIBLE);
                    bs = new ButtonState(titleBar.getRightButton()
                            .getDefaultView(), hasBackImage(rright));
                    titleBar.setRightBtnListener(new ActionClickListener(
                            rright));
                }
                buttonStates.put(rright.getTreeCode(), bs);
            }

            // Descends while the node has a config and is not a leaf. loginFlag "0" always allows
            // a step, "1" allows it only when the user is logged in, and any other value or an
            // empty one stops. nextFlag must be exactly "1" to move to child 0, which is loaded
            // with getOrLoad. A missing child or a load error stops the walk. Example: loginFlag
            // "1" with no logged-in user stops at the original node.
            while (rright.getConfig() != null && !rright.getConfig().isLeaf()) {
                String loginLimit = rright.getConfig().getLoginFlag();
                String next = rright.getConfig().getNextFlag();
                boolean hasNext = false;
                if (TextUtils.isEmpty(loginLimit)) {
                    hasNext = false;
                }
                else {
                    if ("0".equals(loginLimit)) {
                        hasNext = true;
                    }
                    else if ("1".equals(loginLimit)
                            && UserManager.getInstance(this.activity)
                                    .isLoggedIn(ChannelChecks.usesStrictLogin() || ChannelChecks.usesMemberLogin())) {
                        hasNext = true;
                    }
                    else {
                        hasNext = false;
                    }
                }

                if (hasNext && !TextUtils.isEmpty(next) && !"0".equals(next)) {
                    if ("1".equals(next)) {
                        if (rright.getChildCode(0) != null) {
                            try {
                                rright = TreeItem.getOrLoad(rright
                                        .getChildCode(0));
                            } catch (ContentDao.DaoException e) {
                                Logger.timeTraceError(e);
                                break;
                            } catch (JSONException e) {
                                Logger.timeTraceError(e);
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }

            // RiStUrl wins; otherwise the label comes from the node the walk stopped on. When the
            // channel hides right buttons, the text is still set and then the whole right button
            // is hidden.
            if (!bs.checked) {
                String title = page.getRiStUrl();
                if (TextUtils.isEmpty(title)) {
                    title = getItemTitle(rright);
                }

                bs.view.setText(title);

                if (ChannelChecks.isRightButtonHidden()) {
                    titleBar.setRightBtnVisiable(View.GONE);
                    return;
                }
            }

            return;
        }

        // Each node gets its own button, created once and then reused through buttonStates on
        // later calls.
        if (page.getRiTy() == 1) {
            Logger.timeTraceInMain();

            for (TreeItem right : this.rightResources) {
                Logger.timeTraceInMain();
                Logger.timeTraceInMain(right.getFc());

                ButtonState bs = null;
                if (buttonStates.containsKey(right.getTreeCode())) {
                    bs = buttonStates.get(right.getTreeCode());
                }
                else {
                    // 购物车按钮单独处理
                    if ("FC_3460".equals(right.getFc())
                            || "FC_3401".equals(right.getFc())) {
                        ShopCartIconView shopCartIconView = new ShopCartIconView(
                                this.activity);
                        shopCartIconView.setTag("shopping_cart_tip");
                        bs = new ButtonState(shopCartIconView.getBtnView(),
                                hasBackImage(right));
                        Logger.timeTraceInMain(bs.checked ? "icon" : "noicon");
                        titleBar.addCustomView(shopCartIconView,
                                new ActionClickListener(right));
                    }
                    else {
                        // Added blank with no icon and no listener. The click is attached right
                        // after, and the label is written below unless the node has an icon.
                        TitleBarBtnView btnView = titleBar.addButton("", (Drawable) null, (View.OnClickListener) null);
                        bs = new ButtonState(btnView,
                                hasBackImage(right));
                        bs.view.setOnClickListener(new ActionClickListener(
                                right));
                    }

                    buttonStates.put(right.getTreeCode(), bs);
                }

                if (bs.checked) {
                    continue;
                }

                String title = getItemTitle(right);
                bs.view.setText(title);
            }
        }
        else {
            // 右上角只显示一个更多按钮, 点击后以菜单方式展开
            titleBar.setRightBtnVisiable(View.VISIBLE);

            // The menu icon comes from the first node's config. Without an icon URL the default
            // menu drawable is used. A failed icon load leaves the existing background, because
            // the failure callback does nothing.
            final TreeItem rightRoot = this.rightResources.get(0);
            if (TextUtils.isEmpty(rightRoot.getConfig().getIconUrl())) {
                titleBar.setRightBackground(R.drawable.component_selector_btn_cmmn_menu_more);
            } else {
                com.nostra13.universalimageloader.core.listener.ImageLoadingListener li = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        BitmapDrawable drawable = new BitmapDrawable(loadedImage);
                        titleBar.setRightBackground(drawable);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
                    {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                    }
                };
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(rightRoot.getConfig().getIconUrl(), li);
            }

            titleBar.setRightBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is rebuilt from rightResources on every click, so it reflects the
                    // latest applied page. Items are added in list order, which lets a click
                    // position index back into rightResources.
                    DropDownMenu menu = new DropDownMenu(activity);
                    List<DropDownMenu.MenuItem2> menuItems = new ArrayList<DropDownMenu.MenuItem2>();
                    int id = 0;
                    DropDownMenu.MenuItem2 item;
                    String itemText;
                    for (TreeItem rightItem : rightResources) {
                        item = new DropDownMenu.MenuItem2();
                        item.id = id++;

                        // 没有配置图片时显示标题
                        itemText = rightItem.getConfig().getItemText();
                        // A non-empty itemText is used as the item's image URL with no text;
                        // otherwise the item shows the node's title.
                        if (TextUtils.isEmpty(itemText)) {
                            item.text = getItemTitle(rightItem);
                            item.imageUrl = null;
                        } else {
                            item.text = null;
                            item.imageUrl = itemText;
                        }

                        menuItems.add(item);
                    }

                    menu.setItems(menuItems);
                    menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            TreeItem rightItem = rightResources.get(position);

                            // A statistics event keyed by the node's FC code is recorded before
                            // navigation, as runAction also does.
                            WinStatUtils.addEventById(activity, rightItem.getFc());
                            NaviEngine engine = new NaviEngine(
                                    null, rightItem, activity);
                            engine.setNaviExecuteCallback(naviCallback);
                            engine.doAction();
                        }
                    });

                    menu.show(v);
                }
            });
        }
    }

    /**
     * Needs both icon URLs and both bitmaps to be present in buttonRenderer's cache; if any one is
     * missing, it returns without changing anything. A left button gets the bitmaps, loses its
     * text and is marked checked. A right button is updated only if a ButtonState already exists
     * for its tree code.
     */
    private void loadTitleButton(TreeItem item, boolean isLeft)
    {
        String normalUrl = buttonRenderer.getResourceUrl(item,
                ResourceType.action_normal);
        if (TextUtils.isEmpty(normalUrl)) {
            return;
        }

        String pressedUrl = buttonRenderer.getResourceUrl(item,
                ResourceType.action_pressed);
        if (TextUtils.isEmpty(pressedUrl)) {
            return;
        }

        Bitmap normal = buttonRenderer.getBitmap(normalUrl);
        if (normal == null) {
            return;
        }

        Bitmap pressed = buttonRenderer.getBitmap(pressedUrl);
        if (pressed == null) {
            return;
        }

        if (isLeft) {
            titleBar.setBackBtnVisiable(View.VISIBLE);
            titleBar.setBackButtonBitmaps(item.getAction().getName(), normal, pressed);
            titleBar.setBackTitle("");
            putButtonState(item.getTreeCode(), titleBar.getBackButton(), true);
        }
        else {
            if (buttonStates.containsKey(item.getTreeCode())) {
                ButtonState bs = buttonStates.get(item.getTreeCode());
                bs.view.setButtonBitmaps("", normal, pressed);
                bs.checked = true;
            }
        }
    }

    /**
     * Records a statistics event for the node's FC code, then lets NaviEngine perform its action.
     * Nodes it does not handle come back through naviCallback.
     */
    protected void runAction(TreeItem resource)
    {
        WinStatUtils.addEventById(this, resource.getFc());
        NaviEngine engine = new NaviEngine(
                null, resource, this);
        engine.setNaviExecuteCallback(naviCallback);
        engine.doAction();
    }

    public void setFromCache(boolean fromCache) {
    	this.fromCache = fromCache;
    }

    /**
     * The dialog text is looked up by the name "start_activity_waiting". If the name is not found,
     * the dialog is created with empty strings. Any exception from show() is logged and ignored.
     */
    public void showWaitingDialog()
    {
        if (!dialogsEnabled) {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ResourceDownloaderBaseActivity.this.loadingDialog == null) {
                    Activity parent = ResourceDownloaderBaseActivity.this.activity;
                    while (parent.getParent() != null) {
                        parent = parent.getParent();
                    }
                    int ids = ResourceIds.getStringId("start_activity_waiting");
                    if (ids != 0) {
                        ResourceDownloaderBaseActivity.this.loadingDialog = new ProgressDialog2(
                                parent, 0, ids);
                    }
                    else {
                        ResourceDownloaderBaseActivity.this.loadingDialog = new ProgressDialog2(
                                parent, "", "");
                    }
                }

                if (!ResourceDownloaderBaseActivity.this.loadingDialog.isShowing()) {
                    try {
                        ResourceDownloaderBaseActivity.this.loadingDialog.show();
                    } catch (Exception e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }
        });

    }

    public int getScreenWidth()
    {
        return this.screenWidth;
    }

    public ResourceType getResourceType()
    {
        return this.resourceType;
    }

    /**
     * Routes every node that NaviEngine hands back to onUnhandledAction, which subclasses
     * override.
     */
    protected final NaviNodeListener naviCallback = new NaviNodeListener()
    {
        @Override
        public void onNodeResolved(TreeItem item)
        {
            onUnhandledAction(item);
        }
    };

    /**
     * Binds one node to a button. A click goes through runAction, so it records the statistics
     * event first.
     */
    private class ActionClickListener implements View.OnClickListener
    {
        TreeItem resource;

        public ActionClickListener(TreeItem resource)
        {
            this.resource = resource;
        }

        @Override
        public void onClick(View v)
        {
            runAction(this.resource);
        }
    }

    /**
     * Per-image results are ignored. The left and right buttons are retried from the cache only
     * after the whole batch finishes, because loadTitleButton succeeds only when both bitmaps of a
     * pair are cached.
     */
    private ImageLoader.LoadListener actionListener = new ImageLoader.LoadListener()
    {
        @Override
        public void onImageLoaded(int stateCode, String tag, Bitmap image)
        {
        }

        @Override
        public void onStateChanged(int newStateCode)
        {
            // 162: 按钮图片全部加载完成
            if (162 == newStateCode && titleBar != null) {
                loadTitleButton(backResource, true);

                if (rightResources != null) {
                    for (TreeItem rright : rightResources) {
                        loadTitleButton(rright, false);
                    }
                }
            }
        }
    };

    /**
     * State 160 is ignored, and every other code except 161 calls onSuccess. Onsuccess can
     * therefore run more than once per load, once for each such state the main renderer reports.
     */
    protected void onStateChanged(int newState) {
        // 161: 加载失败, 160: 开始加载
        if (newState == 161) {
            // Unless the channel silences network errors, the dialog's OK button finishes this
            // activity.
            if (!ChannelChecks.isNetworkErrorSilent()) {
                showErrorDialog(getString(R.string.server_err_nw_failed), true);
            }

            return;
        }
        else if (newState != 160) {
            onSuccess();
        }
    }

    public abstract void onSuccess();

    /**
     * Applies the same rule as onStateChanged to per-image codes, so onSuccess can be reached from
     * both paths for one load.
     */
    protected void onImageLoaded(int stateCode, String tag, Bitmap image)
    {
        if (stateCode == 161) {
            if (!ChannelChecks.isNetworkErrorSilent()) {
                showErrorDialog(getString(R.string.server_err_nw_failed), true);
            }

            return;
        }
        else if (stateCode != 160) {
            onSuccess();
        }

        return;
    }

    /**
     * Gives outside callers, such as a host activity, a way to forward a result into the protected
     * onActivityResult.
     */
    public void deliverActivityResult(int requestCode, int resultCode, Intent data)
    {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The id must belong to a TextView in this activity's layout; a missing view makes the cast or
     * the setText call fail.
     */
    @Override
    protected void setTextById(int id, String text)
    {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }

    public void setDialogsEnabled(boolean enableDialogs)
    {
        this.dialogsEnabled = enableDialogs;
    }

    /**
     * A standalone activity goes back through NaviEngine. When embedded, a missing parent makes
     * back do nothing. A MainCoreBaseActivity parent with a loaded page uses LiTy: 7 jumps to the
     * first left node from the parent, and otherwise it broadcasts home. Any other parent
     * navigates back from the parent.
     */
    @Override
    public void onBackPressed()
    {
        if (this.decorViewMode) {
            Activity parent = getParent();
            if (parent == null) {
                return;
            }

            if (MainCoreBaseActivity.class != null
                    && MainCoreBaseActivity.class.isInstance(parent)
                    && this.currentResource != null) {
                PageLayout page = this.currentResource.getTitle();
                switch (page.getLiTy()) {
                    case 7:

                        List<TreeItem> leftNodes = page.getLeftNodes();
                        if (!CollectionUtils.isCollectionEmpty(leftNodes)) {
                            final String treecode = leftNodes.get(0).getTreeCode();

                            NaviTreecodeJump jump = new NaviTreecodeJump(parent);
                            jump.setCanLoadRoot(canLoadRoot);
                            jump.doJump(treecode);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("net.zenvotro.action.ACTION_SHOW_HOME");
                            sendBroadcast(intent);
                        }
                        break;
                    default:
                        Intent intent = new Intent();
                        intent.setAction("net.zenvotro.action.ACTION_SHOW_HOME");
                        sendBroadcast(intent);
                        break;
                }
            }
            else {
                NaviEngine.doJumpBack(parent);
            }
        }
        else {
            NaviEngine.doJumpBack(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before any content view is set, so this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        com.nostra13.universalimageloader.core.ImageLoader uil = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// Clears the shared singleton's memory cache, so every image cached in memory by that
		// library is dropped each time one of these activities is created.
		uil.clearMemoryCache();

        this.activity = this;
        this.imageSizes = new SparseArray<ImageSize>();
        this.buttonStates = new HashMap<String, ButtonState>();

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Launch parameters arrive nested under "bundledata". Without that bundle the activity
            // loads the root tree code instead.
            Bundle parameters = startIntent.getBundleExtra("bundledata");
            if (parameters != null) {
                this.treeCode = parameters.getString("treecode");
                this.title = parameters.getString("title");
                this.fcCode = parameters.getString("fccode");
                this.fvCode = parameters.getString("fvcode");
                this.parentFc = parameters.getString("pfc");
                this.parentTreeCode = parameters.getString("ptreecode");
                this.decorViewMode = parameters.getBoolean("dectorView",
                        false);
                this.titleOverride = parameters.getString("title");
                // Note the inversion: "cache" equal to "1" gives fromCache false, so the first
                // reload calls refresh(). Any other value, or no value, gives true and uses
                // startLoad().
                boolean forceCache = "1".equals(parameters.getString("cache"));
                setFromCache(!forceCache);
            	this.linkageKey = parameters.getString("linkage_key");
                Logger.timeTraceInMain(TAG, "useframe");
            }
            else {
                this.treeCode = ResourceBase.getRootName();
                Logger.timeTraceInMain(TAG, "do not useframe");
                // Without a bundle, the root page is loaded with startLoad(). Without an intent at
                // all, fromCache is false, so refresh() is used.
                setFromCache(true);
            }
        }
        else {
            setFromCache(false);
        }

        // Built with both the tree code and the parent tree code. Loading itself is triggered
        // later, from onResume's worker thread.
        this.resourceRequester = new TreeLoader(
        		this.activity.getApplicationContext(), this.treeCode, this.parentTreeCode);
        this.resourceRequester.setForceReload(this.canLoadRoot);
        this.resourceRequester.setListener(new TreeLoader.Listener()
        {

            @Override
            public void onLoaded(int state, TreeItem root)
            {
                dismissLoading();
                activity.handleResourceResult(state, root);
            }
        });

        this.handler = new WeakHandler(this);

        this.mainRenderer = new ImageLoader(this.activity);
        // Forwards both callbacks to the overridable hooks, so subclasses can change how state
        // codes are handled.
        this.mainRenderer.setListener(new ImageLoader.LoadListener() {
            @Override
            public void onImageLoaded(int stateCode, String tag, Bitmap image) {
                activity.onImageLoaded(stateCode, tag, image);
            }

            @Override
            public void onStateChanged(int newStateCode) {
                Logger.timeTraceInMain();
                activity.onStateChanged(newStateCode);
                Logger.timeTraceInMain();
            }
        });

        this.buttonRenderer = new ImageLoader(this.activity);
        this.buttonRenderer.setListener(this.actionListener);

        this.userManager = UserManager.getInstance(this);
        this.screenWidth = ScreenUtils.getScreenWidth(this.activity);
        // These defaults apply only when the matching setter was not used before onCreate. A value
        // set earlier through setImageWidth, setResourceOptions or setResourceType is kept.
        if (!this.hasCustomWidth) {
            this.imageWidth = this.screenWidth;
        }

        if (!this.hasCustomHeight) {
            this.imageHeight = 0;
        }

        if (!this.hasResourceOptions) {
            this.resourceOptions = null;
        }

        if (!this.hasResourceType) {
            this.resourceType = ResourceType.res;
        }

        layoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Runs after every field it may read has been initialised.
        startResourceLoad();
    }

    /**
     * Detaching the loader's listener keeps a late load result from reaching this activity after
     * destruction. Each loader is released only if it was created.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        this.dismissLoading();
        if (this.resourceRequester != null)
            this.resourceRequester.clearListener();

        if (this.mainRenderer != null)
            this.mainRenderer.release();
        if (this.buttonRenderer != null)
            this.buttonRenderer.release();
        if (this.imageSizes != null)
            this.imageSizes.clear();
        if (this.backgroundLoader != null)
            this.backgroundLoader.release();
        if (this.popupLoader != null)
            this.popupLoader.release();
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);

        // 回收背景大图和弹窗图片
        if (this.backgroundDrawable != null && !this.backgroundDrawable.getBitmap().isRecycled()) {
            // The check prevents calling recycle on a bitmap that is already recycled.
            this.backgroundDrawable.getBitmap().recycle();
        }
        if (this.popupView != null) {
            // Drops the popup's reference to its preview bitmap.
            this.popupView.setPreviewImage(null);
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		// Together these make the next resume refresh from the server rather than the cache, and
		// keep dialogs closed until onResume's worker enables them again.
		setFromCache(false);
        setDialogsEnabled(false);
	}

    @Override
    protected void onResume() {
        super.onResume();
    	// Load state 0 only restores the launch title here, and the worker below then reloads.
    	// Load state 2 reapplies the page on the UI thread, except for the root tree code.
    	int iRet = getLoadState();
        if (iRet == 0) {
            initTitleBar();
        }

        if (iRet == 2) {
            if (this.currentResource != null && this.currentResource.getTitle() != null) {
                if (!this.currentResource.getTreeCode().equals(ResourceBase.getRootName())) {
                    applyPage(this.currentResource.getTitle());
                }
            }
        }

        // Runs on a background thread because it may read child items from storage and call a
        // reload. Dialogs are re-enabled here, so a dialog requested earlier on the UI thread is
        // not shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                setDialogsEnabled(true);

                if (!autoLoad) {
                    initResourceLoader(null);
                } else {
                    // Read again on the worker thread instead of reusing the earlier value.
                    int iRet = getLoadState();
                    if (iRet == 0) {
                        reloadResource();
                    }
                    if (iRet == 2) {
                        if (currentResource != null) {
                            boolean needRefresh = false;
                            ArrayList<String> codes = currentResource.copyChildCodes();
                            if (codes != null && codes.size() > 0) {
                                for (String code : codes) {
                                    try {
                                        TreeItem item = TreeItem.getOrLoad(code);
                                        // A child whose parent code is not the current tree code
                                        // and whose tree code does not end with the stored city
                                        // code forces a reload. The first such child stops the
                                        // scan. Children that fail to load are logged and treated
                                        // as not needing a refresh.
                                        if (!item.getParentCode().equals(currentResource.getTreeCode())
                                                && !item.getTreeCode().endsWith(PreferenceStore.getCityCode())) {
                                            needRefresh = true;
                                            break;
                                        }
                                    } catch (ContentDao.DaoException e) {
                                        Logger.timeTraceError(e);
                                    } catch (JSONException e) {
                                        Logger.timeTraceError(e);
                                    }
                                }
                            }
                            if (needRefresh) {
                                reloadResource();
                            } else {
                                // With no stale child, success is reported on the UI thread
                                // without loading again.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onSuccess();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public String getTreeCode()
    {
        return this.treeCode;
    }

    public TreeItem getCurrentResource()
    {
        return this.currentResource;
    }

    /**
     * checked means the button already shows an icon, either a cached bitmap pair or a configured
     * normal icon, so text is never written onto it.
     */
    static class ButtonState
    {
        public TitleBarBtnView view;
        public boolean checked;

        public ButtonState(TitleBarBtnView view, boolean checked)
        {
            this.view = view;
            this.checked = checked;
        }
    }

    /**
     * Delegates to the current loader, which must already exist (it is created in onCreate).
     */
    public int getLoadState()
    {
        return resourceRequester.getLoadState();
    }

    /**
     * Adds the URL for the given type only when it is non-empty, so nodes without icons add
     * nothing.
     */
    private void collectImageKeys(ResourceType rtype, TreeItem root, ArrayList<String> keys)
    {
    	String url = ResourcePaths.getUrlByType(root, rtype);
    	if (!TextUtils.isEmpty(url)) {
    		keys.add(url);
    	}
    }

    /**
     * The parameter is passed to the renderer as display options. It needs the button renderer and
     * a title bar. It collects the normal and pressed keys for the back node and for each right
     * node. With no keys, no request is made, so actionListener never receives the completion
     * state.
     */
    public void loadActionImages(DisplayImageOptions listener)
    {
    	if (this.buttonRenderer == null || this.titleBar == null) {
    		return;
    	}

    	ArrayList<String> keys = new ArrayList<String>();
    	if (this.backResource != null) {
    		collectImageKeys(ResourceType.action_normal, this.backResource, keys);
    		collectImageKeys(ResourceType.action_pressed, this.backResource, keys);
    	}

    	if (this.rightResources != null) {
    		for (TreeItem root : this.rightResources) {
    			collectImageKeys(ResourceType.action_normal, root, keys);
    			collectImageKeys(ResourceType.action_pressed, root, keys);
    		}
    	}

		if (!keys.isEmpty()) {
			this.buttonRenderer.loadImages(keys, (ImageSize) null, listener);
		}
	}

    /**
     * The mode chooses the target: the bar background or the title image. Null bitmaps, failures
     * and cancellations leave the bar unchanged.
     */
    private class BarImageListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener
    {
        private static final int BACKGROUND_IMG = 0;
        private static final int TITLE_IMG = 1;

        private int mode = BACKGROUND_IMG;

        public BarImageListener(int mode)
        {
            this.mode = mode;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {

        }

        @SuppressLint("NewApi")
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            if (loadedImage == null) {
                return;
            }

            if (this.mode == BACKGROUND_IMG) {
                BitmapDrawable drawable = new BitmapDrawable(loadedImage);
                titleBar.setBackground(drawable);
            }
            else if (this.mode == TITLE_IMG) {
                titleBar.setTitleImg(loadedImage);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
        {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {

        }
    }

    /**
     * Resolves the string first, so the same TextView requirement as setTextById applies.
     */
    @Override
    protected void setTextFromResource(int id, int resourceId) {
        setTextById(id, getString(resourceId));
    }

    public ImageLoader getMainRenderer()
    {
    	return this.mainRenderer;
    }
}
