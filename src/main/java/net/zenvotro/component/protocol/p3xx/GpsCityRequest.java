/*
 * Sends an ip, a city id and a latitude/longitude pair under protocol 319 and ignores the reply;
 * the body nests the coordinates in a "gps" object.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsCityRequest extends BaseRequest {
    private String ip;
    private String cityId;
    private String latitude;
    private String longitude;

    public GpsCityRequest(Context context, String ip, String cityId, String latitude, String longitude) {
        super(context);
        this.protocolType = 319;
        this.ip = ip;
        this.cityId = cityId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        // Built separately and attached under "gps", giving a body shaped like
        // {"ip":..,"gps":{"latitude":..,"longitude":..},"cityId":..}.
        JSONObject gpsObj = new JSONObject();
        try {
            postObj.put("ip", ip);
            gpsObj.put("latitude", latitude);
            gpsObj.put("longitude", longitude);
            // gps is attached even when both coordinates are null, which sends "gps":{}.
            postObj.put("gps", gpsObj);
            postObj.put("cityId", cityId);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }
}
