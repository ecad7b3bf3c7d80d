/*
 * Asks the server for an app key and secret under protocolType 129. buildBody sends only the
 * current time, and onResult reads the reply. When the parser reports error 0, onResult parses the
 * content as JSON and copies the "appkey" and "appsecret" strings into private fields.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyRequest extends BaseRequest {


    /**
     * Set only by onResult, and only when the reply has an "appkey" member; stays null otherwise.
     */
    private String appKey;
    private String appSecret;

    /**
     * app认证
     */
    public AppKeyRequest(Context context) {
        super(context);
        protocolType = 129;
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {

        // Any nonzero error leaves both fields exactly as they were.
        if (parser.error == 0) {
            try {
                JSONObject obj = new JSONObject(parser.content);

                if (obj.has("appkey")) {
                    this.appKey = obj.getString("appkey");
                }

                if (obj.has("appsecret")) {
                    this.appSecret = obj.getString("appsecret");
                }

            } catch (JSONException e) {
                // Content that is not a JSON object ends up here, and both fields keep their
                // earlier values.
                Logger.timeTraceArgs(e.getMessage());
            }
        }

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // The timestamp goes out as a decimal string of milliseconds since the epoch, such as
            // "1700000000000", not as a JSON number.
            jo.put("time", String.valueOf(System.currentTimeMillis()));

        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
    }
}
