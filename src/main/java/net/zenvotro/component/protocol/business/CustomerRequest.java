/*
 * Sends a single customer id, fixed at construction, as the customer_id key of a JSON body;
 * onResult ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerRequest extends BaseRequest {
	private String customerId;
	
	public CustomerRequest(Context context, String customerId) {
		super(context);
		this.protocolType = 136;
		this.customerId = customerId;
	}

	@Override
	public void onResult(int protocolReturn, ResponseParser parser, String serviceTime) {

	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		
		try {
			// A null id leaves the object empty, so the body is {}, because put removes the key
			// for a null value.
			body.put("customer_id", customerId);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		
		return body.toString();
	}

}
