/*
 * Returns the app's version name to a web page through either bridge: Cordova gets it through
 * onMessage, jsbridge through onResult, and both report true.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.util.AppUtils;

import org.json.JSONArray;

public class getAppVersion extends BaseWebAction {
	private static final String TAG = getAppVersion.class.getSimpleName();

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) {
		// Arguments are ignored; the value comes from AppUtils for the hosting activity.
		callbackContext.onMessage(AppUtils.getVersionName(mActivity));
		return true;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callback) {
		callback.onResult(AppUtils.getVersionName(mActivity));
		return true;
	}
}
