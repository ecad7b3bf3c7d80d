/*
 * Resets a password by mobile number under protocolType 115. buildBody sends the mobile, SMS code
 * and new password as "mobile", "smsCode" and "newPwd", and onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 找回密码
 */
public class ResetPasswordRequest extends BaseRequest {

    private String newPassword;
    private String mobile;
    private String smsCode;

    /**
     * The arguments run mobile, smsCode, newPassword. A swapped call still compiles, because all
     * three are strings.
     */
    public ResetPasswordRequest(Context context, String mobile, String smsCode, String newPassword) {
        super(context);
        protocolType = 115;
        this.mobile = mobile;
        this.smsCode = smsCode;
        this.newPassword = newPassword;
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // put drops null values, so a missing SMS code gives a body without "smsCode".
            jo.put("mobile", mobile);
            jo.put("smsCode", smsCode);
            jo.put("newPwd", newPassword);

        } catch (Exception e) {
           Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
    }

}
