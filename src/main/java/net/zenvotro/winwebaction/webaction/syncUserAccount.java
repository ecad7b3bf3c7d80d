/*
 * Refreshes the logged-in user's account data from the server for both Cordova and jsbridge calls.
 * Each entry derives a sign from the stored password, hashing it with SHA-1 or MD5 by channel
 * unless it already has the digest length, then calls requestSms with the customer id and that
 * sign. A successful response saves channel and counterQuantity into the config preferences and
 * stores the customer array through UserInfoStore. Neither entry waits for that response: jsbridge
 * answers with the cached score, Cordova with onStart.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Context;
import android.content.SharedPreferences;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class syncUserAccount extends BaseWebAction {

    private static final String TAG = syncUserAccount.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) {
        syncUserAccount(array, callback);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo,
                            JsBridgeCallback bridgeCallback) {
        syncUserAccount(bridgeCallback);
        return true;
    }

    private void syncUserAccount(JsBridgeCallback bridgeCallback) {
        UserManager um = UserManager.getInstance(mActivity);
        // A null current user gives an empty sign, and the request below is then skipped.
        String sign = um.getCurrentUser() != null ? um.getCurrentUser().getPassword() : null;
        if (sign != null) {
            sign = sign.trim();
            // Length decides whether the password is already a digest: 40 characters on SHA-1
            // channels, 32 otherwise. For example, a 6-character password on an MD5 channel is
            // hashed to 32 characters, while a 32-character one is sent unchanged.
            if (ChannelChecks.isSha1PasswordChannel()) {
                if (sign.length() != 40) {
                    sign = BaseRequest.sha1(sign);
                }
            } else {
                if (sign.length() != 32) {
                    sign = BaseRequest.md5(sign);
                }

            }
        } else {
            sign = "";
        }
        CustomerInfo customerInfo = um.getCurrentUser();
        if (customerInfo != null) {
            // The score below is read right after requestSms is called, without waiting for this
            // onResult.
            um.requestSms(customerInfo.getCustId(), sign, new UserCallback() {

                @Override
                public void onResult(ResponseParser parser, String errorMsg,
                              Object source) {
                    // Only error 0 is processed; other errors are dropped without telling the
                    // page.
                    if (parser.error == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(parser.content);
                            // getString throws if channel or counterQuantity is absent; then
                            // nothing is saved, not even the customer array, and the exception is
                            // only logged.
                            String channel = jsonObject.getString("channel");//渠道代码
                            String storeQuantity = jsonObject.getString("counterQuantity");//门店数量
                            SharedPreferences pref = mActivity.getSharedPreferences("config", Context.MODE_WORLD_READABLE);
                            SharedPreferences.Editor editor = pref.edit();//加载编辑器
                            editor.putString("channel", channel);
                            editor.putString("counterQuantity", storeQuantity);
                            // Both keys are committed together before the customer data is stored.
                            editor.commit();//提交数据
                            if (jsonObject.has("customer")) {
                                JSONArray arr = jsonObject.getJSONArray("customer");
                                UserInfoStore.storeUserInfo(mActivity,
                                        arr.toString());
                            }
                        } catch (JSONException e) {
                            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                        }
                    }
                }
            });
        }

        // Read immediately from UserInfoStore, so the page gets the score already stored when the
        // call was made.
        String score = UserInfoStore.getUserScore(mActivity);
        bridgeCallback.onResult(score);

    }

    /**
     * Cordova variant with the same sign and request logic; the array is not read, and the
     * callback is told onStart without waiting for the response.
     */
    private void syncUserAccount(JSONArray array,
                                 WinCordovaCallback callback) {
        UserManager um = UserManager.getInstance(mActivity);
        String sign = um.getCurrentUser() != null ? um.getCurrentUser().getPassword() : null;
        if (sign != null) {
            sign = sign.trim();
            if (ChannelChecks.isSha1PasswordChannel()) {
                if (sign.length() != 40) {
                    sign = BaseRequest.sha1(sign);
                }
            } else {
                if (sign.length() != 32) {
                    sign = BaseRequest.md5(sign);
                }

            }
        } else {
            sign = "";
        }
        CustomerInfo customerInfo = um.getCurrentUser();
        if (customerInfo != null) {
            um.requestSms(customerInfo.getCustId(), sign, new UserCallback() {

                @Override
                public void onResult(ResponseParser parser, String errorMsg,
                              Object source) {
                    if (parser.error == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(parser.content);
                            String channel = jsonObject.getString("channel");//渠道代码
                            String storeQuantity = jsonObject.getString("counterQuantity");//门店数量
                            SharedPreferences pref = mActivity.getSharedPreferences("config", Context.MODE_WORLD_READABLE);
                            SharedPreferences.Editor editor = pref.edit();//加载编辑器
                            editor.putString("channel", channel);
                            editor.putString("counterQuantity", storeQuantity);
                            editor.commit();//提交数据
                            if (jsonObject.has("customer")) {
                                JSONArray arr = jsonObject.getJSONArray("customer");
                                UserInfoStore.storeUserInfo(mActivity,
                                        arr.toString());
                            }
                        } catch (JSONException e) {
                            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                        }
                    }
                }
            });
        }
        //回掉
        callback.onStart();
    }

}
