/*
 * Fetches member details for one customer id under protocol 182; buildBody sends customerId as the
 * only field.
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
public class CustomerDetailRequest extends BaseRequest {

    private String customerId;

    public CustomerDetailRequest(Context context,String customerId) {
        super(context);
        this.protocolType = 182;
        this.customerId = customerId;
    }

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {
        // Logs the class name with the message ErrorCodes gives for parser.error. This happens for
        // every reply, including successful ones, and no data is read from the content. parser
        // must be non-null here.
        Logger.timeTraceArgs(new String[]{CustomerDetailRequest.class.getSimpleName(), ErrorCodes.getErrorMessage(parser.error)});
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
