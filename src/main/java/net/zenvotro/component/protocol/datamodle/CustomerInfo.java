/*
 * Holds one customer's profile, filled by parseJson from a JSON string and written back by toJson
 * under partly different keys (customerId as userID, nickName as userName, identity as role, the
 * scan count as scanNum). parseJson assigns only fields whose keys are present, so calling it
 * again on the same object keeps earlier values for absent keys, except headPic and qrCode, which
 * are always reassigned. toJson skips empty strings and a zero count, and returns an empty object
 * when the count is -1.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
 * Serializable, so every field below travels with the object when it is serialized.
 */
public class CustomerInfo implements Serializable {
	private final static String TAG = CustomerInfo.class.getSimpleName();
	
	private String customerId;
	private String nickName;
	private String identity;
	private String mobile;
	
	private String workConditions;

	private String province;
	private String city;
	private String businessLicense;
	private String businessName;
	
	/**
	 * Read from the lowercase key scantotalnum; stays 0 when absent, and -1 makes toJson produce
	 * no fields at all.
	 */
	private int scanTotalNum;
	
	// 头像
	private String headPic;
	// qrcode 二维码
	private String qrCode;
	
	public String getCustomerId() {
		return customerId;
	}

	public void parseJson(String content) {
		try {
			JSONObject obj = new JSONObject(content);
			if (obj.has("customerId")) {
				customerId = obj.getString("customerId");
			}
			if (obj.has("nickName")) {
				nickName = obj.getString("nickName");
			}
			if (obj.has("identity")) {
				identity = obj.getString("identity");
			}
			if (obj.has("mobile")) {
				mobile = obj.getString("mobile");
			}
			
			if (obj.has("workConditions")) {
				workConditions = obj.getString("workConditions");
			}
			
			if (obj.has("province")) {
				province = obj.getString("province");
			}
			if (obj.has("city")) {
				city = obj.getString("city");
			}
			if (obj.has("businessLicense")) {
				businessLicense = obj.getString("businessLicense");
			}
			if (obj.has("businessName")) {
				businessName = obj.getString("businessName");
			}
			// getInt throws if the value is not numeric; the catch then leaves headPic and qrCode
			// unassigned for this call.
			if (obj.has("scantotalnum")) {
				scanTotalNum = obj.getInt("scantotalnum");
			}
			
			// optString yields an empty string for a missing key, so these two fields are not null
			// after a successful parse; toJson then skips them as empty.
			headPic = obj.optString("headPic");
			
			qrCode = obj.optString("QRCode");
		} catch (JSONException e) {
			Logger.timeTraceArgs(new String[] {TAG ,e.getMessage()});
		}
	}
	
	public String getNickName() {
		return nickName;
	}

	public String getIdentity() {
		return identity;
	}

	public String getMobile() {
		return mobile;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getBusinessLicense() {
		return businessLicense;
	}

	public String getBusinessName() {
		return businessName;
	}

	public int getScanTotalNum() {
		return scanTotalNum;
	}
	
	public String getHeadPic() {
		return headPic;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// A count of -1 short-circuits before any field is written, whatever the other fields
		// hold.
		if (scanTotalNum == -1) {
			return obj;
		}
		
		try {
			if (!TextUtils.isEmpty(customerId)) {
				obj.put("userID", customerId);
			}
			if (!TextUtils.isEmpty(nickName)) {
				obj.put("userName", nickName);
			}
			if (!TextUtils.isEmpty(identity)) {
				obj.put("role", identity);
			}
			if (!TextUtils.isEmpty(mobile)) {
				obj.put("mobile", mobile);
			}
			if (!TextUtils.isEmpty(workConditions)) {
				obj.put("workConditions", workConditions);
			}
			
			if (!TextUtils.isEmpty(province)) {
				obj.put("province", province);
			}
			if (!TextUtils.isEmpty(city)) {
				obj.put("city", city);
			}
			if (!TextUtils.isEmpty(businessLicense)) {
				obj.put("businessLicense", businessLicense);
			}
			if (!TextUtils.isEmpty(businessName)) {
				obj.put("businessName", businessName);
			}
			if (scanTotalNum != 0) {
				obj.put("scanNum", scanTotalNum);
			}
			
			if (!TextUtils.isEmpty(headPic)) {
				obj.put("headPic", headPic);
			}
			
			if (!TextUtils.isEmpty(qrCode)) {
				obj.put("QRCode", qrCode);
			}
		} catch (JSONException e) {
			Logger.timeTraceArgs(new String[] {TAG ,e.getMessage()});
		}
		
		return obj;
	}
}
