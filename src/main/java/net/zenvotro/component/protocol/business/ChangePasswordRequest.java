/*
 * Sends a customer id with the current and new passwords under protocolType 107, using the keys
 * "pwd", "newPwd" and "customerId". onResult ignores the reply, and getNewPassword lets a caller
 * read back the new password it passed in.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ChangePasswordRequest extends BaseRequest {

    private String customerId;
    private String password;
    private String newPassword;

    public ChangePasswordRequest(Context context, String customerId,  
            String password, String newPassword) {
        super(context);
        this.protocolType = 107;
        // The constructor takes its arguments in a different order from the fields: the second
        // argument is the customer id and the third the current password.
        this.password = password;
        this.customerId = customerId;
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
            // A null value makes put drop the key, so a missing password is omitted rather than
            // sent as JSON null.
            jo.put("pwd", password);
            jo.put("newPwd", newPassword);
            jo.put("customerId", customerId);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
    
    /**
     * Returns the constructor's newPassword argument unchanged; buildBody only reads it.
     */
    public String getNewPassword(){
        return this.newPassword;
    }

}
