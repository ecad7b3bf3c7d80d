/*
 * Opens an instant-messaging chat from an H5 page, over Cordova only. Array element 0 is the
 * customer id; elements 1 to 3 are the avatar URL, name and phone. An empty id shows a toast that
 * chat is not available. A null or empty array is ignored silently.
 */
package net.zenvotro.winwebaction.webaction;

import android.text.TextUtils;

import net.zenvotro.component.libadapter.hxhelper.ZenvotroHXReflectHelper;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;

public class toChatUser extends BaseWebAction {
    private static final String TAG = toChatUser.class.getSimpleName();

    private void toChatUser(JSONArray json){
        if (json == null || json.length() < 1) { //服务端未传数据
            return;
        }
        // optString returns an empty string for missing elements, so only the id is required;
        // absent elements 1 to 3 are passed on as "".
        final String customerId = json.optString(0);
        if (TextUtils.isEmpty(customerId)) { //服务端返回的账户id无值
            ToastHelper.showMessage(mActivity,mActivity.getString(R.string.not_open_chat_function));
        } else {
            final String talkHeadUrl = json.optString(1);
            final String customerName = json.optString(2);
            final String customerPhone = json.optString(3);
            ZenvotroHXReflectHelper.jumpChatActivity(customerId,talkHeadUrl,customerName,customerPhone, mActivity);
        }
    }

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) {
        toChatUser(arg);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) {
        return false;
    }
}
