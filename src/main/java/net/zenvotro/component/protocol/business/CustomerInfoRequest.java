/*
 * Fetches member information for one customer id under protocol 181. The body is the same as in
 * the 182 request of CustomerDetailRequest; only the protocol number differs.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;

import org.json.JSONObject;

/**
 * 
 * 获取会员信息
 *
 */
public class CustomerInfoRequest extends BaseRequest {

    private String customerId;

    public CustomerInfoRequest(Context context, String customerId) {
        super(context);
        this.protocolType = 181;
        this.customerId = customerId;
    }

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {
        // Each reply, successful or not, is logged as the class name plus the ErrorCodes message
        // for parser.error; the content itself is not stored.
        Logger.timeTraceArgs(new String[]{
                CustomerInfoRequest.class.getSimpleName(), ErrorCodes.getErrorMessage(parser.error)});
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject object = new JSONObject();
        try {
            object.put("customerId", customerId);
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[]{e.getMessage()});
        }
        return object.toString();
    }
}
