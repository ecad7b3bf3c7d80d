/*
 * Registers a store under protocol 158. The constructor takes the mobile number, the invite code
 * and poi. buildBody sends them with the store, address and coordinate fields, a device id read
 * through the kept context, and the fixed platform value Android.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 상점 등록
 *
 */
public class StoreRegistrationRequest extends BaseRequest {
	private String customerId;
	private String mobile;
	private String nickname;
	private String storeName;
	private String storeId;
	private String address;
	private String addressDetail;
	private String longitude;
	private String latitude;
	private String inviteCode;
	private String poi;
	/**
	 * A second reference to the constructor's context, used by buildBody for
	 * DeviceInfo.getDeviceId.
	 */
	private Context context2;

	public StoreRegistrationRequest(Context context,String mobile,String inviteCode,String poi) {
		super(context);
		this.protocolType = 158;
		this.mobile = mobile;
		this.inviteCode = inviteCode;
		this.poi = poi;
		this.context2 = context;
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
		// Fields that are still null, such as those not passed to the constructor, are dropped by
		// JSONObject.put instead of being sent as null.
		JSONObject object = new JSONObject();
		try {
			object.put("nickname", nickname);
			object.put("mobile", mobile);
			object.put("storename", storeName);
			object.put("storeid", storeId);
			object.put("address", address);
			object.put("addressdetail", addressDetail);
			object.put("longitude", longitude);
			object.put("latitude", latitude);
			object.put("invitecode", inviteCode);
			// The mobile number is sent twice, once as mobile and once as sendnum.
			object.put("sendnum", mobile);
			object.put("deviceid", DeviceInfo.getDeviceId(context2));
			object.put("poi", poi);
			object.put("p", "Android");
			object.put("customerid", customerId);

		} catch (JSONException e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}

		return object.toString();
	}
}
