/*
 * Logs a user in under protocolType 102. The constructor stores the user and password and reads
 * the MSG_CHANNEL property once from ConfigProperties. buildBody sends these with a fixed "pwc" of
 * "1". getUser and getPassword return the stored credentials, and onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class LoginRequest2 extends BaseRequest {

    private String user;
    private String msgChannel;
    private String password;
    private String validation;
    /**
     * 登录
     * @param password 密码
     */
    public LoginRequest2(Context context, String password, String user) {
        super(context);
        protocolType = 102;
        this.password = password;
        this.user = user;
        // Read at construction, so later changes to ConfigProperties do not reach this request. If
        // getProperty returns null, "msgchl" is left out of the body.
        this.msgChannel = ConfigProperties.getInstance().
                getProperty("MSG_CHANNEL");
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
            jo.put("pwd", password);
            jo.put("user", user);
            jo.put("msgchl", msgChannel);
            // Always the string "1", not the number 1.
            jo.put("pwc", "1");
            // "mIsvalidation" is added only when validation is neither null nor empty.
            if(!TextUtils.isEmpty(validation)) {
                jo.put("mIsvalidation", validation);
            }
        } catch (Exception e) {
           Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
    
    public String getUser () {
        return this.user;
    }
    
    public String getPassword() {
        return this.password;
    }
}
