/*
 * Hands the current account's BA id from WinAccountManager to the web page, through onMessage for
 * Cordova and onResult for jsbridge; both paths ignore their arguments and report true.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.account.WinAccountManager;

import org.json.JSONArray;

public class getBAid extends BaseWebAction {
	private static final String TAG = getBAid.class.getSimpleName();

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) {
		// The same lookup, with a null argument, serves both bridges, so the two entries return
		// the same value.
		callbackContext.onMessage(WinAccountManager.getInstance(mActivity).getBaid(null));
		return true;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callback) {
		callback.onResult(WinAccountManager.getInstance(mActivity).getBaid(null));
		return true;
	}
}
