/*
 * Jsbridge action that opens the system SMS composer with a phone number and text sent by the
 * page; the Cordova entry is not handled. The page's JSON carries a getInterfaceInfo array whose
 * first element is the number and second the message.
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

public class sendSMSAction extends BaseWebAction {

    private static final String TAG = sendSMSAction.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array, WinCordovaCallback callback) {
        return false;
    }

    @Override
    public boolean jsbridge(String interfaceInfo, JsBridgeCallback bridgeCallback) throws JSONException {
        callMsm(interfaceInfo);
        return true;
    }

    /**
     * 调用系统发送短信
     */


    private void callMsm(String message) throws JSONException {

        JSONObject jsonRoot = new JSONObject(message);
        JSONArray jsonArray = jsonRoot.getJSONArray("getInterfaceInfo");

        // getString throws JSONException if either element is missing, so the composer opens only
        // when both are present.
        String mobile = jsonArray.getString(0);//获取手机号
        String msm = jsonArray.getString(1);//获取短信内容
        Intent sendIntent = new Intent();
        // SENDTO with an smsto: URI opens a compose screen prefilled with the number and the
        // sms_body extra; the user sends it there. No result is returned to the page.
        sendIntent.setAction("android.intent.action.SENDTO");
        sendIntent.setData(Uri.parse("smsto:" + mobile));
        sendIntent.putExtra("sms_body", msm);
        mActivity.startActivity(sendIntent);
    }



}
