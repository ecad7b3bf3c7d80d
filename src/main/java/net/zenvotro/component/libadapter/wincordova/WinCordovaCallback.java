/*
 * Receives the stages of a long-running web task: start, progress percentages, text messages, a
 * JSON array or object result, and finish.
 */
package net.zenvotro.component.libadapter.wincordova;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WinCordovaCallback {

    void onStart();

    void onProgress(int percent);

    void onMessage(String msg);

    void onArrayResult(JSONArray jsonArray);

    void onObjectResult(JSONObject jsonObject);

    void onFinish();
}
