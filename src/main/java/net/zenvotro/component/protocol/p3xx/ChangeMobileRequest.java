/*
 * Sends protocol 341 with the user id, the old mobile number, the new number and a verification
 * code as a flat JSON body. The response is not processed, because onResult is empty.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ChangeMobileRequest extends BaseRequest{

	/**
	 * 用户ID
	 */
	private String userId;
	/**
	 * 原手机号
	 */
	private String oldMobile;
	/**
	 * 现更新手机
	 */
	private String tel;
	/**
	 * 验证码
	 */
	private String verifyCode;
	
	/**
	 * The new number goes into tel and is sent under the key tel, while the previous number is
	 * sent under oldmobile.
	 */
	public ChangeMobileRequest(Context context, String userid , String oldMobile , String tel, String verifyCode) {
		super(context);
		
		this.protocolType = 341;
		this.oldMobile = oldMobile;
		this.tel = tel;
		this.verifyCode = verifyCode;
		this.userId = userid;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public void onResult(int error, ResponseParser parser, String jobId) {
		
	}
	
	@Override
	public String buildBody() {
		
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("userid", this.userId);
			jsonObj.put("oldmobile", this.oldMobile);
			jsonObj.put("tel", this.tel);
			// Exceptions are caught and logged, and the body is still returned with whatever keys
			// were put before the failure.
			jsonObj.put("verifycode", this.verifyCode);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}

		return jsonObj.toString();
	}

}
