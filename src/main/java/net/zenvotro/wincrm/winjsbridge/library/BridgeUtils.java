package net.zenvotro.wincrm.winjsbridge.library;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.zenvotro.winbase.log.Logger;

/**
 * Helpers for the bridge URLs: "yy://return/&lt;callbackId&gt;/&lt;data&gt;" answers from the page, the
 * "javascript:WebViewJavascriptBridge.&lt;function&gt;(...);" calls into it, and the bridge script
 * loaded from the assets.
 */
public class BridgeUtils {

    private static final String TAG = "BridgeUtils";

    static final String RETURN_PREFIX = "yy://return/";

    static final String FETCH_QUEUE_PREFIX = RETURN_PREFIX + "_fetchQueue/";

    static final String JS_CALL_PREFIX = "javascript:WebViewJavascriptBridge.";

    /**
     * The data part of a return url; null when the url carries none.
     */
    public static String getDataFromReturnUrl(String url) {
        if (url.startsWith(FETCH_QUEUE_PREFIX)) {
            return url.substring(FETCH_QUEUE_PREFIX.length());
        }
        String afterPrefix = url.replace(RETURN_PREFIX, "");
        int index = afterPrefix.indexOf('/');
        return index >= 0 ? afterPrefix.substring(index + 1) : null;
    }

    /**
     * The callback id of a return url, e.g. "_fetchQueue" for "yy://return/_fetchQueue/[...]".
     */
    public static String getCallbackIdFromReturnUrl(String url) {
        String afterPrefix = url.replace(RETURN_PREFIX, "");
        int index = afterPrefix.indexOf('/');
        return index >= 0 ? afterPrefix.substring(0, index) : afterPrefix;
    }

    /**
     * The function name of a bridge call, e.g. "_fetchQueue" for
     * "javascript:WebViewJavascriptBridge._fetchQueue();".
     */
    public static String parseFunctionName(String jsUrl) {
        return jsUrl.replace(JS_CALL_PREFIX, "").replaceAll("\\(.*\\);", "");
    }

    /**
     * Runs the script of the given asset file in the page; a missing file is logged and skipped.
     */
    public static void loadLocalJs(WebView view, String path) {
        InputStream in = null;
        try {
            in = view.getContext().getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            view.loadUrl("javascript:" + out.toString("UTF-8"));
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    }
}
