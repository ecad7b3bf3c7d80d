/*
 * Logs in by mobile number under protocol 149, with an optional password. buildBody sends the
 * number under userMobile and the password under pwd.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginRequest extends BaseRequest {

    private static final String TAG = MobileLoginRequest.class.getSimpleName();

    private String mobile;

    private String password;

    /**
     * Leaves password null, so the body carries only userMobile, because JSONObject.put drops a
     * null value.
     */
    public MobileLoginRequest(Context context,String mobile){
        super(context);
        protocolType = 149;
        this.mobile = mobile;
    }

    public MobileLoginRequest(Context context,String mobile,String password){
        super(context);
        protocolType = 149;
        this.mobile = mobile;
        this.password = password;
    }

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject object = new JSONObject();
        try {
            object.put("userMobile",mobile);
		    object.put("pwd",password);
        } catch (JSONException e) {
            // On a JSONException, the returned body keeps whatever keys were added before the
            // failure.
            Logger.timeTraceArgs(new String[]{TAG,e.getMessage()});
        }
        return object.toString();
    }
}
