/*
 * Builds the join request for protocol type 456, sending user, activity, store and dealer ids as a
 * flat JSON body. On a zero response error it reads an optional join alert message from the
 * response content. The parsed message and the whole response are kept in fields and read back
 * through the getters once onResult has run.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

public class ActivityJoin extends BaseRequest {
    private String joinAlertMessage;
    private String activityId;
    private String userId;
    private String storeCode;
    private String dealerId;

    private ResponseParser response;

    public ActivityJoin(Context context, String dealerId, String userId, String activityId, String storeCode) {
        super(context);
        this.dealerId = dealerId;
        this.userId = userId;
        this.activityId = activityId;
        this.storeCode = storeCode;

        this.protocolType = 456;
    }

    @Override
    public void onResult(int errorCode, ResponseParser response, String msg) {
        // The response is stored before the error check, so getResponse returns it even when the
        // error is non-zero.
        this.response = response;
        if (response.error == 0) {
            try {
                JSONObject n = new JSONObject(response.content);
                // optString with a null fallback leaves joinAlertMessage null when the key is
                // absent, rather than setting an empty string.
                joinAlertMessage = n.optString("joinalertmessage", null);

            } catch (JSONException e) {
                // Malformed content is only logged, and joinAlertMessage keeps its earlier value,
                // which is null on a fresh instance.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }

    @Override
    public String buildBody() {
        JSONObject node = new JSONObject();
        try {
            node.put("userid", this.userId);
            node.put("activitiesid", this.activityId);
            node.put("storecode", this.storeCode);
            node.put("dealerid", this.dealerId);
        } catch (Exception ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return node.toString();
    }

    public String getJoinAlertMessage() {
        return this.joinAlertMessage;
    }

    public ResponseParser getResponse() {
        return this.response;
    }
}
