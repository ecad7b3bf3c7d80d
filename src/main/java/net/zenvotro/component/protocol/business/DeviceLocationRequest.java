/*
 * Reports a device location under protocol 159, sending the device's imei and the location string
 * under the keys imei and poi.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class DeviceLocationRequest extends BaseRequest {
    private String imei;
	private String location;

    public DeviceLocationRequest(Context context,String imei,String location) {
		 super(context);
		 this.imei = imei;
		 this.location=location;
		 this.protocolType= 159;
	}

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {
    }
    
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		try {
			body.put("imei",imei);
			// The location is passed through unchanged under the key poi. A null imei or location
			// drops that key from the body.
			body.put("poi",location);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[] { e.getMessage() });
		}
		return body.toString();
	}
}
