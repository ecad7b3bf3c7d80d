/*
 * Wraps a customer id and password into a protocolType 111 request whose JSON body carries them as
 * "pwd" and "customerId". The reply is ignored.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerAuthRequest extends BaseRequest {

    private String customerId;
    private String password;

    /**
     * The arguments run customerId then password, the reverse of the CustomerPasswordRequest
     * constructor; both are strings, so a swapped call still compiles.
     */
    public CustomerAuthRequest(Context context, String customerId, String password) {
        super(context);
        this.protocolType = 111;
        this.password = password;
        this.customerId = customerId;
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
            // A null argument is left out of the body, because put removes a key whose value is
            // null.
            jo.put("pwd", password);
            jo.put("customerId", this.customerId);

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
}
