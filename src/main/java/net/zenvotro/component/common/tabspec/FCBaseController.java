/*
 * A tab controller that fills its tab with a configured page and, when needed, first loads a
 * resource tree in the background and then hands it to a navigation engine. onCreate reads the
 * codes from extras. With ignore "1" it wraps the content in a LocalActivityPage and starts the
 * tree load. Otherwise it looks up a configured view and falls back to initContent, which also
 * wraps the content and loads the tree. TreeLoader reports to onLoaded, which posts to
 * ControllerHandler; the handler hides the loading dialog and then runs initNavigator or shows an
 * error. Once a navigator exists, lifecycle calls also go to the LocalActivityManager, so onCreate
 * must run before any other method that touches content.
 */
package net.zenvotro.component.common.tabspec;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ui.BasePage;
import net.zenvotro.component.R;
import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.LocalActivityPage;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviViewListener;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.component.xmlparser.MainConfigParser;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;

public abstract class FCBaseController extends BaseTabController implements
        TreeLoader.Listener {

    private TreeLoader resourceLoader;
    /**
     * Stays null until a tree load succeeds and initNavigator gets past the child lookup; a
     * non-null value is what makes onPause, onStart, onStop, onDestroy, onRefresh and
     * onActivityResult also reach the activity manager.
     */
    private NaviEngine navigator;
    protected LifecycleCallback content;

    /**
     * The handler that receives the resource load results.
     */
    protected ControllerHandler handler;

    protected String fcCode;
    protected String fvCode;

    protected String treeCode;
    protected boolean cacheEnabled = true;
    protected LocalActivityManager activityManager = null;
    protected ProgressDialog2 loadingDialog;
    protected Activity hostActivity;
    protected TreeItem resource;

    /**
     * When "1", the content is loaded from the first child of the resource.
     */
    private String ignoreFlag = "0";

    /**
     * Do action after resource loaded.
     * @see NaviEngine
     */
    protected void initNavigator() {
        // Start from the loaded resource; with ignore "1" the first child replaces it.
        TreeItem nextItem = resource;
        // Use the first child of the loaded resource.
        if(ignoreFlag!=null&&ignoreFlag.equals("1")){
            try {
                // On a DAO or JSON failure it logs and returns, so navigator stays null and the
                // lifecycle methods keep skipping the activity manager.
                nextItem = TreeItem.getOrLoad(resource.getChildCode(0));
            } catch (DaoException e) {
                Logger.timeTraceError(e);
                return;
            } catch (JSONException e) {
                Logger.timeTraceError(e);
                return;
            }

        }
        // The resource is passed as parent only when nextItem is its direct child, which is the
        // usual case on the ignore path; for an ignore "0" load nextItem is the resource itself,
        // so this holds only if its parent code equals its own tree code, and otherwise the parent
        // is null.
        if(nextItem.getParentCode().equals(resource.getTreeCode()))

        {
            navigator = new NaviEngine(resource, nextItem, hostActivity); }else

        {
            navigator = new NaviEngine(null, nextItem, hostActivity);
        }
        // The navigator is given the same LocalActivityManager that onCreate or initContent
        // created, and DecorViewListener puts the views it supplies into the body layout.
        navigator.setDecorViewListener(new DecorViewListener(), activityManager);
        Bundle bundle = new Bundle();
        // Same "dectorView" flag that TabManager passes with its login jump.
        bundle.putBoolean("dectorView", true);
        navigator.doAction(bundle);
        // Resumes the local activities after doAction has started the target.
        activityManager.dispatchResume();

    }

    /**
     * Show loading dialog.
     */
    protected void showLoading() {

        // The inner check repeats the outer one, so a new dialog is built whenever none exists or
        // the old one is not showing; a call while it is showing does nothing.
        if (loadingDialog== null || !loadingDialog.isShowing()) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new ProgressDialog2(hostActivity, 0,
                        R.string.start_activity_waiting);
            }
            loadingDialog.show();
        }

    }

    /**
     * Hide loading dialog.
     */
    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Load the tree resource.
     * @param force start a normal load even when caching is disabled
     */
    private void loadResource(boolean force) {

        // The dialog stays up until ControllerHandler hides it on either result.
        showLoading();
        resourceLoader = new TreeLoader(hostActivity, treeCode);
        resourceLoader.setListener(this);

        // refresh runs only when extras had cache "1" and the call is not forced, which happens
        // only on the ignore path; initContent forces, so it always uses startLoad.
        if (!cacheEnabled && !force) {
            resourceLoader.refresh();
        } else {
            resourceLoader.startLoad();
        }
    }

    /**
     * To produce LifecycleCallback.
     * @param extras the controller extras
     * @return Whether produce succeed.
     */
    private boolean initContent(Bundle extras) {
        // The view found here only decides whether loading goes on; the content is always a new
        // LocalActivityPage.
        LifecycleCallback view = ViewConfigParser.getInstance()
                .findView(fcCode, fvCode);
        String viewName = ViewConfigParser.getInstance().lookupString(fcCode);
        boolean viewLoaded = false;
        if (view != null) {
            viewLoaded = true;
        } else if (!TextUtils.isEmpty(viewName)) {
            viewLoaded = true;
        } else if (!TextUtils.isEmpty(viewName)
                || WinFcConstant.isPropertiesValue(fcCode)) {
            viewLoaded = false;
        } else {
            Logger.timeTraceInMain(FCNotFoundActivity.TAG, fcCode, viewName);
            NaviEngine.doJumpForward(hostActivity,
                    new Intent(hostActivity, FCNotFoundActivity.class));
            // Returns false, so onCreate still throws after jumping to the not-found page.
            return viewLoaded;
        }

        if (viewLoaded) {
            // Create the local activity to wrap content, this is for loading
            // resource.
            content = new LocalActivityPage();

            content.onCreate(hostActivity, extras);
            handler = new ControllerHandler(this);
            activityManager = new LocalActivityManager(hostActivity, true);
            Bundle bundle = new Bundle();
            // The extras are kept under fcCode followed by fvCode, for example "ab" and "cd" give
            // key "abcd", and a null fvCode gives "abnull".
            bundle.putBundle(fcCode + fvCode, extras);
            activityManager.dispatchCreate(bundle);
            ((LocalActivityPage) content)
                    .setLocalActivityManager(activityManager);
            loadResource(true);

        }

        return viewLoaded;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The content always gets the result; the current local activity gets it only after a
        // navigator exists, and it must be a ResourceDownloaderBaseActivity.
        content.onActivityResult(requestCode, resultCode, intent);
        if (navigator != null) {
            ((ResourceDownloaderBaseActivity) activityManager.getCurrentActivity()).deliverActivityResult(requestCode,
                    resultCode, intent);
        }
    }

    @Override
    public void onLoaded(int errorCode, TreeItem treeItem) {

        Message obtainMessage;

        // Error code 0 becomes message 0 carrying the tree item, and any other code becomes
        // message 1. Posting through the handler runs handleMessage on the thread whose looper the
        // handler was bound to, which is the one that called onCreate.
        if (errorCode == 0) {
            // loaded
            obtainMessage = handler.obtainMessage(0);
            obtainMessage.obj = treeItem;
        } else {
            // load failed
            obtainMessage = handler.obtainMessage(1);
        }
        handler.sendMessage(obtainMessage);
    }

    @Override
    public void onCreate(Activity activity, Bundle extras) {

        super.onCreate(activity, extras);
        this.hostActivity = activity;

        fcCode = extras.getString("fccode");
        fvCode = extras.getString("fvcode");
        treeCode = extras.getString("treecode");
        // Caching stays on unless extras have cache exactly "1".
        cacheEnabled = !"1".equals(extras.getString("cache"));
        // May be null when extras have no "ignore" key, and both checks on it allow for that.
        ignoreFlag = extras.getString("ignore");
        if (ignoreFlag != null && ignoreFlag.equals("1")) {
            content = new LocalActivityPage();
            content.onCreate(hostActivity, extras);
            handler = new ControllerHandler(this);
            activityManager = new LocalActivityManager(hostActivity, true);
            // Unlike initContent, the raw extras are dispatched without the fcCode plus fvCode
            // key.
            activityManager.dispatchCreate(extras);
            loadResource(false);
        } else {

            if (fvCode != null) {
                if (fvCode.equals("")) {
                }
            }
            // A configured view is tried first; only when none exists does initContent build a
            // wrapped page and load the tree.
            content = MainConfigParser.getInstance()
                    .findViewByKeys(fcCode, fvCode);
            Logger.timeTraceInMain(fcCode, fvCode);
            if (content == null) {
                if (!initContent(extras)) {
                    // Thrown whenever initContent returns false, including after it has opened the
                    // not-found page.
                    throw new IllegalArgumentException(
                            "In the configuration.xml can not find FV '"
                                    + fvCode + "', --fc=" + fcCode);
                }
            } else {
                content.onCreate(hostActivity, extras);
            }
        }

    }

    public void handleBundle(Bundle bundle) {
        if (content instanceof WinCordovaHelper.ActivityEventListener) {
            ((WinCordovaHelper.ActivityEventListener) content).onCreate(bundle);
        }
    }

    protected void showError(String message, boolean exit) {
        // With exit true the only button jumps back; without it the dialog only shows the message,
        // which is how a failed load reports.
        if (exit) {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = message;
            options.buttonCallback = new Runnable() {
                @Override
                public void run() {
                    NaviEngine.doJumpBack(hostActivity);
                }
            };
            DialogFactory.createOneButtonDialog(hostActivity, options);
        } else {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = message;
            DialogFactory.createOneButtonDialog(hostActivity, options);
        }
    }

    @Override
    public boolean needsLogin() {
        // Once a navigator exists the content is not asked and the answer comes from
        // BaseTabController, which returns false.
        if (navigator != null) {
            return super.needsLogin();
        }
        return content.needsLogin() || super.needsLogin();
    }

    public boolean dispatchKey(Activity activity, int keyCode, KeyEvent event) {

        boolean handled = false;
        // A Cordova event listener gets every key; otherwise only back is handled, by the
        // activity, and other keys return false.
        if (content instanceof WinCordovaHelper.ActivityEventListener) {
            handled = ((WinCordovaHelper.ActivityEventListener) content).onKeyDown(keyCode,
                    event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.onBackPressed();
            handled = true;
        }
        return handled;
    }

    /**
     * The page shown in this tab gets the back key first.
     */
    @Override
    public boolean handleBackPressed() {
        return content instanceof BasePage && ((BasePage) content).onBackPressed();
    }

    public void updateBundle(Bundle extras) {

        if (content instanceof WinCordovaHelper.ActivityEventListener) {
            ((WinCordovaHelper.ActivityEventListener) content).onSaveState(extras);
        }
    }

    @Override
    public View getContentView() {
        // Requires content to be set by onCreate.
        return content.getContentView();
    }

    @Override
    public void onPause() {
        super.onPause();
        content.onPause();
        // With a navigator, pausing the controller pauses the local activities; onStart and
        // onStop resume them, and onDestroy and onRefresh pause them.
        if (navigator != null) {
            activityManager.dispatchPause(hostActivity.isFinishing());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        content.onStart();
        if (navigator != null) {
            activityManager.dispatchResume();
        }
    }

    /**
     * BaseTabController.show calls this on the first show after onCreate and onStart on later
     * shows, so either way the local activities are resumed.
     */
    @Override
    public void onStop() {
        super.onStop();
        content.onStop();
        if (navigator != null) {
            activityManager.dispatchResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        content.onDestroy();
        if (navigator != null) {
            activityManager.dispatchPause(hostActivity.isFinishing());
        }

    }

    /**
     * BaseTabController.hide calls this, so hiding the tab pauses the local activities.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        content.onRefresh();
        if (navigator != null) {
            activityManager.dispatchPause(hostActivity.isFinishing());
        }
    }

    /**
     * Adds the decor view supplied by NaviEngine{@link NaviEngine} into the body layout.
     * @see NaviEngine
     */
    private class DecorViewListener implements NaviViewListener {
        @Override
        public void onClick(View view) {
            Logger.timeTraceArgs("TAG", "homeController view="+view);
            LinearLayout fcLayout = (LinearLayout) getContentView()
                    .findViewById(R.id.body_layout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            fcLayout.addView(view, params);
        }
    }

    /**
     * A handler to handle msg.
     *
     */
    private static class ControllerHandler extends Handler {

        /**
         * Held weakly so a pending load result does not keep the controller alive; a collected
         * owner makes handleMessage drop the message.
         */
        private final WeakReference<FCBaseController> owner;

        public ControllerHandler(FCBaseController owner) {
            this.owner = new WeakReference<FCBaseController>(owner);

        }

        @Override
        public void handleMessage(Message msg) {

            FCBaseController controller = owner.get();
            if (controller == null) {
                return;
            }
            // Hidden for both outcomes before acting on the result.
            controller.hideLoading();
            switch (msg.what) {
                case 0:
                    // The resource must be set before initNavigator, which reads it.
                    controller.resource = (TreeItem) msg.obj;
                    controller.initNavigator();
                    break;
                case 1:
                    controller.showError(controller.hostActivity.getString(R.string.res_download_err_message), false);
                    break;
                default:
                    break;
            }
        }

    }

}
