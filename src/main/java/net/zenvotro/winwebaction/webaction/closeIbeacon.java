/*
 * Stops beacon services for the current activity. The Cordova and JS-bridge paths do the same
 * thing, ignore their arguments and return true without calling back.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.winbeacon.WinBeaconHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;

/**
 * 关闭IBeacon操作
 */
public class closeIbeacon extends BaseWebAction {

	private static final String TAG = closeIbeacon.class.getSimpleName();

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		WinBeaconHelper.stopServices(mActivity);
		return true;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) {
		WinBeaconHelper.stopServices(mActivity);
		return true;
	}
}
