/*
 * Sends a remark for a customer together with a time and a baid, all fixed at construction and
 * written as strings into a JSON body under the keys customer_id, time, remark and baid; onResult
 * ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerRemarkRequest extends BaseRequest {
	private String time;
	
	private String remark;
	
	private String customerId;
	private String baid;
	
	/**
	 * The argument order is customerId, baid, time, remark, which differs from the order of the
	 * fields and of the body keys.
	 */
	public CustomerRemarkRequest(Context context, String customerId, String baid, String time,String remark) {
		super(context);
		this.customerId = customerId;
		this.time = time;
		this.remark = remark;
		this.baid = baid;
		this.protocolType = 141;
	}

	@Override
	public void onResult(int protocolReturn, ResponseParser parser, String serviceTime) {

	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		
		try {
			body.put("customer_id", customerId);
			body.put("time", time);
			body.put("remark", remark);
			body.put("baid", baid);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		
		return body.toString();
	}

}
