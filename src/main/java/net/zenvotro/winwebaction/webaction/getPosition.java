/*
 * Returns the current location from the location helper as a JSON object for Cordova: longitude,
 * latitude and, when the location carries extras, the city name. jsbridge calls are not handled.
 */
package net.zenvotro.winwebaction.webaction;

import android.location.Location;
import android.os.Bundle;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getPosition extends BaseWebAction {
	private static final String TAG = getPosition.class.getSimpleName();

	private void getPosition(JSONArray jasonarray, WinCordovaCallback callbackContext) throws JSONException {
		Location location = BaiduMapHelper.getLocation(mActivity);
		JSONObject obj = new JSONObject();
		// No location yields an empty object, so every key may be absent in the reply.
		if (location != null) {
			obj.put("longitude", location.getLongitude());
			obj.put("latitude", location.getLatitude());
			Bundle bd = location.getExtras();
			if (bd != null) {
				String city = bd.getString("bd_city");
				// A missing "bd_city" extra becomes an empty string, while a location with no
				// extras at all leaves the city key out.
				obj.put("city", city == null ? "" : city);
			}
		}
		callbackContext.onObjectResult(obj);
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) throws JSONException {
		getPosition(args, callbackContext);
		return true;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) {
		return false;
	}
}
