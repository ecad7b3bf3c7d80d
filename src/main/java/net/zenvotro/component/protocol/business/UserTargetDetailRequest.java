/*
 * Sends a user id, target type and target id under protocolType 194. Only the context goes to the
 * constructor, so the three values come through setters. onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class UserTargetDetailRequest extends BaseRequest {


	private String userId;
	private String targetType;
	private String targetId;

	
	public UserTargetDetailRequest(Context context) {
		super(context);
		protocolType = 194;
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
			
			// A setter that is never called leaves its field null, and put then omits that key.
			// Setting only userId, for example, gives a body with the single key "userid".
			jo.put("userid", userId);
			jo.put("targettype", targetType);
			jo.put("targetid", targetId);
		
			
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}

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
