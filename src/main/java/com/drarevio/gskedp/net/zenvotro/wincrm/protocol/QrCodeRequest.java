/*
 * Builds a protocol 887 request carrying a mobile number and, on a zero error, stores the reply's
 * qrcode string for getQrCode.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeRequest extends BaseRequest {
    private String mobile;             // 手机号
    private String qrCode;
    public QrCodeRequest(Context context) {
        super(context);
        this.protocolType = 887;
    }

    public String getQrCode() {
        return qrCode;
    }

    /**
     * Delegates to the one-argument constructor so the protocol type is set before the mobile
     * number.
     */
    public QrCodeRequest(Context context,String mobile){
        this(context);
        this.mobile = mobile;
    }

    @Override
    public void onResult(int result, ResponseParser prInfo, String key) {
        if (prInfo.error == 0) {
            try {
                // optString yields "" when the key is absent, so a successful reply without it
                // leaves qrCode empty rather than null.
                qrCode = new JSONObject(prInfo.content).optString("qrcode");
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject params = new JSONObject();
        try {
            // With the one-argument constructor, mobile stays null and the body is just {}.
            params.put("mobile", mobile);
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
        return params.toString();
    }
}
