/*
 * Receives a page request by name and data, and answers through the callback.
 */
package net.zenvotro.wincrm.winjsbridge.library;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;

public interface JsHandler {
    void handle(String handlerName, String data, JsBridgeCallback callback);
}
