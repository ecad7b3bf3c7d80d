/*
 * Reads appid, partnerid, partner_key and pay_sign_key from a JSON string into fields. Each field
 * is set only when its key is present, so absent keys leave earlier values. A parse failure is
 * logged with the class name as its tag rather than thrown.
 */
package net.zenvotro.component.protocol.p7xx.model;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class WeixinPay {
	private static final String TAG = WeixinPay.class.getSimpleName();

	private String appId;
	private String partnerId;
	private String partnerKey;
	private String paySignKey;

	public String getAppId() {
		return appId;
	}
	
	public void parse(String Json) {
		JSONObject json = null;
		try {
			json = new JSONObject(Json);
			if (json.has("appid"))
				appId = json.getString("appid");

			if (json.has("partnerid"))
				partnerId = json.getString("partnerid");

			if (json.has("partner_key"))
				partnerKey = json.getString("partner_key");
			
			if (json.has("pay_sign_key"))
				paySignKey = json.getString("pay_sign_key");
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

	public String getPartnerId() {
		return partnerId;
	}
}
