/*
 * Reply to the register request; parseJson reads the "status" string and throws if it is missing,
 * which leaves success false.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse extends BaseResponse{
	
	public String status;
	
	@Override
	protected void parseJson(JSONObject json) throws JSONException {
		status = json.getString("status");
	}

}
