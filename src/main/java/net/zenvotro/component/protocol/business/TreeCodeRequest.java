/*
 * Sends a tree code and customer id under protocolType 198. The one-argument constructor sets only
 * the protocol type, and the three-argument one chains to it before storing the values.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class TreeCodeRequest extends BaseRequest {
	
	private String treeCode;
	private String customerId;

	public TreeCodeRequest(Context context) {
		super(context);
		protocolType = 198;
		
	}
	
	public TreeCodeRequest(Context context, 
			String treeCode,  
			String customerId) {
		// Chaining through this(context) keeps protocolType 198 set in a single constructor;
		// without it, the full form would not set the protocol type.
		this(context);
		this.treeCode = treeCode;
		this.customerId = customerId;
	}


	@Override
	public void onResult(int statusCode, ResponseParser parser,
			String tradeNo) {
	}

	@Override
	public int getType() {
        return TYPE_PROTOCOL;
	}
	
	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
			// With the one-argument constructor both fields are null, so the body is {}.
			jo.put("treecode", treeCode);
			jo.put("customerId", customerId);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}
}
