/*
 * Reports a device's imei, building information and poi under protocol 307 as a flat JSON body and
 * keeps nothing from the reply.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 发送设备地址信息
 */
public class DeviceLocationRequest extends BaseRequest {
    private String imei;
    private String buildingInfo;
    private String poi;

    public DeviceLocationRequest(Context context, String imei, String buildingInfo, String poi) {
        super(context);
        this.protocolType = 307;
        this.imei = imei;
        this.buildingInfo = buildingInfo;
        this.poi = poi;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        try {
            // Keys are lowercase, and a null value leaves its key out, so ("123", null, "p") sends
            // {"imei":"123","poi":"p"}.
            postObj.put("imei", imei);
            postObj.put("buildinginfo", buildingInfo);
            postObj.put("poi", poi);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }
}
