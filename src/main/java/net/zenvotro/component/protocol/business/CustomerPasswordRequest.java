/*
 * Sends a password and customer id under protocolType 104 as "pwd" and "customerId"; onResult
 * ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerPasswordRequest extends BaseRequest {

    private String customerId;
    private String password;

    /**
     * Takes password before customerId, the reverse of CustomerAuthRequest. Both are strings, so a
     * swapped call still compiles.
     */
    public CustomerPasswordRequest(Context context, String password, 
            String customerId) {
        super(context);
        this.protocolType = 104;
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
            // A null password or id is left out of the JSON, because put removes null-valued keys.
            jo.put("pwd", password);
            jo.put("customerId", this.customerId);
            
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
}
