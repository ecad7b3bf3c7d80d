/*
 * Implements an abstract list page that loads one resource tree node, chosen by the tree code in
 * the launch bundle, and renders it: title text, colors and buttons, the page background, an
 * optional popup image, and a long-click action that adds an event to the device calendar.
 * onCreate reads the bundle and builds a TreeLoader and several ImageLoaders. The TreeLoader's
 * callback reaches onResourceLoaded, which stores pageItem and runs loadPageData, and that step
 * ends by calling the subclass hook onViewReady on the UI thread. onStop checks the loader state
 * to decide whether to fetch, wait or finish, and onPause releases the loaders and bitmaps. The
 * titleButtons map, keyed by tree code, is shared by title-bar setup and later icon callbacks, so
 * an icon that has been applied stops the button's text from being set.
 */
package net.zenvotro.component.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.R;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviNodeListener;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.Activity2;
import net.zenvotro.component.protocol.p3xx.AcvtCodeRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.ui.ListPage;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.DropDownMenu;
import net.zenvotro.component.widget.TipsPopup;
import net.zenvotro.component.widget.TitleBarBtnView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.CalendarUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONException;

/**
 * Base page that loads a resource tree node and renders its title bar and images.
 */
public abstract class ResourcePageBase extends ListPage {
    private static final String TAG = ResourcePageBase.class.getSimpleName();
    /**
     * Tree code of the node this page shows. It comes from the bundle key "treecode", and when
     * fvCode is FV_1ROUTE onCreate adds a suffix to it before the TreeLoader is built, so the
     * loader always sees the final code.
     */
    protected String treeCode;
    /**
     * From the bundle key "ptreecode". It is passed to the TreeLoader and recorded as the parent
     * object code of the page statistic.
     */
    protected String parentTreeCode;
    // FC
    protected String fcCode;
    // FV
    protected String fvCode;
    /**
     * Node delivered by resourceFetcher. It stays null until onResourceLoaded receives state 0
     * with a non-null item, which is why onBackPressed and onStop check it before use.
     */
    protected TreeItem pageItem;
    protected int screenWidth;
    /**
     * Starts equal to screenWidth, with imageHeight at 0. Both are read when a load thread runs
     * (preloadUrls, loadPageImage, reloadImages), so setImageWidth and setImageHeight affect loads
     * started afterwards.
     */
    protected int imageWidth;
    protected int imageHeight;
    /**
     * Set to ResourceType.res in onCreate. It selects which of pageItem's image URLs loadPageImage
     * and reloadImages fetch.
     */
    protected ResourcePaths.ResourceType resourceType;
    /**
     * Display options handed to every imageLoader call. onCreate fills it from
     * getLoadingListener(), and the base version of that method returns this field's current
     * value.
     */
    protected DisplayImageOptions loadingListener;
    /**
     * WeakHandler whose messages go to onHandleMessage. Pending messages are removed in onPause.
     */
    protected Handler pageHandler;

    /**
     * Optional step that backClickListener runs, when it is non-null, just before
     * NaviEngine.doJumpBack.
     */
    private Runnable backAction = null;
    /**
     * Loader for content images. Its listener sends state changes to onDownloadFailed and finished
     * bitmaps to onBitmapLoaded, both through pageInstance.
     */
    private ImageLoader imageLoader;
    /**
     * backgroundLoader and popupImageLoader are created lazily inside loadPageData's worker
     * threads the first time a node has the matching URL. onPause releases each one only if it
     * exists.
     */
    private ImageLoader backgroundLoader;
    private ImageLoader popupImageLoader;
    /**
     * Loader for title-bar icons. Its refreshListener applies the cached bitmaps when it reports
     * state 162.
     */
    private ImageLoader iconLoader;
    /**
     * Kept so that onPause can recycle the background bitmap that backgroundImageListener
     * installed.
     */
    private BitmapDrawable backgroundDrawable;
    private SparseArray<com.nostra13.universalimageloader.core.assist.ImageSize> imageSizes;
    protected String extraCode;
    private TreeLoader resourceFetcher;
    /**
     * The activity passed to onCreate, cast to ResourceDownloaderBaseActivity. Any other activity
     * type makes the cast in onCreate throw.
     */
    protected ResourceDownloaderBaseActivity hostActivity;
    /**
     * Set to this in onCreate. The TreeLoader and imageLoader callbacks dispatch through it.
     */
    private ResourcePageBase pageInstance;
    protected TitleBarView titleBar;
    /**
     * The single left title node. setupBackButton sets it when there is exactly one left node and
     * getLiTy is not 5, and loadPageData and refreshListener later load and apply its icons.
     */
    private TreeItem backItem;
    /**
     * Right title nodes from the most recent updateTitleBar call. The icon and message callbacks
     * act on items.get(0), and the dropdown menu reads this field when it is clicked.
     */
    private List<TreeItem> items;
    /**
     * Holders keyed by tree code. updateTitleBar runs again on each onStop, and an existing holder
     * is reused so that no second button is added to the bar.
     */
    private Map<String, TitleButtonHolder> titleButtons;
    /**
     * True unless the argument "cache" equals "1". startFetch then uses startLoad instead of
     * refresh.
     */
    private boolean offlineMode = false;


    private TipsPopup popup;

    protected String linkageKey;
    /**
     * From the bundle key "dectorView". When true, back and jump actions use the host's parent
     * activity.
     */
    protected boolean inTabGroup = false;
    private StatEvent pageStat;
    /**
     * Set by startStatPage. stopStat sends pageStat only when it is true, and onCreate always sets
     * it through startStatPageWithExtra.
     */
    private boolean statReported = false;


