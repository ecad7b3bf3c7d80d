/*
 * Holds one order's details parsed from JSON, including nested dealer and saler members, a list of
 * Product731 items and a list of coupons, and moves them between Android components as a
 * Parcelable. The JSON constructor reads each key with a default. writeToParcel and the Parcel
 * constructor must list the fields in exactly the same order, because a Parcel has no field names
 * and a mismatch shifts every later read.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.Coupon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M731Response implements Parcelable{
	public List<Coupon> coupons;
	public List<Product731> products;
	public long createTime;
	public String invoiceContent;
	public String invoiceTitle;
	public String orderNo;
	public double otherTotalPrice;
	/**
	 * The "1" default lasts only until a constructor runs. The JSON constructor overwrites it with
	 * optString, so a missing payinfo key yields "", and the Parcel constructor also replaces it.
	 */
	public String payInfo = "1";
	public String receiveAddress;
	public String receiveId;
	public String receivePhone;
	public String shipInfo;
	public String soId;
	public int status;
	public double totalPrice;
	
	public int deliverEditable;
	public Member731 dealer;
	public Member731 saler;
	public String deliverDate;
	public String deliverMan;
	public String deliverMobile;
	public long endDate;
	public String arrivalDate;
	public String inviter;
	public String remark;
	public String reviewed;


	public String defaultDeliverMan;

	public M731Response(JSONObject response) throws JSONException {
		// Times are read as longs that default to 0 when absent; the string fields below default
		// to "" for a missing key.
		createTime = response.optLong("createtime");
		endDate = response.optLong("endDate");
		defaultDeliverMan = response.optString("defaultDeliverMan");
		deliverDate = response.optString("deliverDate");
		deliverMan = response.optString("deliverMan");
		deliverMobile = response.optString("deliverMobile");
		arrivalDate = response.optString("arrivalDate");
		invoiceContent = response.optString("invoicecontent");
		invoiceTitle = response.optString("invoicetitle");
		orderNo = response.optString("orderNo");
		otherTotalPrice = response.optDouble("othertotalprice", 0);
		payInfo = response.optString("payinfo");
		receiveAddress = response.optString("receiveaddress");
		receiveId = response.optString("receiveid");
		receivePhone = response.optString("receivephone");
		shipInfo = response.optString("shipinfo");
		soId = response.optString("soid");
		// A fallback of -1 marks a status that is absent or not numeric, so it can be told apart
		// from a real 0.
		status = response.optInt("status", -1);
		// A missing isDeliverEditable counts as 1.
		deliverEditable=response.optInt("isDeliverEditable",1);
		totalPrice = response.optDouble("totalprice", 0);
		inviter = response.optString("inviter");
		remark = response.optString("remark");
		reviewed = response.optString("reviewed");
		// dealer and saler stay null when their objects are absent, and the parcel code writes and
		// reads those nulls as well.
		JSONObject dealerObj = response.optJSONObject("dealer");
		if(dealerObj != null){
			dealer  = new Member731(dealerObj);
		}
		JSONObject salerobj = response.optJSONObject("saler");
		if(salerobj != null){
			saler  = new Member731(salerobj);
		}
		JSONArray productsObj = response.optJSONArray("products");
		// products and coupons stay null, not empty, when the array is missing or has no elements,
		// so readers must check for null.
		if(productsObj != null && productsObj.length() > 0){
			products = new ArrayList<Product731>();
			for(int i = 0; i < productsObj.length(); i++) {
				JSONObject productObj = productsObj.optJSONObject(i);
				products.add(new Product731(productObj));
			}
		}
		JSONArray couponsObj = response.optJSONArray("coupons");
		if(couponsObj != null && couponsObj.length() > 0){
			coupons = new ArrayList<Coupon>();
			for(int i = 0; i < couponsObj.length(); i++) {
				// Each coupon is rebuilt from its JSON text. getJSONObject throws JSONException
				// for an element that is not an object, and that exception propagates out of this
				// constructor.
				coupons.add(new Coupon(couponsObj.getJSONObject(i).toString()));
			}
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeList records a null list as a marker, so null products or coupons come back null
		// from readArrayList.
		dest.writeList(coupons);
		dest.writeList(products);
		dest.writeLong(createTime);
		dest.writeString(invoiceContent);
		dest.writeString(invoiceTitle);
		dest.writeString(orderNo);
		// totalPrice is written before otherTotalPrice, unlike the order of the field
		// declarations, and the Parcel constructor reads them in this same order.
		dest.writeDouble(totalPrice);
		dest.writeDouble(otherTotalPrice);
		dest.writeString(payInfo);
		dest.writeString(receiveAddress);
		dest.writeString(receiveId);
		dest.writeString(receivePhone);
		dest.writeString(shipInfo);
		dest.writeString(soId);
		dest.writeInt(status);
		dest.writeInt(deliverEditable);
		dest.writeParcelable(dealer, 0);
		dest.writeParcelable(saler, 0);
		dest.writeString(deliverDate);
		dest.writeString(deliverMan);
		dest.writeString(deliverMobile);
		dest.writeLong(endDate);
		dest.writeString(arrivalDate);
		dest.writeString(inviter);
		dest.writeString(remark);
		dest.writeString(reviewed);
		dest.writeString(defaultDeliverMan);
	}

	public M731Response(Parcel source) {
		// Reads must mirror writeToParcel one for one. The class loaders let the lists and the
		// members rebuild their own types.
		coupons = source.readArrayList(Coupon.class.getClassLoader());
		products = source.readArrayList(Product731.class.getClassLoader());
		createTime = source.readLong();
		invoiceContent = source.readString();
		invoiceTitle = source.readString();
		orderNo = source.readString();
		totalPrice = source.readDouble();
		otherTotalPrice = source.readDouble();
		payInfo = source.readString();		
		receiveAddress = source.readString();
		receiveId = source.readString();
		receivePhone = source.readString();
		shipInfo = source.readString();
		soId = source.readString();
		status = source.readInt();
		deliverEditable=source.readInt();
		dealer=source.readParcelable(Member731.class.getClassLoader());
		saler=source.readParcelable(Member731.class.getClassLoader());
		deliverDate=source.readString();
		deliverMan=source.readString();
		deliverMobile=source.readString();
		endDate=source.readLong();
		arrivalDate=source.readString();
		inviter=source.readString();
		remark=source.readString();
		reviewed=source.readString();
		defaultDeliverMan=source.readString();
	}
	
	public static final Parcelable.Creator<M731Response> CREATOR = new Parcelable.Creator<M731Response>() {

		@Override
		public M731Response createFromParcel(Parcel source) {
			return new M731Response(source);
		}

		@Override
		public M731Response[] newArray(int size) {
			return new M731Response[size];
		}
	};

}
