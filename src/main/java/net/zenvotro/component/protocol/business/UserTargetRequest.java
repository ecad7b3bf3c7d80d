/*
 * Sends a user id, target type and target id under protocolType 192. The constructor takes only
 * the context, so the three values come through setters before buildBody runs. onResult ignores
 * the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class UserTargetRequest extends BaseRequest {


	private String userId;
	private String targetType;
	private String targetId;

	
	public UserTargetRequest(Context context) {
		super(context);
		protocolType = 192;
	}
	
	@Override
	public void onResult(int statusCode, ResponseParser parser,
			String tradeNo) {
		
	}

	

	@Override
	public int getType() {
        return TYPE_PROTOCOL;
	}
	
	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
			
			// Any field whose setter was never called is null and is therefore left out; with no
			// setters called, the body is {}.
			jo.put("userid", userId);
			jo.put("targettype", targetType);
			jo.put("targetid", targetId);
		
			
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}

	/**
	 * Stores the value as given, with no check. A null or empty string is allowed, and null makes
	 * buildBody drop the key.
	 */
	public void setTargetType(String targetType){
		this.targetType = targetType;
	}
	
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setUserId(String userId){
		this.userId = userId;
	}
}
