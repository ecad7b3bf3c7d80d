/*
 * Builds the same body shape as the GPS city request, with ip, nested gps coordinates and cityId,
 * but under protocol 397; the reply is not stored.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCityRequest extends BaseRequest {
    private String ip;
    private String cityId;
    private String latitude;
    private String longitude;

    public LocationCityRequest(Context context, String ip, String cityId, String latitude, String longitude) {
        super(context);
        // Among the shown requests, protocol 397 is what distinguishes this request from the 319
        // one, whose fields and body are the same.
        this.protocolType = 397;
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
        JSONObject gpsObj = new JSONObject();
        try {
            postObj.put("ip", ip);
            gpsObj.put("latitude", latitude);
            gpsObj.put("longitude", longitude);
            postObj.put("gps", gpsObj);
            // Coordinates stay strings; no numeric conversion or range check happens, so "abc" is
            // sent as is.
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
