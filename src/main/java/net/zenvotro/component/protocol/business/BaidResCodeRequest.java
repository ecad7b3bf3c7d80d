/*
 * Sends a baid, fixed at construction, in a JSON body; getType returns TYPE_PROTOCOL like the
 * other business requests, and onResult ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class BaidResCodeRequest extends BaseRequest {
	private String baid;
	private String resCode = null;
	
	public BaidResCodeRequest(Context context, String baid) {
		super(context);
		this.baid = baid;
		this.protocolType = 134;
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
			body.put("baid", baid);
			// resCode is added only when it is non-null; with its initial null value the body
			// holds just the baid key.
			if(resCode != null) {
				body.put("resCode", resCode);
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		return body.toString();
	}
}
