/*
 * Holds a parsed order summary: an address book, coupons, products, dealer infos, ship info and
 * pay infos, plus price and point totals kept as strings. parseJson fills it from one JSON object
 * string and hands each nested object or array element to that type's own parser.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class OrderInfo {
	
	private static final String TAG = OrderInfo.class.getSimpleName();
	
	private AddressBook addressBook;
	
	public AddressBook getAddressBook() {
		return addressBook;
	}
	
	private String orderTotalPrice;
	
	public void setOrderTotalPrice(String price) {
		this.orderTotalPrice = price;
	}
	
	
	private ArrayList<Coupon> coupons;
	
	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}
	
	private List<ProdInfo> products;
	
	private List<DealerInfo> dealerInfos;
	
	private ShipInfo shipInfo;
	
	private String shipPrice;
	
	private List<PayInfo> payInfos;
	
	private String totalProdPrice;
	
	private String orderTotalPoint;
	
	private String totalPrice;
	
	/**
	 * Each section is read only when its key exists, and each present list section replaces the
	 * old list with a fresh one, so calling parseJson again keeps earlier values for absent keys.
	 * Nested arrays are fetched as strings and reparsed with new JSONArray. A JSONException stops
	 * parsing at that point and is logged; sections read before it stay set.
	 */
	public void parseJson(String json) {
		
		try {
			JSONObject jObj = new JSONObject(json);
			
			if(jObj.has("addressBook")) {
				addressBook = new AddressBook();				
				addressBook.parseFromJson(jObj.getString("addressBook"));
			}
			
			if(jObj.has("coupons")) {
				coupons = new ArrayList<Coupon>();
				JSONArray couponArray = new JSONArray(jObj.getString("coupons"));
				for (int i = 0; i < couponArray.length(); i++) {
					// Coupon parses its element string in its constructor, while the other element
					// types are built empty and then parse.
					Coupon couponInfo = new Coupon(couponArray.getString(i));
					if(couponInfo != null) {
						coupons.add(couponInfo);
					}
				}
			}
			
			if(jObj.has("products")) {
				products = new ArrayList<ProdInfo>();
				JSONArray prodArray = new JSONArray(jObj.getString("products"));
				for (int i = 0; i < prodArray.length(); i++) {
					ProdInfo prodInfo = new ProdInfo();
					prodInfo.parseJson(prodArray.getString(i));
					if(prodInfo != null) {
						products.add(prodInfo);
					}
				}
			}
			
			if (jObj.has("dealerinfo")) {
				dealerInfos = new ArrayList<DealerInfo>();
				JSONArray dlvArray = new JSONArray(jObj.getString("dealerinfo"));
				
				for (int i = 0; i < dlvArray.length(); i++) {
					DealerInfo dealerInfo = new DealerInfo();
					dealerInfo.parseFromJson(dlvArray.getString(i));
					if (dealerInfo != null) {
						dealerInfos.add(dealerInfo);
					}
				}
				
			}
			
			// ShipInfo is created whenever the key exists but filled only when its text is
			// non-empty, so an empty value yields a blank ShipInfo rather than null.
			if (jObj.has("shipInfo")) {
				shipInfo = new ShipInfo();
				String modeJson = jObj.getString("shipInfo");
				if (!TextUtils.isEmpty(modeJson)) {
					shipInfo.fillFromJson(modeJson);
				}
			}
			
			if(jObj.has("shipPrice")) {
				shipPrice = jObj.getString("shipPrice");
			}
			
			if(jObj.has("payInfo")) {
				payInfos = new ArrayList<PayInfo>();			
				JSONArray payInfoArray = new JSONArray(jObj.getString("payInfo"));
				for (int i = 0; i < payInfoArray.length(); i++) {
					PayInfo payInfo = new PayInfo();
					payInfo.parseJson(payInfoArray.getString(i));
					if(payInfo != null) {
						payInfos.add(payInfo);
					}
				}
			}
			
			if(jObj.has("totalProdPrice")) {
				totalProdPrice = jObj.getString("totalProdPrice");
			}
			
			if(jObj.has("orderTotalPoint")) {
				orderTotalPoint = jObj.getString("orderTotalPoint");
			}
			
			// When the key is present, this overwrites any value set earlier through
			// setOrderTotalPrice.
			if(jObj.has("orderTotalPrice")) {
				orderTotalPrice = jObj.getString("orderTotalPrice");
			}
			
			if(jObj.has("totalPrice")) {
				totalPrice = jObj.getString("totalPrice");
			}
			
		}  catch (JSONException e) {
	        Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	public List<ProdInfo> getProducts() {
		return products;
	}
	
	public ShipInfo getShipInfo() {
		return shipInfo;
	}
	
	public List<PayInfo> getPayInfos() {
		return payInfos;
	}
	
	public String getOrderTotalPoint() {
		return orderTotalPoint;
	}
	
	public String getOrderTotalPrice() {
		return orderTotalPrice;
	}
	
	public String getShipPrice() {
		return shipPrice;
	}
}
