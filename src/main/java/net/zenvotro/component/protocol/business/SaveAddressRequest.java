/*
 * Saves a shipping address under protocol 152 by copying the fields of a DetailRecord into the
 * JSON body.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.DetailRecord;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 
 * add收货地址
 *
 */
public class SaveAddressRequest extends BaseRequest {
	private DetailRecord shippingAddress;

	public SaveAddressRequest(Context context,DetailRecord shippingAddress) {
        super(context);
        this.protocolType = 152;
        this.shippingAddress = shippingAddress;
    }

	@Override
	public void onResult(int requestType, ResponseParser parser, String content) {
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		// A null shippingAddress throws on the first put; the catch logs it, and the body becomes
		// "{}".
		JSONObject object = new JSONObject();
		try {
		    // Getters map to keys by position, not by name: getName becomes opType, getCode
		    // addressId, getImage areaSysNo, getDescription name, getStartTime phone, getEndTime
		    // mobile and getPhone zipCode. Callers must fill the record to match this mapping.
		    object.put("userid", shippingAddress.getId());
		    object.put("opType", shippingAddress.getName());
		    object.put("addressId", shippingAddress.getCode());
		    object.put("areaSysNo", shippingAddress.getImage());
		    object.put("name", shippingAddress.getDescription());
		    object.put("phone", shippingAddress.getStartTime());
		    object.put("mobile", shippingAddress.getEndTime());
		    object.put("address", shippingAddress.getAddress());
		    object.put("zipCode", shippingAddress.getPhone());
		} catch (Exception e) {
		    Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}
		return object.toString();
	}
}
