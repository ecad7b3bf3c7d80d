/*
 * Sends device details for a user. The device id from the inherited getDeviceId and the group from
 * AppContext are read once in the constructor, then written with the user id into a JSON body
 * under grp, imei and userId.
 */
package net.zenvotro.component.protocol.common;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class DeviceInfoRequest extends BaseRequest {

    private String imei;
    private String grp;
    private String userId;

    public DeviceInfoRequest(Context context, String userId) {
        super(context);
        this.protocolType = 205;
        // Because these are captured at construction, a request built early sends the values that
        // were current then, even if it is sent later.
        this.imei = getDeviceId();
        this.grp = AppContext.getGroup();
        this.userId = userId;
    }

    @Override
    public void onResult(int protocolType, ResponseParser response, String content) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("grp", grp);
            body.put("imei", imei);
            body.put("userId", userId);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return body.toString();
    }
}
