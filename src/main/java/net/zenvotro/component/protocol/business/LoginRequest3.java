/*
 * Sends mobile, password and brand code, fixed at construction and readable through getters, as a
 * JSON body that also carries the current time; onResult ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class LoginRequest3 extends BaseRequest {

	private String mobile;

	private String password;
	
	private String brandCode;

	public String getMobile() {
		return this.mobile;
	}

	public String getPassword() {
		return this.password;
	}
	
	public String getBrandCode() {
		return this.brandCode;
	}

	public LoginRequest3(Context context,final String mobile,final String password,final String brandCode) {
		super(context);
		this.protocolType = 133;
		this.mobile = mobile;
		this.password = password;
		this.brandCode = brandCode;
	}

	@Override
	public void onResult(int protocolResult, ResponseParser parser, String serviceTime) {
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();

		try {
			body.put("mobile", this.mobile);
			body.put("password", this.password);
			body.put("brandCode", this.brandCode);
			// The time is read on each buildBody call and sent as a decimal string of epoch
			// milliseconds, so two builds of the same request can differ.
			body.put("time", String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}

		return body.toString();
	}
	

}
