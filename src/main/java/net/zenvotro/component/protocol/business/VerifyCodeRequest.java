/*
 * Requests a verification code for a mobile number under protocolType 113, sending the number and
 * a verification type. The two-argument constructor uses type 0, and onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 获取验证码
 */
public class VerifyCodeRequest extends BaseRequest {

    /**
     * 手机号
     */
    private String mobile;
    
    /**
     * 验证类型
     */
    private int verifyType;
    public VerifyCodeRequest(Context context, String mobile) {
        // Delegates with verifyType 0, so only the three-argument constructor sets protocolType.
        this(context, mobile, 0);

    }

    public VerifyCodeRequest(Context context, String mobile, int verifyType) {
        super(context);
        protocolType = 113;

        this.mobile = mobile;
        this.verifyType = verifyType;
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
            jo.put("mobile", mobile);
            // The type goes out as a decimal string, so 3 becomes "3" rather than a JSON number.
            jo.put("verifyType", Integer.toString(verifyType));
        } catch (Exception e) {
           Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
    }

}
