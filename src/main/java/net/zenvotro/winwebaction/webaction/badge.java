/*
 * Answers a JS-bridge request for a badge count with the count as a decimal string. The type at
 * index 0 chooses the source: "0" is the unread-message count for the id at index 1, "1" is the
 * cart count and "2" is the pending download count. Any other type returns "0". The Cordova path
 * is unsupported and returns false.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.common.ShoppingCartCache;
import net.zenvotro.component.libadapter.hxhelper.ZenvotroHXReflectHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.download.DownloadStatusManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class badge extends BaseWebAction {

	private static final String TAG = badge.class.getSimpleName();

	public badge() { }

	private void getBadgeCount(String infors, final JsBridgeCallback jsCallback) throws JSONException {
		JSONObject json = new JSONObject(infors);
		JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
		String badgeType = jsonArray.getString(0);
		String badgeValue = null;
		String hxBadge = null;
		// Index 1 is read only for type "0", so other types need only one element.
		if (badgeType.equals("0")) {
			badgeValue = jsonArray.getString(1);
			hxBadge = badgeValue;
		}
		int count = 0;
		if (badgeType.equals("0")) {
			count = ZenvotroHXReflectHelper.getHXSdkUnreadMsgCount(hxBadge);
		} else if (badgeType.equals("1")) {
			count = ShoppingCartCache.getCartCount();
		} else if (badgeType.equals("2")) {
			count = DownloadStatusManager.getInstance(mActivity).getPendingCount();
		}
		// For example, type "1" with three items in the cart replies "3".
		jsCallback.onResult("" + count);
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		return false;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		this.getBadgeCount(args, jsCallback);
		return true;
	}
}
