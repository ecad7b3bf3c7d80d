/*
 * Requests dealer locations by province and city, with an optional dealer name chosen by
 * constructor: the three-argument form leaves the name null and the four-argument form sets it.
 * buildBody adds dealername only when it is non-null.
 */
package net.zenvotro.component.protocol.common;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class DealerLocationRequest extends BaseRequest {

	private String province;
	
	private String city;
	
	private String dealerName = null;

	public DealerLocationRequest(Context context, String province, String city) {
		super(context);
		this.protocolType = 281;
		this.province = province;
		this.city = city;
	}
	
	/**
	 * This constructor repeats the whole setup instead of chaining, so a change to the protocol
	 * type must be made in both constructors.
	 */
	public DealerLocationRequest(Context context, String province, String city, String dealerName) {
		super(context);
		this.protocolType = 281;
		this.province = province;
		this.city = city;
		this.dealerName = dealerName;
	}

	@Override
	public void onResult(int protocolType, ResponseParser response, String content) {

	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		try {
			body.put("province", this.province);
			body.put("city", this.city);
			if(dealerName != null) {
				body.put("dealername", this.dealerName);
			}
		} catch (Exception e) {
		}
		return body.toString();
	}

}