    /**
     * Posts through runOnUiThread, so it can be called from loader callbacks or worker threads.
     */
    private void clearBackground() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getContentView().setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }


    /**
     * Uses the node's background color string, for example "#FF3366", on the content view. An
     * empty value, or one Color.parseColor rejects, leaves the view transparent instead.
     */
    private void applyBackgroundColor() {
        // use the background setting on node
        if (!TextUtils.isEmpty(pageItem.getConfig().getBackgroundColor())) {
            try {
                // The color is parsed on the caller's thread so that a bad value is caught here
                // before anything is posted to the UI thread.
                final int color = Color.parseColor(pageItem.getConfig().getBackgroundColor());
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContentView().setBackgroundColor(color);
                    }
                });
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                clearBackground();
            }
        } else {
            clearBackground();
        }
    }


    /**
     * Returns the calendar event id, or 0 when the start time cannot be parsed (parseTime gives
     * 0). The result is stored through setStartMillis, so that field holds an event id, not a
     * time.
     */
    private long addToCalendar(Activity2 acvt) {
        // A start time of 0 means no usable start, so no event is inserted. The end time is not
        // checked and is passed on as parsed.
        long from = TimeUtils.parseTime(acvt.getDateTime());
        if (from == 0) {
            return 0;
        }


        long end = TimeUtils.parseTime(acvt.getAcvtEndDate());
        String title = acvt.getAcvtTheme();
        // The event description is the activity content, a newline, the localized site label, then
        // the site.
        String comment = acvt.getAcvtContent() + "\n" + hostActivity.getString(R.string.acvt_site) + acvt.getAcvtSite();
        long eventId = CalendarUtils.insertEvent(AppContext.getContext(), title, comment, from, end);


        return eventId;
    }


    /**
     * Needs the event id that addToCalendar stored in startMillis. A 0 there means no event
     * exists, so no reminder is added. The returned reminder id is stored by callers through
     * setEndMillis.
     */
    private long addReminder(Activity2 acvt) {
        if (acvt.getStartMillis() == 0) {
            return 0;
        }


        return CalendarUtils.addReminder(AppContext.getContext(), acvt.getStartMillis(), acvt.getAcvtBeforeMinutes(), CalendarUtils.ReminderMethod.ALERT);
    }


    /**
     * Handles the server reply requested by calendarListener when an activity is not cached. Error
     * 0 with a non-empty list uses the first element, error -1 shows the no-network message, and
     * every other case shows the failure toast.
     */
    private BaseRequest.ProtocolListener calendarCallback = new BaseRequest.ProtocolListener() {
        @Override
        public void onProtocolResult(int requestId, ResponseParser response, String responseString) {
            if (response.error == 0) {
                List<Activity2> acvts = Activity2.parseList(response.content);
                if (acvts == null || acvts.isEmpty()) {
                    ToastHelper.showMessage(hostActivity, R.string.acvt_add_to_calendar_fail);
                } else {
                    final Activity2 acvt = acvts.get(0);


                    // Order matters here: addReminder reads the event id that this line stores, so
                    // swapping the two calls would always give reminder id 0.
                    acvt.setStartMillis(addToCalendar(acvt));
                    acvt.setEndMillis(addReminder(acvt));


                    // Success needs both ids to be non-zero. For example, event id 57 with
                    // reminder id 0 still shows the failure toast.
                    new ForegroundTask() {
                        @Override
                        public void onForeground() {
                            if (acvt.getStartMillis() == 0 || acvt.getEndMillis() == 0) {
                                ToastHelper.showMessage(hostActivity, R.string.acvt_add_to_calendar_fail);
                            } else {
                                ToastHelper.showMessage(hostActivity, R.string.acvt_add_to_calendar_succ);
                            }
                        }
                    }.start();


                    // The record is saved even when an id is 0. The next long-click then finds it
                    // cached, and calendarListener retries only the parts that are still 0.
                    ScheduleDao.getInstance().saveAcvtInfo(acvt);
                }
            } else if (response.error == -1) {
                ToastHelper.showMessage(hostActivity, R.string.load_acvt_no_nw);
            } else {
                ToastHelper.showMessage(hostActivity, R.string.acvt_add_to_calendar_fail);
            }
        }
    };


    /**
     * Handles the "save to calendar" action of a long-clicked item.
     * The item's config carries the activity code, which identifies the event.<p/>
     * If the activity is not cached locally, its detail is requested from the server
     * and cached when it returns.<p/>
     * Otherwise the calendar event and reminder ids are stored in the local database;
     * an id of 0 means the calendar did not accept it.
     */
    private NaviJumpManager.JumpCallback calendarListener = new NaviJumpManager.JumpCallback() {
        @Override
        public void onResult(String msg, MenuItem2.ExecType type) {
            if (type == MenuItem2.ExecType.saveCalendar) {
                TreeItem item = null;


                try {
                    // A tree code that cannot be loaded or parsed ends the action after logging,
                    // with no message shown to the user.
                    item = TreeItem.getOrLoad(msg);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    return;
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    return;
                }


                String acvtCode = item.getConfig().getAcvtCode();


                // Nodes without an activity code do nothing for this action.
                if (!TextUtils.isEmpty(acvtCode)) {
                    final Activity2 acvt = ScheduleDao.getInstance().getAcvtInfo(acvtCode);


                    if (acvt != null) {
                        // Only the ids that are still 0 are retried. For example, with an event id
                        // already stored and a reminder id of 0, only addReminder runs, and it
                        // reuses the stored event id.
                        if (acvt.getStartMillis() == 0 || acvt.getEndMillis() == 0) {
                            if (acvt.getStartMillis() == 0) {
                                acvt.setStartMillis(addToCalendar(acvt));
                            }


                            if (acvt.getEndMillis() == 0) {
                                acvt.setEndMillis(addReminder(acvt));
                            }


                            // The updated ids are written to the database before the result toast
                            // is shown.
                            ScheduleDao.getInstance().updateAcvtEvent(acvt.getAcvtCode(), acvt.getStartMillis(), acvt.getEndMillis());


                            new ForegroundTask() {
                                @Override
                                public void onForeground() {
                                    if (acvt.getStartMillis() == 0 || acvt.getEndMillis() == 0) {
                                        ToastHelper.showMessage(hostActivity, R.string.acvt_add_to_calendar_fail);
                                    } else {
                                        ToastHelper.showMessage(hostActivity, R.string.acvt_add_to_calendar_succ);
                                    }
                                }
                            }.start();


                        } else {
                            // Both ids are non-zero, so the event and its reminder already exist
                            // and nothing is inserted again.
                            ToastHelper.showMessage(hostActivity, R.string.acvt_in_calendar);
                        }
                    } else {
                        // No local record exists, so the detail is requested and calendarCallback
                        // finishes the insert and caches the result.
                        AcvtCodeRequest request = new AcvtCodeRequest(hostActivity, acvtCode);
                        request.setListener(calendarCallback);
                        request.send(true);
                    }
                }
            }
        }
    };


    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // getChildItem returns null when the child cannot be loaded; such rows are skipped.
            TreeItem item = getChildItem(position);


            if (item != null) {
                // Only rows that load are acted on. The value 393 and the node's jump target are
                // passed to the jump manager unchanged, and calendarListener receives the outcome.
                NaviJumpManager.getInstance().startJump(hostActivity, item.getTreeCode(), 393, item.getConfig().getJumpTarget(), calendarListener);
            }


            // Returns true even when no item loads, so the long-click is always consumed and no
            // normal click follows it.
            return true;
        }
    };


    private ImageLoader.LoadListener backgroundImageListener = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int state) {
        }


        @Override
        public void onImageLoaded(int state, String url, Bitmap bitmap) {
            // Only state 150 installs the loaded bitmap as the background. Any other state falls
            // back to the node's color, or to transparent.
            if (state == 150) {
                backgroundDrawable = new BitmapDrawable(hostActivity.getResources(), bitmap);
                getContentView().setBackgroundDrawable(backgroundDrawable);
            } else {
                applyBackgroundColor();
            }
        }
    };


    private ImageLoader.LoadListener popupImageListener = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int state) {
        }


        @Override
        public void onImageLoaded(int state, String url, Bitmap bitmap) {
            // The popup is shown only for state 150. Other states show nothing.
            if (state == 150) {
                try {
                    Activity activity = hostActivity;


                    // When the page is hosted inside a parent activity, the popup is attached to
                    // the parent's decor view so it covers the whole screen.
                    if (activity.getParent() != null) {
                        activity = activity.getParent();
                    }


                    popup = new TipsPopup(activity, pageItem.getTreeCode());
                    popup.setPreviewImage(bitmap);
                    popup.showAt(activity.getWindow().getDecorView());
                } catch (Exception e) {
                    // Any failure while building or showing the popup is logged, and the page
                    // continues without it.
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    };


    /**
     * Called when the page data is ready to be shown.
     */
    public abstract void onLoadFinished();


    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Clears the shared image library's memory cache each time a page is created, so earlier
        // pages' bitmaps are not kept in memory.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        Logger.timeTraceInMain();
        pageInstance = this;
        pageStat = new StatEvent(1);


        // Each bundle key is read only when present, so a missing key leaves the field null, or
        // false for inTabGroup.
        if (bundle.containsKey("treecode")) {
            treeCode = bundle.getString("treecode");
        }


        if (bundle.containsKey("fccode")) {
            fcCode = bundle.getString("fccode");
        }


        if (bundle.containsKey("fvcode")) {
            fvCode = bundle.getString("fvcode");
        }


        if (bundle.containsKey("ptreecode")) {
            parentTreeCode = bundle.getString("ptreecode");
        }


        if (bundle.containsKey("linkage_key")) {
            linkageKey = bundle.getString("linkage_key");
        }


        if (bundle.containsKey("dectorView")) {
            inTabGroup = bundle.getBoolean("dectorView", false);
        }


        // For FV_1ROUTE, the tree code gets a suffix built from stored preferences. User id "u123"
        // with place group "C05" gives "_uA", and group "K1" gives "_uI". If either stored value
        // is empty, the code is left unchanged.
        if ("FV_1ROUTE".equals(fvCode)) {
            SharedPreferences pre = activity.getSharedPreferences("user_information", Activity.MODE_PRIVATE);
            String audiaUserId = pre.getString("audia_userid", "");
            String audiaPlaceCodeGroup = pre.getString("placeGroupNo", "");


            if (!TextUtils.isEmpty(audiaUserId)) {
                audiaUserId = audiaUserId.substring(0, 1);
            }


            if (!TextUtils.isEmpty(audiaPlaceCodeGroup)) {
                char firstLetter = audiaPlaceCodeGroup.charAt(0);


                // Character codes 65 to 73 are the uppercase letters A to I. Those map to "A", and
                // any other first character, digits included, maps to "I".
                if (firstLetter > 64 && firstLetter < 74) {
                    audiaPlaceCodeGroup = "A";
                } else {
                    audiaPlaceCodeGroup = "I";
                }
            }


            if (!TextUtils.isEmpty(audiaUserId) && !TextUtils.isEmpty(audiaPlaceCodeGroup)) {
                treeCode += "_" + audiaUserId + audiaPlaceCodeGroup;
            }
        }


        hostActivity = (ResourceDownloaderBaseActivity) activity;
        imageSizes = new SparseArray<com.nostra13.universalimageloader.core.assist.ImageSize>();
        titleButtons = new HashMap<String, TitleButtonHolder>();
        // Built after treeCode has its final value, so the loader fetches the suffixed code.
        resourceFetcher = new TreeLoader(hostActivity.getApplicationContext(), treeCode, parentTreeCode);
        resourceFetcher.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int state, TreeItem item) {
                pageInstance.onResourceLoaded(state, item);
            }
        });


        // The handler refers to the page only through a WeakReference, so queued messages do not
        // keep a finished page in memory.
        pageHandler = new WeakHandler(this);


        imageLoader = new ImageLoader(hostActivity);
        imageLoader.setListener(new ImageLoader.LoadListener() {
            @Override
            public void onStateChanged(int state) {
                Logger.timeTraceInMain();
                // Every state change from the content loader is handled as a download result.
                // onDownloadFailed treats state 160 differently from all other states.
                pageInstance.onDownloadFailed(state);
                Logger.timeTraceInMain();
            }


            @Override
            public void onImageLoaded(int state, String url, Bitmap bitmap) {
                Logger.timeTraceInMain();
                pageInstance.onBitmapLoaded(state, url, bitmap);
            }
        });


        iconLoader = new ImageLoader(hostActivity);
        iconLoader.setListener(refreshListener);


        // Image loads use the full screen width and a height of 0 until setImageWidth or
        // setImageHeight change them.
        screenWidth = ScreenUtils.getScreenWidth(hostActivity);
        imageWidth = screenWidth;
        imageHeight = 0;


        loadingListener = getLoadingListener();


        resourceType = ResourceType.res;


        // Arguments without "cache", or with any value other than "1", select offline mode,
        // because "1".equals(null) is false.
        setOfflineMode(!"1".equals(getArguments().getString("cache")));


        // Records fcCode as the statistic object id and the tree codes as object and parent codes.
        // This also sets statReported, so onDestroy will report the view.
        this.startStatPageWithExtra(fcCode, treeCode, parentTreeCode);
        Logger.timeTraceInMain();
    }


    protected void openPage(final Context context, final String tittle) {
        Logger.timeTraceInMain();
        hostActivity.showLoading(context, tittle);
        Logger.timeTraceInMain();
    }


    /**
     * Hook for subclasses. It receives each bitmap finished by imageLoader, including those from
     * preloadUrls, loadPageImage and reloadImages.
     */
    protected void onBitmapLoaded(int state, String url, Bitmap bitmap) {
    }


    protected void onHandleMessage(Message msg) {
    }


    /**
     * Also marks the statistic for reporting, so any later call, such as those from the dropdown
     * menu, replaces the object id that stopStat sends.
     */
    protected void startStatPage(String pageId) {
        statReported = true;
        pageStat.setObjectId(pageId);
    }


    protected void startStatPageWithExtra(String pageId, String treeCode, String pTreecode) {
        startStatPage(pageId);
        pageStat.setObjectCode(treeCode);
        pageStat.setParentObjectCode(pTreecode);
    }


    /**
     * Shows a message through the host activity.
     */
    protected void showMessage(String text, boolean success) {
        Logger.timeTraceInMain();
        hostActivity.showErrorDialog(text, success);
        Logger.timeTraceInMain();
    }


    /**
     * The base version returns null, so no long-click handler is attached unless a subclass
     * returns its list.
     */
    protected AdapterView<?> getListView() {
        return null;
    }


    /**
     * Load images in a new thread.
     */
    protected void preloadUrls(final ArrayList<String> urls) {
        // The size is built from imageWidth and imageHeight when the thread runs, and results come
        // back through onBitmapLoaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(imageWidth, imageHeight);
                imageLoader.loadImages(urls, size, loadingListener);
            }
        }).start();
    }


    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }


    /**
     * Only state 0 with a non-null item continues to loadPageData. Any other result hides the
     * loading indicator and shows the download error text if that string resource exists, since an
     * id of 0 is no resource.
     */
    protected void onResourceLoaded(int state, TreeItem item) {
        if (state == 0 && item != null) {
            pageItem = item;
            loadPageData();
        } else {
            dismissLoading();
            int resId = ResourceIds.getStringId("res_download_err_message");


            if (resId != 0) {
                showMessage(hostActivity.getString(resId), false);
            }
        }
    }


    /**
     * Steps run in this order: statistic description, then the title bar and icon preload on the
     * UI thread, then background and popup loads on worker threads, then the long-click handler,
     * then onViewReady. runOnUiThread keeps the title update ahead of onViewReady whichever thread
     * this runs on.
     */
    private void loadPageData() {
        Logger.timeTraceInMain();
        addStatValue(pageItem.getTitle().getNameUrl());
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTitleBar(pageItem.getTitle());


                // Icons are preloaded only when a title bar exists. When the load completes,
                // iconLoader reports state 162 and refreshListener applies the bitmaps.
                if (iconLoader != null && titleBar != null) {
                    final ArrayList<String> urls = new ArrayList<String>();


                    // backItem and items were set by the updateTitleBar call just above, in the
                    // same runnable, so they describe this node.
                    if (backItem != null) {
                        collectImageUrl(ResourceType.action_normal, backItem, urls);
                        collectImageUrl(ResourceType.action_pressed, backItem, urls);
                    }


                    if (items != null) {
                        for (TreeItem item : items) {
                            collectImageUrl(ResourceType.action_normal, item, urls);
                            collectImageUrl(ResourceType.action_pressed, item, urls);
                        }
                    }


                    if (!urls.isEmpty()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                iconLoader.loadImages(urls, (com.nostra13.universalimageloader.core.assist.ImageSize) null, loadingListener);
                            }
                        }).start();
                    }
                }
            }
        });


        // A node without config gets a transparent background and no popup.
        if (pageItem.getConfig() != null) {
            if (!TextUtils.isEmpty(pageItem.getConfig().getBackgroundImageUrl())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);


                        // Created inside the worker thread on first use and reused on later loads
                        // of this page.
                        if (backgroundLoader == null) {
                            backgroundLoader = new ImageLoader(hostActivity);
                            backgroundLoader.setListener(backgroundImageListener);
                        }


                        ArrayList<String> urls = new ArrayList<String>();
                        urls.add(pageItem.getConfig().getBackgroundImageUrl());
                        // The background is requested at screen size with no display options.
                        // backgroundImageListener handles the result.
                        backgroundLoader.loadImages(urls, new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils.getScreenWidth(hostActivity),
                            ScreenUtils.getScreenHeight(hostActivity)), null);
                    }
                }).start();
            } else {
                applyBackgroundColor();
            }


            // The popup image is requested at screen size, and popupImageListener shows it once it
            // has loaded.
            if (!TextUtils.isEmpty(pageItem.getConfig().getPopupImageUrl())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);


                        if (popupImageLoader == null) {
                            popupImageLoader = new ImageLoader(hostActivity);
                            popupImageLoader.setListener(popupImageListener);
                        }


                        ArrayList<String> urls = new ArrayList<String>();
                        urls.add(pageItem.getConfig().getPopupImageUrl());
                        popupImageLoader.loadImages(urls, new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils.getScreenWidth(hostActivity),
                            ScreenUtils.getScreenHeight(hostActivity)), null);
                    }
                }).start();
            }
        } else {
            clearBackground();
        }


        AdapterView<?> listView = getListView();


        if (listView != null) {
            // The handler is attached again on every load, so a list returned later by getListView
            // still receives it.
            listView.setOnItemLongClickListener(itemLongClickListener);
        }


        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onViewReady();
            }
        });
    }


    /**
     * Called from loadPageData and, on each onStop, with the current title or null. A null title
     * blanks the text and hides both side buttons.
     */
    protected void updateTitleBar(PageLayout title) {
        if (titleBar == null) {
            return;
        }


        if (title == null) {
            titleBar.setTitle("");
            titleBar.setBackBtnVisiable(View.INVISIBLE);
            titleBar.setRightBtnVisiable(View.INVISIBLE);
            return;
        }


        // Title text "-1" hides the whole bar. The steps below still run and configure the hidden
        // views.
        if ("-1".equals(title.getNameUrl())) {
            titleBar.setVisibility(View.GONE);
        }


        if (title.getNameUrl() != null) {
            titleBar.setTitle(title.getNameUrl());


            // The node's title color applies only when the title text is non-null. An invalid
            // color string is logged and the default color is kept.
            if (pageItem != null && pageItem.getConfig() != null) {
                String titleColor = pageItem.getConfig().getTitleColor();


                if (!TextUtils.isEmpty(titleColor)) {
                    try {
                        int color = Color.parseColor(titleColor);
                        titleBar.setTitleColor(color);
                    } catch (Exception e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }
        }


        // getRiCo here holds a color string for the bar background; parse failures are
        // logged and the bar keeps its background.
        if (!TextUtils.isEmpty(title.getRiCo())) {
            try {
                int color = Color.parseColor(title.getRiCo());
                titleBar.setBackground(color);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }


        if (!TextUtils.isEmpty(title.getNonFeType())) {
            // getNonFeType is fetched at screen width with height 0 and becomes the bar background
            // through TitleImageListener mode 0.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(title.getNonFeType(), new com.nostra13.universalimageloader.core.assist.ImageSize(screenWidth, 0), new TitleImageListener(0));
        }


        if (!TextUtils.isEmpty(title.getNonFeUrl()) && titleBar != null) {
            // getNonFeUrl becomes the title image through TitleImageListener mode 1.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(title.getNonFeUrl(), new TitleImageListener(1));
        }


        // The left button depends on getLiTy. Values 0 and 1 give the plain back button, 2, 3 and
        // 5 go to setupBackButton, 4 broadcasts a request to show the left tab, and 7 jumps to the
        // first left node. Any other value hides the button.
        switch (title.getLiTy()) {
            case 0:
            case 1:
                titleBar.setBackBtnVisiable(View.VISIBLE);
                titleBar.setBackListener(backClickListener);
                titleBar.setBackTitle(title.getLiStUrl());
                break;
            case 2:
            case 3:
            case 5:
                setupBackButton(title);
                break;
            case 4:
                View.OnClickListener leftBackClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("net.zenvotro.action.ACTION_SHOW_LEFTTAB");
                        hostActivity.sendBroadcast(intent);
                    }
                };


                titleBar.setBackBtnVisiable(View.VISIBLE);
                titleBar.setBackListener(leftBackClickListener);
                titleBar.setBackTitle("");
                titleBar.setBackBackgroud(R.drawable.component_selector_btn_cmmn_draw_right);


                break;
            case 7:
                // This local list is separate from the items field, which is replaced further down
                // with the right nodes.
                List<TreeItem> items = title.getLeftNodes();


                // With no left nodes, case 7 leaves the back button as it was.
                if (!CollectionUtils.isCollectionEmpty(items)) {
                    final String code = items.get(0).getTreeCode();
                    View.OnClickListener t7BackListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In a tab group the jump starts from the parent activity, or from the
                            // host when there is no parent.
                            Activity activity = inTabGroup ? hostActivity.getParent() : hostActivity;


                            if (activity == null) {
                                activity = hostActivity;
                            }


                            new NaviTreecodeJump(activity).doJump(code);
                        }
                    };


                    titleBar.setBackListener(t7BackListener);
                    titleBar.setBackBtnVisiable(View.VISIBLE);
                }


                break;
            default:
                titleBar.setBackBtnVisiable(View.INVISIBLE);
        }


        // Replaces the field every time, so the callbacks that read items.get(0) act on this
        // title's first right node.
        items = title.getRightNodes();


        // There are three layouts: exactly one right node gives one button, several nodes with
        // getRiTy 1 give one button each, and several nodes otherwise collapse into a dropdown
        // menu.
        if (items != null && items.size() > 0) {
            if (items.size() == 1) {
                TreeItem item = items.get(0);
                TitleButtonHolder holder;


                // A holder that already exists is reused, so repeated calls do not add buttons or
                // listeners again.
                if (titleButtons.containsKey(item.getTreeCode())) {
                    holder = titleButtons.get(item.getTreeCode());
                } else {
                    // Nodes with fc FC_3460 or FC_3401 get a ShopCartIconView as a custom view,
                    // tagged "shopping_cart_tip", instead of the standard right button.
                    if ("FC_3460".equals(item.getFc()) || "FC_3401".equals(item.getFc())) {
                        ShopCartIconView cs = new ShopCartIconView(hostActivity);
                        cs.setTag("shopping_cart_tip");
                        // imageLoaded starts as loadBackground(item), which is true when the node
                        // has a normal icon URL, so such buttons never receive text.
                        holder = new TitleButtonHolder(cs.getBtnView(), loadBackground(item));
                        titleBar.addCustomView(cs, new NaviClickListener(item));
                    } else {
                        titleBar.setRightBtnVisiable(View.VISIBLE);
                        holder = new TitleButtonHolder(titleBar.getRightButton().getDefaultView(), loadBackground(item));
                        titleBar.setRightBtnListener(new NaviClickListener(item));
                    }


                    titleButtons.put(item.getTreeCode(), holder);
                }


                // For a message node on the message-box channel, the page listens for
                // MSG_BOX_NOTIFY, and onDestroy removes the listener. If the "messagepush"
                // preference is set, the new-message icon is shown immediately.
                if (ChannelChecks.isMessageBoxChannel() && "gskmessage".equals(item.getConfig().getMessageType())) {
                    MsgCenter.addListener(MsgType.MSG_BOX_NOTIFY, messageListener);


                    if (PreferenceStore.getBooleanOr(hostActivity,
                            "messagepush", false)) {
                        loadIcon(item);
                    }
                }


                // follow the first child while the node allows jumping into it
                while (item.getConfig() != null && !item.getConfig().isLeaf()) {
                    // Each pass moves down one level. This needs check flag "0", or "1" with a
                    // logged-in user, plus next flag exactly "1" and a first child code. Flags
                    // ("1","1") while logged out stop at the current node, and ("0","1") moves to
                    // the child and repeats.
                    String flag = item.getConfig().getCheckFlag();
                    String nextFlag = item.getConfig().getNextFlag();
                    String childCode;


                    if (TextUtils.isEmpty(nextFlag)) {
                        break;
                    }


                    // The login check is given whether the message-box or consumer channel is
                    // active. Any check flag other than "0" or "1" stops the descent.
                    boolean valid = TextUtils.equals("0", flag) || (TextUtils.equals("1", flag) && 
                        UserManager.getInstance(hostActivity).isLoggedIn(ChannelChecks.isMessageBoxChannel() || ChannelChecks.isConsumerChannel()));


                    if (!valid || TextUtils.equals("0", nextFlag)) {
                        break;
                    }


                    if (!TextUtils.equals("1", nextFlag)) {
                        break;
                    }


                    childCode = item.getChildCode(0);


                    if (TextUtils.isEmpty(childCode)) {
                        break;
                    }


                    try {
                        // A child that fails to load stops the descent at the last node that
                        // loaded. The descent only changes which node's title labels the button.
                        item = TreeItem.getOrLoad(childCode);
                    } catch (ContentDao.DaoException e) {
                        Logger.timeTraceError(e);
                        break;
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                        break;
                    }
                }


                // Text is set only when no image has been applied. A non-empty getRiStUrl
                // overrides the title of the node reached by the descent.
                if (!holder.imageLoaded) {
                    String value = title.getRiStUrl();
                    holder.button.setText(TextUtils.isEmpty(value) ? getItemTitle(item) : value);


                    if (ChannelChecks.isTitleButtonHidden()) {
                        titleBar.setRightBtnVisiable(View.GONE);
                    }
                }
            } else if (title.getRiTy() == 1) {
                for (TreeItem item : items) {
                    TitleButtonHolder holder;


                    if (titleButtons.containsKey(item.getTreeCode())) {
                        holder = titleButtons.get(item.getTreeCode());
                    } else {
                        if ("FC_3460".equals(item.getFc()) || "FC_3401".equals(item.getFc())) {
                            ShopCartIconView cs = new ShopCartIconView(hostActivity);
                            cs.setTag("shopping_cart_tip");
                            holder = new TitleButtonHolder(cs.getBtnView(), loadBackground(item));
                            titleBar.addCustomView(cs, new NaviClickListener(item));
                        } else {
                            // The button is created without text, icon or listener. All three are
                            // filled in just below or later by icon callbacks.
                            TitleBarBtnView button = titleBar.addButton("", (Drawable) null, (View.OnClickListener) null);
                            holder = new TitleButtonHolder(button, loadBackground(item));
                            holder.button.setOnClickListener(new NaviClickListener(item));
                        }


                        titleButtons.put(item.getTreeCode(), holder);
                    }


                    if (!holder.imageLoaded) {
                        // Each button shows its node's title unless an icon has already been
                        // applied to it.
                        holder.button.setText(getItemTitle(item));
                    }
                }
            } else {
                titleBar.setRightBtnVisiable(View.VISIBLE);
                TreeItem thirdItem = items.get(0);


                // Only the first node's right image URL decides the appearance of the more button.
                // Without one, the default menu-more selector is used.
                if (TextUtils.isEmpty(thirdItem.getConfig().getRightImageUrl())) {
                    titleBar.setRightBackground(R.drawable.component_selector_btn_cmmn_menu_more);
                } else {
                    com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View v) {
                        }


                        @Override
                        public void onLoadingComplete(String s, View v, Bitmap b) {
                            BitmapDrawable drawable = new BitmapDrawable(b);
                            titleBar.setRightBackground(drawable);
                        }


                        @Override
                        public void onLoadingFailed(String s, View v, com.nostra13.universalimageloader.core.assist.FailReason e) {
                        }


                        @Override
                        public void onLoadingCancelled(String s, View v) {
                        }
                    };
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(thirdItem.getConfig().getRightImageUrl(), listener);
                }


                // The menu is rebuilt on every click from the items field as it is at that moment,
                // so it reflects the latest right nodes.
                titleBar.setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DropDownMenu menu = new DropDownMenu(hostActivity);


                        // add items
                        List<DropDownMenu.MenuItem2> rmenus = new ArrayList<DropDownMenu.MenuItem2>();
                        int j = 0;


                        for (TreeItem i : items) {
                            DropDownMenu.MenuItem2 rm = new DropDownMenu.MenuItem2();
                            // Ids count up from 0 in list order, so a menu position maps straight
                            // back to items.get(position).
                            rm.id = j;
                            j++;


                            String url = i.getConfig().getImageUrl();


                            // Each entry shows either an image or text, never both. A node with an
                            // image URL gets null text.
                            if (TextUtils.isEmpty(url)) {
                                rm.text = getItemTitle(i);
                                rm.imageUrl = null;
                            } else {
                                rm.text = null;
                                rm.imageUrl = url;
                            }


                            rmenus.add(rm);
                        }


                        menu.setItems(rmenus);


                        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                TreeItem item = items.get(position);
                                // FC_4300 is logged as the share click event. Any other fc is
                                // logged by its id, including an empty one.
                                if (!TextUtils.isEmpty(item.getFc()) && 
                                    "FC_4300".equals(item.getFc())) {
                                    WinStatUtils.addEvent(hostActivity, "FC-4210-ClickShare",
                                        FeedbackMessages.getMessage("FC-4210-ClickShare"));
                                } else {
                                    WinStatUtils.addEventById(hostActivity, item.getFc());
                                }


                                // On the BA channel, the version-check and clean-cache entries are
                                // recognized by their localized names and retarget the page
                                // statistic through startStatPage.
                                if (ChannelChecks.isBaChannel()) {
                                    if (hostActivity.getString(R.string.ba_version_check).equals(item.getConfig().getName())) {
                                        startStatPage("FC_VersionCheck_Click");
                                        addStatValue(hostActivity.getString(R.string.ba_statistic_version_check_click));
                                    } else if (hostActivity.getString(R.string.ba_clean_cache).equals(item.getConfig().getName())) {
                                        startStatPage("FC_CleanCache_Click");
                                        addStatValue(hostActivity.getString(R.string.ba_statistic_clean_cache_click));
                                    }
                                }


                                // NaviEngine performs the node's action, and naviCallback passes
                                // any resolved node to onExecuteAction.
                                NaviEngine jumpHandler = new NaviEngine(null, item, hostActivity);
                                jumpHandler.setNaviExecuteCallback(naviCallback);
                                jumpHandler.doAction();
                            }
                        });


                        menu.show(v);
                    }
                });
            }
        } else {
            // With no right nodes, getRiStUrl becomes a plain text button, or the button is hidden
            // when that value is empty.
            String param = title.getRiStUrl();


            if (!TextUtils.isEmpty(param)) {
                titleBar.setRightBtnVisiable(View.VISIBLE);
                titleBar.setRightBtnTitle(param);
            } else {
                titleBar.setRightBtnVisiable(View.GONE);
            }
        }
    }


    /**
     * Click handler for a right title button. It logs the click event, clears the new-message
     * state for message nodes, then runs the node's action through NaviEngine.
     */
    private class NaviClickListener implements View.OnClickListener {
        TreeItem item;


        public NaviClickListener(TreeItem item) {
            this.item = item;
        }


        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(item.getFc())) {
                if ("FC_4300".equals(item.getFc())) {
                    WinStatUtils.addEvent(hostActivity, "FC-4210-ClickShare",
                        FeedbackMessages.getMessage("FC-4210-ClickShare"));
                } else {
                    WinStatUtils.addEventById(hostActivity, item.getFc());
                }
            }


            // Opening the message node resets "messagepush" and reloads the node's normal icon,
            // and imageListener puts it back on the first right button.
            if (ChannelChecks.isMessageBoxChannel() && "gskmessage".equals(item.getConfig().getMessageType())) {
                PreferenceStore.putBoolean(hostActivity, "messagepush", false);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(item.getAction().getNormalIcon(), imageListener);
            }


            NaviEngine jumpHandler = new NaviEngine(null, item, hostActivity);
            jumpHandler.setNaviExecuteCallback(naviCallback);
            jumpHandler.doAction();
        }
    }


    /**
     * Reached through naviCallback whenever NaviEngine resolves a node. Subclasses override it to
     * run actions the engine leaves to the page.
     */
    protected void onExecuteAction(TreeItem item) {
        ToastHelper.showMessage(hostActivity,
            "please add this execution in ResourceDownloaderBaseFVViewv # file: onExecuteAction1 method.");
    }


    /**
     * Load image at specific path to corresponding ImageView
     */
    protected void loadImageInto(TreeItem item, ResourceType type, ImageView imageView) {
        // A node with no URL for the given type returns without touching the view, so the view
        // keeps whatever it showed before.
        String imgResourcePath = imageLoader.getResourceUrl(item, type);


        if (imgResourcePath == null || imgResourcePath.equals("")) {
            return;
        }


        imageLoader.displayImageWithListener(imgResourcePath, imageView, loadingListener, null);
    }


    /**
     * Returns null when the node has no URL for the type. Otherwise the result is whatever
     * imageLoader.getBitmap has for that URL.
     */
    protected Bitmap loadActionImage(TreeItem item, ResourceType type) {
        String actionIconPath = imageLoader.getResourceUrl(item, type);


        if (actionIconPath == null || actionIconPath.equals("")) {
            return null;
        }


        return imageLoader.getBitmap(actionIconPath);
    }


    protected Bitmap loadImageByUrl(String url) {
        if (url == null || url.equals("")) {
            return null;
        }


        return imageLoader.getBitmap(url);
    }


    /**
     * Position indexes pageItem's child codes. Load or parse failures are logged and give null,
     * which callers must check.
     */
    protected TreeItem getChildItem(int position) {
        String treeCode = pageItem.getChildCode(position);
        TreeItem item = null;


        try {
            item = TreeItem.getOrLoad(treeCode);
        } catch (ContentDao.DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }


        return item;
    }


    @Override
    public boolean onBackPressed() {
        boolean handled;


        if (pageItem == null) {
            handled = super.onBackPressed();
        } else {
            PageLayout layout = pageItem.getTitle();


            // With getLiTy 7, back always counts as handled. It jumps to the first left node, or
            // does nothing when there are no left nodes.
            if (7 == layout.getLiTy()) {
                List<TreeItem> children = layout.getLeftNodes();


                if (!CollectionUtils.isCollectionEmpty(children)) {
                    String code = children.get(0).getTreeCode();
                    new NaviTreecodeJump(hostActivity).doJump(code);
                }


                handled = true;
            } else {
                handled = super.onBackPressed();
            }
        }


        return handled;
    }


    /**
     * mode selects the target: 0 sets the bitmap as the bar background and 1 as the title image.
     * Failures and cancellations change nothing.
     */
    private class TitleImageListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
        private int mode = 0;


        public TitleImageListener(int mode) {
            this.mode = mode;
        }


        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }


        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        }


        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }


        @SuppressLint("NewApi")
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bit) {
            if (bit != null) {
                if (this.mode == 0) {
                    ResourcePageBase.this.titleBar.setBackground(new BitmapDrawable(bit));
                } else if (this.mode == 1) {
                    ResourcePageBase.this.titleBar.setTitleImg(bit);
                }
            }
        }
    }


    /**
     * Links a title-bar button to whether an image has been applied to it. Text is set only while
     * imageLoaded is false.
     */
    static class TitleButtonHolder {
        public TitleBarBtnView button;
        // if the image has been loaded as the button, there is no need to set text
        public boolean imageLoaded;


        public TitleButtonHolder(TitleBarBtnView b, boolean b1) {
            this.button = b;
            this.imageLoaded = b1;
        }
    }


    /**
     * Inside a tab group, the parent activity decides the behavior. When it is a BaseTabActivity,
     * a show-home broadcast replaces the back jump and backAction is not run.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = hostActivity;


            if (inTabGroup) {
                activity = hostActivity.getParent();
            }


            if (BaseTabActivity.class.isInstance(activity)) {
                Intent i = new Intent();
                i.setAction("net.zenvotro.action.ACTION_SHOW_HOME");
                hostActivity.sendBroadcast(i);
            } else {
                if (backAction != null) {
                    backAction.run();
                }


                NaviEngine.doJumpBack(hostActivity);
            }
        }
    };


    private ImageLoader.LoadListener refreshListener = new ImageLoader.LoadListener() {


        @Override
        public void onStateChanged(int state) {
            // Only state 162 applies icons, and only once the title bar exists. The back item is
            // tried first as a back button, then each right node.
            if (162 == state) {
                if (titleBar == null) {
                    return;
                }


                setupTitleButton(backItem, true);


                if (items != null) {
                    for (TreeItem item : items) {
                        if (ChannelChecks.isMessageBoxChannel()) {
                            // With the "messagepush" preference set and a message node in the
                            // list, the new-message icon goes on the first right button,
                            // items.get(0), instead of the node's own icons.
                            if (PreferenceStore.getBooleanOr(hostActivity,
                                    "messagepush", false) && "gskmessage".equals(item.getConfig().getMessageType())) {
                                loadIcon(items.get(0));
                            } else {
                                setupTitleButton(item, false);
                            }
                        } else {
                            setupTitleButton(item, false);
                        }
                    }
                }
            }
        }


        @Override
        public void onImageLoaded(int state, String url, Bitmap bitmap) {
        }
    };


    /**
     * Adds the node's URL for the given type only when that URL is non-empty, so the preload list
     * never contains empty entries.
     */
    private void collectImageUrl(ResourceType type, TreeItem item, ArrayList<String> list) {
        String url = ResourcePaths.getUrlByType(item, type);


        if (!TextUtils.isEmpty(url)) {
            list.add(url);
        }
    }


    /**
     * Needs both icon URLs and both cached bitmaps, and returns silently if any is missing. For a
     * back button it creates or marks the holder. For other buttons it only updates a holder that
     * updateTitleBar already registered.
     */
    private void setupTitleButton(TreeItem item, boolean asBack) {
        String surl = iconLoader.getResourceUrl(item,
            ResourceType.action_normal);


        if (TextUtils.isEmpty(surl)) {
            return;
        }


        String purl = iconLoader.getResourceUrl(item, ResourceType.action_pressed);


        if (TextUtils.isEmpty(purl)) {
            return;
        }


        Bitmap bnormal = iconLoader.getBitmap(surl);


        if (bnormal == null) {
            return;
        }


        Bitmap bpressed = iconLoader.getBitmap(purl);


        if (bpressed == null) {
            return;
        }


        if (asBack) {
            titleBar.setBackBtnVisiable(View.VISIBLE);
            // The back button takes the node's action name together with the normal and pressed
            // bitmaps, and its text is cleared just below.
            titleBar.setBackButtonBitmaps(item.getAction().getName(), bnormal, bpressed);
            titleBar.setBackTitle("");
            String treeCode = item.getTreeCode();


            TitleButtonHolder holder = titleButtons.get(treeCode);


            if (holder != null) {
                holder.imageLoaded = true;
            } else {
                holder = new TitleButtonHolder(titleBar.getBackButton(), true);
                titleButtons.put(treeCode, holder);
            }
        } else {
            if (titleButtons.containsKey(item.getTreeCode())) {
                TitleButtonHolder holder = titleButtons.get(item.getTreeCode());
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setButtonBitmaps("", bnormal, bpressed);
                holder.imageLoaded = true;
            }
        }
    }


    private MsgListener messageListener = new MsgListener() {
        @Override
        public void onMessage(Object source, MsgType type, final Object... args) {
            // Handling is posted to the main thread because it changes views. A missing or
            // non-Boolean args[0] is caught and logged.
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only a true flag shows the new-message icon, on the first right button.
                        if ((Boolean) args[0]) {
                            if (items != null && items.size() > 0) {
                                TreeItem item = items.get(0);
                                loadIcon(item);
                            }
                        }
                    } catch (Exception e) {
                        Logger.timeTraceError(e);
                    }
                }
            });
        }
    };


    /**
     * Loads nothing. It reports whether the node has a normal icon URL, and that value is used as
     * a new holder's initial imageLoaded.
     */
    private boolean loadBackground(TreeItem item) {
        return !TextUtils.isEmpty(item.getAction().getNormalIcon());
    }


    private String getItemTitle(TreeItem item) {
        // Falls back to the config name when the title text is empty.
        String title = item.getTitle().getNameUrl();
        return TextUtils.isEmpty(title) ? item.getConfig().getName() : title;
    }


    /**
     * Routes nodes that NaviEngine resolves to the onExecuteAction hook.
     */
    private NaviNodeListener naviCallback = new NaviNodeListener() {
        @Override
        public void onNodeResolved(TreeItem node) {
            onExecuteAction(node);
        }
    };


    protected void setupBackButton(
        PageLayout titleBean) {
        List<TreeItem> items = titleBean.getLeftNodes();


        if (items == null || items.size() <= 0) {
            return;
        }


        // Several left nodes, or getLiTy 5, give a fixed background and no listener from this
        // method. Only a single left node gets icons, text and navigation.
        if (items.size() != 1 || titleBean.getLiTy() == 5) {
            titleBar.setBackBackgroud(R.drawable.component_selector_btn_cmmn_draw_right);
            titleBar.setBackBtnVisiable(View.VISIBLE);
            return;
        }


        backItem = items.get(0);
        String url = backItem.getAction().getNormalIcon();
        String purl = backItem.getAction().getPressedIcon();


        // Icons are used only when both normal and pressed URLs exist. Otherwise the close-style
        // background is shown.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(purl)) {
            setupTitleButton(backItem, true);
        } else {
            titleBar.setBackBackgroud(R.drawable.component_selector_btn_cmmn_close);
            titleBar.setBackBtnVisiable(View.VISIBLE);
        }


        TitleButtonHolder holder;


        if (titleButtons.containsKey(backItem.getTreeCode())) {
            holder = titleButtons.get(backItem.getTreeCode());
        } else {
            holder = new TitleButtonHolder(titleBar.getBackButton(), false);
            titleButtons.put(backItem.getTreeCode(), holder);
        }


        // The left text is set only while no icon has been applied to the back button.
        if (!holder.imageLoaded) {
            titleBar.setBackTitle(titleBean.getLiStUrl());
        }


        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the backItem field when the click happens, so a later setupBackButton call
                // changes the target.
                NaviEngine jumpHandler = new NaviEngine(null, backItem, hostActivity);
                jumpHandler.setNaviExecuteCallback(naviCallback);
                jumpHandler.doAction();
            }
        });
    }


    /**
     * Applies the reloaded normal icon to the first right button after the message node is opened.
     */
    com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }


        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        }


        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            updateButtonImage(loadedImage);
        }
    };


    private void updateButtonImage(Bitmap loadedImage) {
        if (items != null && items.size() > 0) {
            TreeItem item = items.get(0);


            if (titleButtons.containsKey(item.getTreeCode())) {
                TitleButtonHolder holder = titleButtons.get(item.getTreeCode());
                holder.button.setVisibility(View.VISIBLE);
                // The same bitmap is used for the normal and pressed states.
                holder.button.setButtonBitmaps("", loadedImage, loadedImage);
                holder.imageLoaded = true;
            }
        }
    }


    /**
     * Shows the bundled new-message icon in both states, but only on a button that already has a
     * holder.
     */
    private void loadIcon(TreeItem item) {
        if (titleButtons.containsKey(item.getTreeCode())) {
            TitleButtonHolder holder = titleButtons.get(item.getTreeCode());
            holder.button.setVisibility(View.VISIBLE);
            Bitmap bit = BitmapFactory.decodeResource(hostActivity.getResources(), R.drawable.component_icon_new_message);
            holder.button.setButtonBitmaps("", bit, bit);
            holder.imageLoaded = true;
        }
    }


    private void startStat() {
        // Called from onStart and again from onStop's worker thread, so the latest call sets the
        // start time that gets reported.
        pageStat.setStartTime(System.currentTimeMillis());
    }


    private void stopStat() {
        // Records the end time, then sends the event. onDestroy and onRefresh both call this.
        pageStat.setEndTime(System.currentTimeMillis());


        if (statReported) {
            WinStatUtils.addViewEvent(hostActivity, pageStat);
        }
    }


    protected void addStatValue(String value) {
        pageStat.setObjectDesc(value);
    }


    @Override
    public void onPause() {
        // Detaches the TreeLoader listener and releases every loader that exists, so no late
        // callback reaches this page after it pauses.
        super.onPause();
        dismissLoading();


        if (resourceFetcher != null) {
            resourceFetcher.clearListener();
        }


        if (imageLoader != null) {
            imageLoader.release();
        }


        if (iconLoader != null) {
            iconLoader.release();
        }


        imageSizes.clear();


        if (backgroundLoader != null) {
            backgroundLoader.release();
        }


        if (popupImageLoader != null) {
            popupImageLoader.release();
        }


        if (popup != null) {
            popup.dismiss();
        }


        if (pageHandler != null) {
            // Passing null removes all pending callbacks and messages of the handler.
            pageHandler.removeCallbacksAndMessages(null);
        }


        // The background bitmap is recycled only once. The isRecycled check lets onPause run again
        // without error.
        if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()) {
            backgroundDrawable.getBitmap().recycle();
        }


        if (popup != null) {
            popup.setPreviewImage((Bitmap) null);
        }
    }


    protected void onDownloadFailed(int state) {
        Logger.timeTraceInMain();
        dismissLoading();
        // State 160 only hides the loading indicator. Every other state also runs onLoadFailed,
        // which ends in onLoadFinished.
        if (state != 160) {
            onLoadFailed();
        }
        Logger.timeTraceInMain();
    }


    protected void onLoadFailed() {
        Logger.timeTraceInMain();
        onLoadFinished();
    }


    @Override
    public void onStart() {
        super.onStart();
        startStat();
    }


    public void setImageWidth(int width) {
        imageWidth = width;
    }


    @Override
    public void onStop() {
        super.onStop();
        Logger.timeTraceInMain();
        // Loader states are handled on a worker thread: 0 starts a fetch, 1 shows the waiting
        // dialog, and 2 with a loaded node checks whether the children still belong to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                startStat();
                int state = getFetchState();


                if (state == 0) {
                    startFetch();
                } else if (state == 1) {
                    Logger.timeTraceInMain();
                    showWaitingDialog();
                    Logger.timeTraceInMain();
                } else if (state == 2 && pageItem != null) {
                    boolean refresh = false;
                    ArrayList<String> childCodes = pageItem.copyChildCodes();


                    if (childCodes != null && childCodes.size() > 0) {
                        for (String childCode : childCodes) {
                            try {
                                TreeItem item = TreeItem.getOrLoad(childCode);


                                // A child is current when its parent code equals the page's tree
                                // code or ends with the stored city code. For page "T1", a child
                                // of "T1" passes, while a child of "T9" triggers a refetch.
                                if (item.getParentCode().equals(pageItem.getTreeCode()) || 
                                    item.getParentCode().endsWith(PreferenceStore.getCityCode())) {
                                    continue;
                                }


                                refresh = true;
                                break;
                            } catch (ContentDao.DaoException e) {
                                Logger.timeTraceError(e);
                                continue;
                            } catch (JSONException e) {
                                Logger.timeTraceError(e);
                                continue;
                            }
                        }
                    }


                    if (refresh) {
                        startFetch();
                    } else {
                        Logger.timeTraceInMain();
                        // When nothing is stale, the subclass is told on the UI thread that the
                        // data is ready.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.timeTraceInMain();
                                onLoadFinished();
                            }
                        });
                    }
                }
            }
        }).start();


        // Runs on the calling thread as soon as the worker has started, and passes null when no
        // node has loaded yet.
        updateTitleBar(pageItem == null ? null : pageItem.getTitle());
    }


    public void setImageHeight(int height) {
        imageHeight = height;
    }


    /**
     * Load image using imageWidth, imageHeight setting.
     */
    public String loadPageImage(final int index) {
        // Returns the URL for the indexed image at the current size right away, while the load
        // itself runs on a worker thread and reports through onBitmapLoaded.
        final com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(imageWidth, imageHeight);
        String url = imageLoader.getResourceUrlAt(pageItem, resourceType, size, loadingListener, index);


        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                imageLoader.loadResourceImageAt(pageItem, resourceType, size, loadingListener, index);
            }
        }).start();


        return url;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the page view statistic, which onCreate always enabled through
        // startStatPageWithExtra.
        stopStat();
        // The pause step of a hosted page (added again by updateTitleBar when it resumes), and a
        // tab's last step.
        MsgCenter.removeListener(MsgType.MSG_BOX_NOTIFY, messageListener);
    }


    public void startFetch() {
        // The dialog is shown before loading. Online mode calls refresh and offline mode calls
        // startLoad, and either way the result arrives at onResourceLoaded.
        showWaitingDialog();


        if (!offlineMode) {
            resourceFetcher.refresh();
        } else {
            resourceFetcher.startLoad();
        }
    }


    @Override
    public void onRefresh() {
        super.onRefresh();
        stopStat();
    }


    public ImageLoader getImageLoader() {
        return imageLoader;
    }


    protected void setOfflineMode(boolean mode) {
        offlineMode = mode;
    }


    protected abstract void onViewReady();


    /**
     * onStop reads 0, 1 and 2 from this value to decide between fetching, waiting and finishing.
     */
    public int getFetchState() {
        return resourceFetcher.getLoadState();
    }


    public int getScreenWidth() {
        return screenWidth;
    }


    public int getImageWidth() {
        return imageWidth;
    }


    public ResourceType getResourceType() {
        return resourceType;
    }


    protected DisplayImageOptions getLoadingListener() {
        return loadingListener;
    }


    protected void reloadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(imageWidth, imageHeight);
                // Reloads every resource image of pageItem with the current resourceType, width
                // and height.
                imageLoader.loadResourceImages(pageItem, resourceType, size, loadingListener);
            }
        }).start();
    }


    protected void loadAllImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Loads the node's action images with no sizes and no display options.
                imageLoader.loadActionImages(pageItem, (android.util.SparseArray<com.nostra13.universalimageloader.core.assist.ImageSize>) null, (DisplayImageOptions) null);
            }
        }).start();
    }


    protected void showWaitingDialog() {
        hostActivity.showWaitingDialog();
    }


    protected void dismissLoading() {
        Logger.timeTraceInMain();
        hostActivity.dismissLoading();
        Logger.timeTraceInMain();
    }


    /**
     * Static, so it holds no implicit reference to the page. Messages that arrive after the page
     * has been collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ResourcePageBase> owner;


        public WeakHandler(ResourcePageBase owner) {
            this.owner = new WeakReference<ResourcePageBase>(owner);
        }


        @Override
        public void handleMessage(Message msg) {
            ResourcePageBase base = owner.get();


            if (base != null) {
                base.onHandleMessage(msg);
            }
        }
    }
}
