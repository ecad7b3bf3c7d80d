/*
 * Builds a login body under protocol 101. The constructor chooses the credentials from the login
 * type. buildBody adds the type, a fresh timestamp and, under one app configuration, the
 * organisation filter.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.AppConfig;

import org.json.JSONObject;

public class LoginRequest extends BaseRequest {
	private String password;
	private String userName;
	private int loginType;

	public LoginRequest(Context context, String password, String userName,
			int logintype) {
		super(context);
		this.protocolType = 101;

		// Login type 2 ignores the given name and password and uses the device id for both, so
		// getUserName and getPassword then return that id.
		if (logintype == 2) {
			this.password = getDeviceId();
			this.userName = getDeviceId();
		} else {
			this.userName = userName;
			this.password = password;
		}

		this.loginType = logintype;
	}

	public String getUserName() {
		return this.userName;
	}

	@Override
	public void onResult(int requestType, ResponseParser parser, String content) {
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		try {
			body.put("pwd", this.password);
			body.put("user", this.userName);
			// The type is sent as a string; for example, 2 becomes "2".
			body.put("logintype", String.valueOf(this.loginType));
			// getTimestamp is called on each build, so a rebuilt body carries a new time.
			body.put("time", getTimestamp());
			// filter is added only when AppConfig.isRootConfigZero() returns true.
			if (AppConfig.isRootConfigZero()) {
				body.put("filter", Preferences.getString(AppContext.getContext(), "key_org_code"));
			}

		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{this.TAG, e.getMessage()});
		}
		return body.toString();
	}

	public String getPassword() {
		return this.password;
	}
}
