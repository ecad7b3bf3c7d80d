/*
 * Queries one customer by id under protocolType 126. buildBody sends {"customerId": id}, and
 * onResult only logs the message that ErrorCodes gives for the parser's error code.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;

import org.json.JSONObject;

public class CustomerQueryRequest extends BaseRequest {
	
	private String customerId;
	
	public CustomerQueryRequest(Context context, String customerId) {
		super(context);
		this.protocolType = 126;
		
		this.customerId = customerId;
	}
	
	@Override
	public void onResult(int statusCode, ResponseParser parser, String tradeNo) {
		// Runs on every reply, including error 0, and reads nothing from parser.content.
		Logger.timeTraceArgs(CustomerQueryRequest.class.getSimpleName(),
				ErrorCodes.getErrorMessage(parser.error));
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
            // With a null customerId the body is just {}.
            jo.put("customerId", customerId);    
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return jo.toString();
	}
}
