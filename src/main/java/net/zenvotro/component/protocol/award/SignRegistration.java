/*
 * Sends a sign registration for a customer, station and sign type under protocol type 476. On a
 * response error of 0, 47601 or 47602 it logs the message that ErrorCodes gives for that code.
 * getType returns TYPE_PROTOCOL rather than TYPE_DIRECT.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;

public class SignRegistration extends BaseRequest {

	private String custId;
	private String stationId;
	private String signTypeId;
	
	public SignRegistration(Context context, String custId, String stationId, String signTypeId) {
		super(context);

		this.protocolType = 476;
		
		this.custId = custId;
		this.stationId = stationId;
		this.signTypeId = signTypeId;
	}

	@Override
	public void onResult(int errorCode, ResponseParser response, String msg) {
		// The switch looks only at response.error, so the errorCode argument plays no part, and
		// codes other than the three listed are ignored.
		switch (response.error) {
		case 0:
			Logger.timeTraceArgs(TAG, ErrorCodes.getErrorMessage(response.error));
			
			break;
		case 47601:
			Logger.timeTraceArgs(TAG, ErrorCodes.getErrorMessage(response.error));
			
			break;
		case 47602:
			Logger.timeTraceArgs(TAG, ErrorCodes.getErrorMessage(response.error));
			
			break;
		default:
			break;
		}
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		
		try {
			// The customer key is the lower-case "custid" while the other two are camel case, and
			// each key is sent exactly as written.
			body.put("custid", this.custId);
			body.put("stationId", this.stationId);
			body.put("signTypeId", this.signTypeId);
		} catch (Exception ex) {
			Logger.timeTraceArgs(ex.getMessage());
		}
		
		return body.toString();
	}

}
