/*
 * Holds an order's descriptive, result and payment values as plain strings, plus order items,
 * coupons and gifts kept as raw JSONArray values. The class parses nothing; a caller fills it one
 * field at a time through setters. shopName, shopId, couponCode, couponDesc, sellerNote, extraNote
 * and the three arrays have getters but no setters, and nothing in this class assigns them.
 */
package net.zenvotro.component.protocol.p7xx.model;

import org.json.JSONArray;

public class OrderDetail {
	private String orderNo;
	private String orderName;
	private String orderContent;
	/**
	 * Kept as a string, so no rounding or formatting is applied; the getter returns exactly what
	 * the setter received.
	 */
	private String orderCost;
	private String backUrl;
	private String result;
	private String resultMsg;

	/**
	 * These five match the prepayId, nonceStr, timeStamp, package and sign values that
	 * PayOrderResponse reads from its top-level JSON. packageName stands in for "package", which
	 * is a Java keyword and can't be a field name.
	 */
	private String prepayId;
	private String nonceStr;
	private String timeStamp;
	private String packageName;
	private String sign;
	
	private String payStatus;
	private String payType;
	private String payDesc;
	private String payUrl;
	private String sellerNote;
	private String shopName;
	private String shopId;
	private String couponCode;
	private String couponDesc;
	/**
	 * The getters return these array objects themselves, so a caller that edits one changes what
	 * every later call sees.
	 */
	private JSONArray orderItems;
	private JSONArray couponList;
	private JSONArray giftList;
	private String extraNote;
	
	public OrderDetail () {
	}

	public String getExtraNote() {
		return extraNote;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	
	public String getShopId() {
		return shopId;
	}
	

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}
	
	public String getShopName() {
		return shopName;
	}
	

	public void setOrderContent(String orderContent) {
		this.orderContent = orderContent;
	}
	
	public String getCouponCode() {
		return couponCode;
	}
	

	public void setOrderCost(String orderCost) {
		this.orderCost = orderCost;
	}
	
	public String getCouponDesc() {
		return couponDesc;
	}
	

	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}
	
	public String getOrderNo() {
		return orderNo;
	}
	

	public void setResult(String result) {
		this.result = result;
	}
	
	public String getOrderName() {
		return orderName;
	}
	

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	
	public String getOrderContent() {
		return orderContent;
	}
	

	public void setPrepayId(String prepayId) {
		this.prepayId = prepayId;
	}
	
	public String getOrderCost() {
		return orderCost;
	}
	

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}
	
	public String getBackUrl() {
		return backUrl;
	}
	

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public String getResult() {
		return result;
	}
	

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}
	

	public void setSign(String sign) {
		this.sign = sign;
	}
	
	public String getPrepayId() {
		return prepayId;
	}
	

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}
	
	public String getNonceStr() {
		return nonceStr;
	}
	
	
	public void setPayType(String payType) {
		this.payType = payType;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}

	public void setPayDesc(String payDesc) {
		this.payDesc = payDesc;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPayUrl(String payUrl) {
		this.payUrl = payUrl;
	}


	public String getSign() {
		return sign;
	}
	

	public String getPayStatus() {
		return payStatus;
	}
	

	public String getPayType() {
		return payType;
	}
	

	public String getPayDesc() {
		return payDesc;
	}
	

	public String getPayUrl() {
		return payUrl;
	}
	

	public String getSellerNote() {
		return sellerNote;
	}

	public JSONArray getOrderItems() {
		return orderItems;
	}
	
	public JSONArray getGiftList() {
		return giftList;
	}
	
	public JSONArray getCouponList() {
		return couponList;
	}
}
