/*
 * Builds an award request that carries an admin id and a user id, both fixed at construction;
 * buildBody writes them into a JSON object under the keys adminID and userID, and onResult ignores
 * the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class AdminUserRequest extends BaseRequest {
	
	private String adminId;

	private String userId;

	public AdminUserRequest(Context context, String adminId, String userId) {
		super(context);
		this.protocolType = 423;
		this.adminId = adminId;
		this.userId = userId;
	}

	@Override
	public void onResult(int protocolType, ResponseParser response, String content) {

	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		try {
			// A null id is left out of the body rather than sent as JSON null, because put removes
			// the key when the value is null.
			body.put("adminID", adminId);
			body.put("userID", userId);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return body.toString();
	}
}
