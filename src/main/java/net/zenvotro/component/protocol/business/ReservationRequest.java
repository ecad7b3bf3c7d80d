/*
 * Sends a reservation reference for a business account and a shop under protocol 143. All three
 * values come from the constructor, and buildBody maps them to baid, code and reservation_id.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * reservation
 * 
 * 
 */
public class ReservationRequest extends BaseRequest {
	/**
	 * baid
	 */
	private String businessAccountId;

	/**
	 * code 门店编号
	 */
	private String shopCode;
	/**
	 * reservation_id 预约id
	 */
	private String reservationId;

	/**
	 * Context Class
	 * 
	 * @param context
	 *            Context Class
	 * @param businessAccountId
	 *            Business Account ID
	 * @param reservationId
	 *            预约id
	 * @param shopCode
	 *            门店编号
	 */
	public ReservationRequest(Context context, String businessAccountId, String reservationId, String shopCode) {
		super(context);
		this.protocolType = 143;
		// The constructor's arguments come in the order account id, reservation id, shop code,
		// unlike the key order in buildBody. Swapping the last two arguments sends each value
		// under the other's key.
		this.businessAccountId = businessAccountId;
		this.shopCode = shopCode;
		this.reservationId=reservationId;

	}

	@Override
	public void onResult(int resultCode, ResponseParser parser, String rawResult) {
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject content = new JSONObject();
		try {
			content.put("baid", this.businessAccountId);
			content.put("code", this.shopCode);
			content.put("reservation_id", this.reservationId);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{e.getMessage()});
		}

		return content.toString();
	}

}
