/*
 * Carries a customer's password, id, mobile, email, user name and member number in a protocolType
 * 120 request. buildBody maps each value to its own JSON key, and onResult does nothing.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerInfoRequest2 extends BaseRequest {

    private String customerId;
    private String password;
    private String mobile;
    private String email;
    private String username;
    private String memberNo;

    /**
     * Password comes before customerId here. Swapping them still compiles, since both are strings,
     * but each value is then sent under the other's key.
     */
    public CustomerInfoRequest2(Context context, String password, String customerId,
                                String mobile, String email, String username, String memberNo) {
        super(context);
        this.protocolType = 120;
        this.password = password;
        this.customerId = customerId;
        this.mobile = mobile;
        this.email = email;
        this.username = username;
        this.memberNo = memberNo;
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
            // Each null field is dropped by put. For example, with only password, customerId and
            // mobile set, the body has exactly those three keys.
            jo.put("pwd", password);
            jo.put("customerId", this.customerId);
            jo.put("mobile", mobile);
            jo.put("email", email);
            jo.put("username", username);
            jo.put("memberNo", memberNo);
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
    }
}
