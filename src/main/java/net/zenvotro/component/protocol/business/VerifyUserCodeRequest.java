/*
 * Checks a verification code for a user under protocol 177, sending the keys code and user. The
 * body matches VerifyCodeRequest, but it goes through BaseRequest instead of BoxRequest.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class VerifyUserCodeRequest extends BaseRequest {

    private String code;
    private String user;

    public VerifyUserCodeRequest(Context context,String code,String user) {
        super(context);
        this.protocolType= 177;
        this.code = code;
        this.user = user;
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
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("user",user);
        } catch (Exception e) {
            // On any exception, the body holds whatever keys were added before it.
            Logger.timeTraceArgs(new String[] { e.getMessage() });
        }

        return body.toString();
    }
}
