/*
 * Reply to the order request; parseJson reads the "orderno" string and throws if it is missing,
 * which leaves success false.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponse extends BaseResponse {

	public String orderNo;
	
	@Override
	protected void parseJson(JSONObject json) throws JSONException {
		orderNo = json.getString("orderno");
	}

}
