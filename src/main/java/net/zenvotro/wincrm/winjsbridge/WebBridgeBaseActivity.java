/*
 * Keeps one bridge action per tag for this activity's web page and routes calls to it. callAction
 * looks the tag up, creates the action through WinWebActionHelper on first use, caches it and runs
 * it. handleActivityResult offers activity results to the cached actions, and onDestroy empties
 * the cache.
 */
package net.zenvotro.wincrm.winjsbridge;

import android.content.Intent;

import java.util.HashMap;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.libadapter.winwebaction.WinWebActionHelper;

public class WebBridgeBaseActivity extends ResourceDownloaderBaseActivity {

    private static final String TAG = WebBridgeBaseActivity.class.getSimpleName();

    /**
     * Cache keyed by tag, so repeated calls with the same tag reuse one action and any state it
     * holds.
     */
    private HashMap<String, BaseWebAction> webActions = new HashMap<>();

    @Override
    protected void onContentReady() {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onDestroy() {
        webActions.clear();
        super.onDestroy();
    }

    /**
     * Returns true as soon as one action reports that it consumed the result. HashMap iteration
     * order decides which action is asked first.
     */
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseWebAction act: webActions.values())
            if (act.onActivityResult(requestCode, resultCode, data))
                return true;
        return false;
    }

    protected boolean callAction(String tag, String msg, JsBridgeCallback callback) {
        BaseWebAction baseBridge = webActions.get(tag);
        if (baseBridge == null) {
            // A null from the helper is not cached, so a later call with the same tag tries to
            // create the action again.
            baseBridge = WinWebActionHelper.newInstanceWebAction(WebBridgeBaseActivity.this, tag);
            if (baseBridge != null) {
                webActions.put(tag, baseBridge);
            }
        }

        if (baseBridge != null) {
            return baseBridge.execute(WebBridgeBaseActivity.this, tag, msg, callback);
        } else {
            return false;
        }
    }
}
