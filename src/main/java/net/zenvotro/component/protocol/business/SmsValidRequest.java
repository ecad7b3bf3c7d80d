/*
 * Validates an SMS for a mobile number under protocolType 105. The body carries the mobile, an
 * empty name, a time and a validation type, and onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class SmsValidRequest extends BaseRequest {


    private long time;
    private String mobile;
    private int validType;

    /**
     * 短信验证
     */
    public SmsValidRequest(Context context, String mobile, String name,
            long time, int validType) {
        super(context);
        protocolType = 105;
        this.mobile = mobile;
        this.time = time;
        this.validType = validType;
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
            jo.put("mobile", this.mobile);
            jo.put("name", "");
            // time and validType go in as JSON numbers, not strings. VerifyCodeRequest, by
            // contrast, sends its type as a string.
            jo.put("time", this.time);
            jo.put("validType", this.validType);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
}
