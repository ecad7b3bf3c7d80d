/*
 * Collects OS version, manufacturer, model, screen size, device id and network type into a JSON
 * string for a jsbridge call; Cordova calls are not handled. All values are read synchronously and
 * returned through a single onResult call.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getDeviceInfo extends BaseWebAction {
	private static final String TAG = getDeviceInfo.class.getSimpleName();

	private void getDeviceInfo(JsBridgeCallback callbackContext) throws JSONException {
		final TelephonyManager tm = (TelephonyManager) this.mActivity.getSystemService(Context.TELEPHONY_SERVICE);

		final Display display = this.mActivity.getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		final String version = Build.VERSION.RELEASE;
		final String manufacturer = Build.MANUFACTURER;
		final String mobileinfo = Build.MODEL;
		// Size is width*height from the Display getters, e.g. a 1080 by 1920 display gives
		// "1080*1920".
		final String canvas = String.valueOf(display.getWidth()) + "*" + String.valueOf(display.getHeight());
		// The id is taken from TelephonyManager unchecked; if it is null, JSONObject.put leaves
		// the deviceId key out of the reply.
		final String deviceid = tm.getDeviceId();
		final String networkTypeName = NetworkUtils.getNetworkTypeName(mActivity);

		JSONObject obj = new JSONObject();
		obj.put("version", version);
		obj.put("device", manufacturer);
		obj.put("mobileinfo", mobileinfo);
		obj.put("canvas", canvas);
		obj.put("deviceId", deviceid);
		obj.put("networkType", networkTypeName);

		callbackContext.onResult(obj.toString());
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) {
		return false;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) throws JSONException {
		getDeviceInfo(callbackContext);
		return true;
	}
}
