/*
 * Sends a baid and a username, both fixed at construction, as a two-key JSON body; onResult
 * ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class BaidUsernameRequest extends BaseRequest {
	private String baid;
	private String username;
	
	public BaidUsernameRequest(Context context, String baid, String username) {
		super(context);
		this.protocolType = 135;
		this.baid = baid;
		this.username = username;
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
			// A null baid or username is left out of the body, because put removes the key for a
			// null value, so the server can receive fewer than two keys.
			body.put("baid", this.baid);
			body.put("username", this.username);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return body.toString();
	}
}
