/*
 * Builds the JSON body for a password change sent through the box request layer. The constructor
 * stores the customer id and both passwords, and the setters or attachCommonInfo may replace them.
 * getContent reads these fields together with the current account token each time it is called.
 */
package net.zenvotro.component.protocol.account;

import android.content.Context;

import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

/**
 * 用户修改密码
 *
 *
 */
public class ChangePasswordRequest extends BoxRequest {
	/**
	 * 账户id
	 */
	private String customerId;
	/**
	 * 新密码
	 */
	private String newPassword;
	/**
	 * 旧密码
	 */
	private String password;


	/**
	 * 构造函数
	 *
	 * @param context 上下文变量
	 * @param customerId 账户id
	 * @param newPassword 新密码
	 * @param password 旧密码
	 */
	public ChangePasswordRequest(Context context, String customerId,
								 String newPassword, String password) {
		super(context);
		this.customerId = customerId;
		this.newPassword = newPassword;
		this.password = password;

	}

	/**
	 * Overwrites the customer id given to the constructor; it must run before getContent to change
	 * what is sent.
	 */
	public void attachCommonInfo(String customerId) {
		this.customerId = customerId;
	}

	@Override
	public int getCmdType() {
		return 11107;
	}

	@Override
	public void onResponse(int requestType, int result, String content) {
	}

	@Override
	public String getContent() {
		JSONObject body = new JSONObject();
		try {
			// JSONObject.put removes a key whose value is null, so a null password yields a body
			// without pwd rather than a null entry.
			body.put("pwd", this.password);
			body.put("newPwd", this.newPassword);
			// The token is looked up when the body is built, not at construction, so a token
			// refreshed in between is the one sent.
			body.put("token", WinAccountManager.getInstance(this.mContext).getToken());
			body.put("customerId", this.customerId);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{e.getMessage()});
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

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
