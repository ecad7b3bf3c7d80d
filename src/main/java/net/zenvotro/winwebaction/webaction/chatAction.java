/*
 * Opens the chat screen for the contact described by the first object in getInterfaceInfo, with a
 * progress dialog shown while it works. An empty imuser shows a toast instead of opening the chat.
 * The finally block hides the progress dialog on every exit, including a thrown JSONException. The
 * Cordova path is unsupported and returns false.
 */
package net.zenvotro.winwebaction.webaction;

import android.text.TextUtils;

import net.zenvotro.component.libadapter.hxhelper.ZenvotroHXReflectHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入聊天页面
 */
public class chatAction extends BaseWebAction {

	private static final String TAG = chatAction.class.getSimpleName();

	public chatAction() {

	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		return false;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		showProgressDialog();
		try {
		JSONObject json = new JSONObject(args);
		JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
		// An empty array opens nothing and still returns true.
		if (jsonArray != null) {
			int len = jsonArray.length();
			if (len >= 1) {
				JSONObject jsonObjectChat = jsonArray.getJSONObject(0);
				// optString returns "" for a missing key, so a missing imuser is handled the same
				// as an empty one.
				String mc = jsonObjectChat.optString("imuser");
				if (TextUtils.isEmpty(mc)) {
					ToastHelper.showMessage(mActivity, mActivity.getString(R.string.not_open_chat_function));
					hideProgressDialog();
					return true;
				}
				String nickName = jsonObjectChat.optString("nickName");
				String storename = jsonObjectChat.optString("storename");
				ZenvotroHXReflectHelper.jumpChatActivity(mc, nickName, null, storename, mActivity);
				hideProgressDialog();
			}
		}
		return true;
		} finally {
			hideProgressDialog();
		}
	}
}
