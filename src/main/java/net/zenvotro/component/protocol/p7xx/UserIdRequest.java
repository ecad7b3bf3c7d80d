/*
 * Builds the protocol 766 request that sends one user id under the lower-case key userid, e.g.
 * {"userid":"u1"}. The result callback ignores the response.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdRequest extends BaseRequest {

	public UserIdRequest(Context context, String userId) {
		super(context);

		protocolType = 766;

		this.userId = userId;
	}

	@Override
	public void onResult(int status, ResponseParser response, String errMsg) {

	}

	private String userId;

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject data = new JSONObject();
		try {
			// A null userId removes the key, leaving {}.
			data.put("userid", this.userId);
		} catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

		return data.toString();
	}

}
