/*
 * Sends protocol 356 with a coupon id, a type and a user. On status 0 it fills a ThreeTextItem
 * from the reply, using its selected flag as the success marker: the flag is false before parsing
 * and becomes true only after populate returns without throwing. Callers should check
 * getResult().selected before they read the text fields.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.ThreeTextItem;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponRequest extends BaseProtocolRequest {
	
	/**
	 * 优惠券码
	 */
	private String couponId = null;
	
	/**
	 * 状态
	 */
	private String type = null;
	
	
	/**
	 * 用户名
	 */
	private String user = null;
	
	private ThreeTextItem result = new ThreeTextItem();
	
	public CouponRequest(String code, String acvtCode, String user) {
		super(356, false);
		
		this.couponId = code;
		// The second constructor argument, acvtCode, is stored as type and sent under the type
		// key.
		this.type = acvtCode;
		
		// With a null user the field stays null, and the put in fillParams then leaves the user
		// key out of the body.
		if ( user != null )
		{
			this.user = user;
		}
	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		// Resetting the flag first means a failed call or a nonzero status never leaves selected
		// true from an earlier result.
		this.result.selected = false;
		if (status == 0) {
			try {
				JsonHelper.populate(content, this.result);
				this.result.selected = true;
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
		
	}
	
	/**
	 * 返回结果
	 * @return
	 */
	public ThreeTextItem getResult() {
		return this.result;
	}

	@Override
	protected void fillParams(JSONObject body) throws JSONException {
		
		body.put("couponid", this.couponId);
		body.put("type", this.type);
		body.put("user", this.user);
	}


}
