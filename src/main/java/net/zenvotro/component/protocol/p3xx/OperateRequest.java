/*
 * Sends protocol 360. The body is the CustomerInfo's own JSON with userID and operate added on
 * top, or only those two keys when no CustomerInfo is given. The reply is not read, because
 * onResult is empty.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.CustomerInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class OperateRequest extends BaseRequest {

	/**
	 * user id
	 */
	private String userId = null;
	
	/**
	 * base content of the body
	 */
	private CustomerInfo base = null;
	
	/**
	 * type of operation
	 */
	private String operate = null;
	
	/**
	 * Construction function
	 * @param context
	 * @param userId
	 * @param base
	 * @param operate
	 */
	public OperateRequest(Context context, String userId, CustomerInfo base, String operate) {
		super(context);
		
		this.protocolType = 360;
		this.userId = userId;
		this.base = base;
		this.operate = operate;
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
		
		JSONObject jsonBase = null;
        
		if (this.base != null) {
		
			jsonBase = base.toJson();
		
		} else {
			
			jsonBase = new JSONObject();
		}
		
        try {
                
        	// These puts run after the base fields are in place, so they replace any keys of the
        	// same name that came from toJson. A null userId or operate removes that key instead.
        	jsonBase.put("userID", this.userId);
        	
        	jsonBase.put("operate", this.operate);
        	
        } catch (Exception e) {
        	
                // The failure is only logged, and the JSON built so far is still returned.
                Logger.timeTraceArgs(TAG, e.getMessage());
                
        }
		
		return jsonBase.toString();
	}

}
