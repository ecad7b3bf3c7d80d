/*
 * Resolves four JavaScript bridge web activity classes by name at runtime: a bridge web view, a
 * content view, an article details view and a PDF view. Each getter repeats the lookup on every
 * call. When the class is absent it logs the message and returns null, so callers must check
 * before starting the activity.
 */
package net.zenvotro.component.libadapter.winjsbridge;

import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinJSBridgeHelper extends BaseHelper {

    private static final String TAG = WinJSBridgeHelper.class.getSimpleName();

    public static Class<?> getBridgeContentActivity() {
        Class<?> clazz = null;
        try {
            // Same class name that WinCordovaHelper.getWebActionCommonActivity resolves.
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getBridgeWebViewContentActivity() {
        Class<?> clazz = null;
        try {
            // Same class name that WinCordovaHelper.getWebContentActivity resolves.
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.BridgeWebViewContentActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getWebJsBridgeArticleDetailsActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.WebJsBridgeArticleDetailsActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getWebPdfActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.winjsbridge.WebViewPdfActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }
}
