/*
 * Looks up a customer id from a custom id. buildBody sends customid, and onResult stores the
 * returned content so that getCustomerId can return it.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerIdRequest extends BaseRequest {
	private String customId;
	private String customerId;
	protected CustomerIdRequest(Context context, String customId) {
		super(context);
		this.customId = customId;
	}
	
	/**
	 * Null until a matching reply with error 0 arrives.
	 */
	public String getCustomerId() {
		return customerId;
	}

	@Override
	public void onResult(int requestType, ResponseParser parser, String content) {
		// Replies for another protocol, or with a non-zero error, leave the previous value
		// unchanged.
		if (requestType == protocolType) {
			if (parser.error == 0) {
				customerId = parser.content;
			}
		}
	}
	
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		try {
			body.put("customid",customId);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[] { e.getMessage() });
		}
		return body.toString();
	}
}
