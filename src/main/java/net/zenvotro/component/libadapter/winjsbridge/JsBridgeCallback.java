/*
 * Receives a single string result from a JavaScript bridge call.
 */
package net.zenvotro.component.libadapter.winjsbridge;

public interface JsBridgeCallback {

    void onResult(String result);
}
