/*
 * Sends a verification code together with the user it belongs to, as the keys code and user of a
 * box request. getContent rebuilds that body from the constructor's values on each call.
 */
package net.zenvotro.component.protocol.account;

import android.content.Context;

import net.zenvotro.winbase.box2.BoxRequest;

import org.json.JSONObject;

public class VerifyCodeRequest extends BoxRequest {

	private String code;

	private String user;

	public VerifyCodeRequest(Context context, String code, String user) {
		super(context);
		this.code = code;
		this.user = user;
	}

	@Override
	public int getCmdType() {
		return 11177;
	}

	@Override
	public void onResponse(int requestType, int result, String content) {
	}

	@Override
	public String getContent() {
		JSONObject body = new JSONObject();
		try {
			// Any exception is swallowed without logging, and a null code or user is simply left
			// out of the body.
			body.put("code", code);
			body.put("user", user);
		} catch (Exception e) {
		}
		return body.toString();
	}

	@Override
	public byte[] getExtraBytes() {
		return null;
	}

	@Override
	public int getSendMode() {
		return 0;
	}


	@Override
	public void reset() {

	}
}
