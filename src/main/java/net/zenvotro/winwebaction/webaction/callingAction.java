/*
 * Opens the dialer prefilled with the number at getInterfaceInfo[0] from the JS-bridge call. DIAL
 * only fills in the number, so the user still places the call. The Cordova path is unsupported and
 * returns false.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.net.Uri;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打电话
 */
public class callingAction extends BaseWebAction {

	private static final String TAG = callingAction.class.getSimpleName();

	public callingAction() {
	};

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		return false;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		JSONObject json = new JSONObject(args);
		JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
		String numbers = jsonArray.getString(0);
		// The number is appended as is, so "12345" becomes tel:12345.
		Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + numbers));
		mActivity.startActivity(intent);
		return true;
	}

}
