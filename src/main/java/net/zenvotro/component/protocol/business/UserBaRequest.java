/*
 * Sends a user id and an isba flag string, both fixed at construction, as a JSON body under the
 * keys userid and isba; onResult ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class UserBaRequest extends BaseRequest {
	private String isBa;
	private String userId;

	/**
	 * The constructor takes isba before userId, the reverse of the key order in the body.
	 */
	public UserBaRequest(Context context, String isba, String userId) {
		super(context);
		this.userId = userId;
		this.isBa = isba;
		this.protocolType = 140;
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
			body.put("userid", userId);
			body.put("isba", isBa);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}

		return body.toString();
	}
}
