/*
 * Sends a user id, target type and the current group value under protocolType 193. The user id and
 * target type come through setters before the body is built, and onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class UserGroupRequest extends BaseRequest {


	private String userId;
	private String targetType;

	
	public UserGroupRequest(Context context) {
		super(context);
		protocolType = 193;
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
			
			jo.put("userid", userId);
			jo.put("targettype", targetType);
			// The group is read when buildBody runs, not at construction, so a group change
			// between the two shows up in the body.
			jo.put("grp", AppContext.getGroup());
		
			
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}

	/**
	 * Call this before buildBody; if it is never called, the "targettype" key is omitted.
	 */
	public void setTargetType(String targetType){
		this.targetType = targetType;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}
}
