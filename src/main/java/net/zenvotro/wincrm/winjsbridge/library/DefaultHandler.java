/*
 * Fallback bridge handler: answers every request with one fixed string when a callback is
 * supplied, ignoring both the name and the data.
 */
package net.zenvotro.wincrm.winjsbridge.library;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;

public class DefaultHandler implements JsHandler {
    String TAG = "DefaultHandler";

    @Override
    public void handle(String name, String data, JsBridgeCallback callback) {
        if (callback != null)
            callback.onResult( "DefaultHandler response data" );
    }

}
