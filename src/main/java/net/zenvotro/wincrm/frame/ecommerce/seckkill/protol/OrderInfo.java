/*
 * Order record kept by OrderStore, written to and read from a JSON object with keys orderno653,
 * id, customerIdCardNum, orderTime and state.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {

	private static final String TAG = OrderInfo.class.getSimpleName();
	public String state;
	public String orderNo653;
	public String customerIdCardNum;
	public String orderTime;
	public String id = "";
	
	/**
	 * JSONObject.put drops a key whose value is null, so unset fields are left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("orderno653", orderNo653);
		json.put("id", id);
		json.put("customerIdCardNum", customerIdCardNum);
		json.put("orderTime", orderTime);
		json.put("state", state);
		return json;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * A missing key leaves the field as it was, so fields absent from the stored JSON stay null
	 * and id stays "".
	 */
	public void fromJson(JSONObject json) throws JSONException {
		if (json.has("orderno653")) {
			orderNo653 = json.getString("orderno653");
		}
		if (json.has("id")) {
			id = json.getString("id");
		}
		if (json.has("customerIdCardNum")) {
			customerIdCardNum = json.getString("customerIdCardNum");
		}
		if (json.has("orderTime")) {
			orderTime = json.getString("orderTime");
		}	
		if (json.has("state")) {
			state = json.getString("state");
		}
	}
}
