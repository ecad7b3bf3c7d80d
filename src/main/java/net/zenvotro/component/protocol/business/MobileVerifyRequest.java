/*
 * Checks a mobile number under protocolType 110 by sending {"mobile": number}. The reply is
 * ignored.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class MobileVerifyRequest extends BaseRequest {

    private String mobile;

    public MobileVerifyRequest(Context context, String mobile) {
        super(context);
        this.protocolType = 110;

        this.mobile = mobile;
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {
        //ignore
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // A null mobile gives an empty {} body, since put drops null values.
            jo.put("mobile", this.mobile);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
}
