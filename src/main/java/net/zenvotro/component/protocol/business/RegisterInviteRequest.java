/*
 * Registers a user with an inviter under protocolType 122. The password, mobile, email, SMS code,
 * nickname and inviter go out as separate JSON keys. onResult does nothing and, unlike
 * RegisterRequest, stores no preference.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class RegisterInviteRequest extends BaseRequest {

    private String password;
    private String userEmail;
    private String userMobile;
    private String smsCode;
    private String nickname;
    private String inviter;
    
    /**
     * The arguments run smsCode, userMobile, userEmail, password, nickname, inviter. All are
     * strings, so a swapped call compiles but sends values under the wrong keys.
     */
    public RegisterInviteRequest(Context context, String smsCode,String userMobile,
                                 String userEmail,
            String password, String nickname, String inviter) {
        super(context);

        protocolType = 122;

        this.password = password;
        this.userMobile = userMobile;
        this.userEmail = userEmail;
        this.smsCode = smsCode;
        this.nickname = nickname;
        this.inviter = inviter;
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // Each null argument is left out of the body, while an empty string is still sent as
            // "".
            jo.put("pwd", password);
            jo.put("userMobile", userMobile);
            jo.put("userEmail", userEmail);
            jo.put("smsCode", smsCode);
            jo.put("nickname", nickname);
            jo.put("inviter", inviter);
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {

    }
}
