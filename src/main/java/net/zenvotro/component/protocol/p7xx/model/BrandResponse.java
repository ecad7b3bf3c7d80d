/*
 * Reads brandCode, errorDesc and orgId from a JSON string; text that fails to parse prints a stack
 * trace instead of throwing and leaves the fields as they were.
 */
package net.zenvotro.component.protocol.p7xx.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandResponse extends JsonModel2 {
	private String brandCode;

	private String errorDesc;

	private String orgId;

	public void parse(String json) {
		try {
			JSONObject jsonobj = new JSONObject(json);
			brandCode = optString(jsonobj, "brandCode");
			errorDesc = optString(jsonobj, "errorDesc");
			orgId = optString(jsonobj, "orgId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
