/*
 * Parses the reply to an order submission inside parse, which must run before the getters return
 * anything but null. It reads the order fields, copies an optional "alipay" object into a
 * PayInfo2, hands an optional "weixinpay" object to WeixinPay.parse, and builds a BrandResponse
 * for each "errorInfo" element. A JSONException is logged with the class name as its tag and not
 * rethrown. Fields read before the failing step keep their new values; later ones stay as they
 * were.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class PayOrderResponse extends JsonModel2 {
	private static final String TAG = PayOrderResponse.class.getSimpleName();
	
	private String orderNo;
	private String orderName;
	private String orderContent;
	private String orderCost;
	private String backUrl;
	private String result;
	private String resultMsg;
	
	private PayInfo2 alipayInfo;
	private WeixinPay weixinPay;

	private String prepayId;
	private String nonceStr;
	private String timeStamp;
	private String packageName;
	private String sign;
	
	private List<BrandResponse> errorInfos;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	public String getOrderCost() {
		return orderCost;
	}

	public void setOrderCost(String orderCost) {
		this.orderCost = orderCost;
	}

	public String getBackUrl() {
		return backUrl;
	}

	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}

	public String getResultMsg() {
		return resultMsg;
	}
	
	public PayOrderResponse() {
		
	}

	public void parse(String json) {
		try
		{
			JSONObject orderResult = new JSONObject(json);
			
			orderNo = optString(orderResult, "orderNo");
			orderName = optString(orderResult, "orderName");
			orderName = optString(orderResult, "orderName");
			
			orderContent = optString(orderResult, "orderContent");
			backUrl = optString(orderResult, "backUrl");
			result = optString(orderResult, "result");
			resultMsg = optString(orderResult, "resultMsg");
			orderCost = optString(orderResult, "orderCost");
			
			JSONObject alipay = optJsonObject(orderResult, "alipay");
			// The sub-model is created only when the key is present, otherwise alipayInfo stays
			// null. Each of the four keys goes to one numbered setter, in the order shown.
			if (alipay != null) {
				alipayInfo = new PayInfo2();
				alipayInfo.setText1(optString(alipay, "alipayparter"));
				alipayInfo.setText2(optString(alipay, "alipayseller"));
				alipayInfo.setText3(optString(alipay, "alipayprivatekey"));
				alipayInfo.setText4(optString(alipay, "alipaypublickey"));
			}
			
			JSONObject weixinpay = optJsonObject(orderResult, "weixinpay");
			if (weixinpay != null) {
				this.weixinPay = new WeixinPay();
				// Turned back into text because WeixinPay.parse takes a string, not a JSONObject.
				weixinPay.parse(weixinpay.toString());
			}
			
			JSONArray errorInfosArr = optJsonArray(orderResult, 	"errorInfo");
			
			// A missing key leaves errorInfos null. A present but empty array gives an empty list,
			// unlike the other parsers here, which leave their lists null.
			if (errorInfosArr != null) {
				errorInfos = new ArrayList<BrandResponse>();
				for (int i = 0; i < errorInfosArr.length(); i++) {
					BrandResponse resp = new BrandResponse();
					// BrandResponse swallows its own parse errors, so an element whose text isn't
					// a valid object still adds an entry, with its fields unset, and the loop goes
					// on.
					resp.parse(errorInfosArr.getString(i));
					errorInfos.add(resp);
				}
			}
			
			prepayId = optString(orderResult, "prepayId");
			nonceStr = optString(orderResult, "nonceStr");
			timeStamp = optString(orderResult, "timeStamp");
			// The JSON key is "package", a Java keyword, hence the field name packageName.
			packageName = optString(orderResult, "package");
			sign = optString(orderResult, "sign");
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

	public PayInfo2 getAlipayInfo() {
		return alipayInfo;
	}
	
	public WeixinPay getWeixinPay() {
		return weixinPay;
	}


	public String getPrepayId() {
		return prepayId;
	}

	public String getNonceStr() {
		return nonceStr;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public String getSign() {
		return sign;
	}
}
