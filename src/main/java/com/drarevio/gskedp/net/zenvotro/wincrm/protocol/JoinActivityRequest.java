/*
 * Builds a protocol 456 request reported as TYPE_DIRECT, with five identifiers for user, activity,
 * store code, dealer and active store set through the constructor or setParams. On a reply it
 * keeps the raw ResponseParser and, when the error is zero, reads the optional join alert message
 * from the content.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 促销活动参与接口
 *
 */
public class JoinActivityRequest extends BaseRequest {
    private String userId;              // 用户ID
    private String activityId;     // 活动ID
    private String storeCode;    // 门店Code
    private String dealerId;           // 经销商ID
    private String activeStoreId;      // 活动门店ID
    private ResponseParser response;
    private String joinAlertMessage;

    public JoinActivityRequest(Context context, String dealerId, String userId, String activityId, String storeCode, String activeStoreId) {
        super(context);
        this.dealerId = dealerId;
        this.userId = userId;
        this.activityId = activityId;
        this.storeCode = storeCode;
        this.activeStoreId = activeStoreId;
        this.protocolType = 456;
    }

    public ResponseParser getResponse() {
        return response;
    }

    public String getJoinAlertMessage() {
        return joinAlertMessage;
    }

    @Override
    public void onResult(int result, ResponseParser prInfo, String key) {
        // Stored for every reply, failed ones included, so getResponse reflects the latest reply
        // whatever its error.
        this.response = prInfo;
        if (prInfo.error == 0) {
            try {
                // The null fallback makes a missing key yield null instead of an empty string; on
                // a non-zero error or a parse failure the message from an earlier reply is kept.
                joinAlertMessage = new JSONObject(prInfo.content).optString("joinalertmessage", null);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }

    @Override
    public String buildBody() {
        JSONObject params = new JSONObject();
        try {
            // Any null identifier is left out of the body, since org.json removes a key put with
            // null.
            params.put("userid", userId);
            params.put("activitiesid", activityId);
            params.put("storecode", storeCode);
            params.put("dealerid", dealerId);
            params.put("activestoreid", activeStoreId);
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
        return params.toString();
    }

    public void setParams(String dealerId, String userId, String activityId, String storeCode, String activeStoreId) {
        // Overwrites all five fields, which lets CrmProtocolManager reuse one instance across
        // calls.
        this.dealerId = dealerId;
        this.userId = userId;
        this.activityId = activityId;
        this.storeCode = storeCode;
        this.activeStoreId = activeStoreId;
    }
}
