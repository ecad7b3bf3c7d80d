/*
 * Resolves web view activity classes and a web tab controller by class name at runtime. Each
 * lookup logs the message and yields null when the class is absent. startWebContentActivity uses
 * one of these lookups to open a remote content page through the navigation engine. The public
 * string constants are keys offered to callers, and none is read in this file.
 */
package net.zenvotro.component.libadapter.wincordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import net.zenvotro.component.common.tabspec.TabController;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinCordovaHelper extends BaseHelper {

    private static final String TAG = WinCordovaHelper.class.getSimpleName();

    public static final String NAME = "name";
    public static final String NUMBER = "num";
    public static final String TYPE = "type";
    public static final String SPEAK_TIP = "speak_tip";
    public static final String PIFZER_AGREEMENT = "pifzer_agreement";

    /**
     * Looks the class up again on every call and returns null when it is not on the classpath, so
     * callers must check before building an Intent from it.
     */
    public static Class<?> getWebActionCommonActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getWebActionArticleDetailsActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.WebJsBridgeArticleDetailsActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getWebContentActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.BridgeWebViewContentActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getWebViewLocalActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.wincordova.WebViewLocalActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    /**
     * Does nothing when the content activity class is absent. Otherwise it marks the page as
     * remote with islocal set to false, puts tileName under contenttitle and urlPath under
     * contentdir, and hands the Intent to NaviEngine.doJumpForward instead of starting it
     * directly.
     */
    public static void startWebContentActivity(Activity activity, String urlPath, String tileName) {
        Class<?> WebContentActivity = getWebContentActivity();
        if (WebContentActivity != null) {
            Intent openAdv = new Intent(activity, WebContentActivity);
            Bundle data = new Bundle();
            data.putBoolean("islocal", false);
            data.putString("contenttitle", tileName);
            data.putString("contentdir", urlPath);
            openAdv.putExtras(data);
            NaviEngine.doJumpForward(activity, openAdv);
        }
    }

    /**
     * Hooks for an activity's create, key-down and state-saving events. onKeyDown hands back a
     * boolean for the key event it receives.
     */
    public interface ActivityEventListener {
        void onCreate(Bundle saveState);

        boolean onKeyDown(int keyCode, KeyEvent event);

        void onSaveState(Bundle saveState);
    }

    /**
     * Builds the page controller with its no-argument constructor. It returns null when the class
     * is missing, which is logged, or when it cannot be instantiated or accessed, which prints a
     * stack trace.
     */
    public static TabController newInstanceFCWebViewController() {
        TabController mTabController = null;
        try {
            // a web tab: the page controller runs the tab node's web action in place (FCBaseController)
            Class<?> clazz = Class.forName("net.zenvotro.component.common.tabspec.FCPageController");
            if (clazz != null) {
                // The cast throws an uncaught ClassCastException if the loaded class does not
                // implement TabController.
                mTabController = (TabController) clazz.newInstance();
            }
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return mTabController;
    }
}
