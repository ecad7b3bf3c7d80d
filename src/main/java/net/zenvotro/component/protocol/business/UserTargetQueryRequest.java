/*
 * Sends a target type, target id and user id under protocolType 195. Unlike the setter-based
 * target requests, the values come through the four-argument constructor, which chains to the
 * context-only one for the protocol type. onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class UserTargetQueryRequest extends BaseRequest {
	
	private String targetId;
	private String targetType;
	private String userId;
	
	public UserTargetQueryRequest(Context context) {
		super(context);
		this.protocolType = 195;
	}
	
	/**
	 * The arguments run targetType, targetId, userId. All are strings, so a swapped call still
	 * compiles.
	 */
	public UserTargetQueryRequest(Context context, 
			String targetType, String targetId, String userId) {
		this(context);
		this.targetType = targetType;
		this.targetId = targetId;
		this.userId = userId;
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
			
			// Fields left null, as with the context-only constructor, are dropped from the body.
			jo.put("userid", userId);
			jo.put("targettype", targetType);
			jo.put("targetid", targetId);
		
			
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}
}
