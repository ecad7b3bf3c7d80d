/*
 * Maps one product entry of a list response into a serializable model, reading org.json optString
 * values with "" as the fallback for most keys. Prices are formatted to two decimals, categoryIds
 * becomes an int array, and the arrays prodOwner, unitList, promotions and pricetypeList fill
 * lists of StoreInfo, ProductUnit, ProdGift and PriceInfo. When no promotion entries arrive but
 * the prodPromotion text is non-empty, that text becomes the only gift. The no-argument
 * constructor leaves every string null while the lists start empty.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdGift;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {
	private String prodId;//商品编码
	private String imageUrl;//商品主图地址
	
	private String marketPrice;//市场价
	private String memberPrice;
	
	private String productName;//商品名称
	private String brand;
	private String brandName;//商品品牌名称
	private String brandId;
	private String brandCode;
	private String catId;//品类ID
	private String catCode;//品类编码
	private String parentCatCode;
	private String ownerType;
	private String subHead;//商品副标题
	private String sysNo;
	private String prodPromotion;//促销活动
	private String prodTrait;
	private String prodSimpleDesc;//商品简易说明
	private String prodDetailDesc;//商品详细说明

	private String prodLargeImgUrl;//商品大图地址
	private String prodSecondImgUrl;
	private String prodSmallImgUrl;//商品小图地址
	
	private String prodCode;//商品型号
	private String prodBarCode;//商品条码
	private String isSaled;
	private String prodType;//商品类型

	private int[] categoryIds;
	
	private String dealerId;
	
	private List<StoreInfo> owners = new ArrayList<StoreInfo>();
	private List<ProductUnit> units = new ArrayList<ProductUnit>();
	
	private String itemId;
	private String quantity;
	
	private String minOrderQuantity;
	private String minOrderRatio;
	private String stockStatus;
	private String stockRemark;
	
	private List<ProdGift> gifts = new ArrayList<ProdGift>();

	private List<PriceInfo> priceTypes = new ArrayList<PriceInfo>();
	/**
	 * "#.00" always prints two fraction digits but no forced integer digit, so 12.5 becomes
	 * "12.50" and 0 becomes ".00".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("#.00");

	public Product() {

	}

	public Product(JSONObject object) throws JSONException {
		brand = object.optString("brand", "");
		brandName = object.optString("brandName", "");
		brandId = object.optString("brandId", "");
		brandCode = object.optString("brandCode", "");
		catId = object.optString("catId", "");
		catCode = object.optString("catCode", "");
		parentCatCode = object.optString("parentCatCode", "");
		imageUrl = object.optString("imageUrl", "");
		// A missing or non-numeric marketPrice falls back to 0 and shows as ".00", so this field
		// is never null after this constructor.
		marketPrice = priceFormat.format(object.optDouble("marketPrice", 0));
		
		// Set only when the key exists and its text is non-empty; otherwise memberPrice stays
		// null, so getMemberPrice can return null while getMarketPrice cannot.
		if (object.has("memberPrice") && !TextUtils.isEmpty(object.getString("memberPrice")))
			memberPrice = priceFormat.format(object.optDouble("memberPrice", 0)); 
		
		// The one-argument org.json optString also falls back to "" for a missing key, the same as
		// the calls given "" explicitly.
		ownerType = object.optString("ownerType");
		// The product name comes from the key "name", and "id" fills itemId, not prodId.
		productName = object.optString("name", "");
		minOrderQuantity = object.optString("minOrderQuantity", "");
		quantity = object.optString("quantity", "");
		minOrderRatio = object.optString("minOrderRatio", "");
		prodId = object.optString("prodId", "");
		subHead = object.optString("subHead", "");
		sysNo = object.optString("sysNo", "");
		prodPromotion = object.optString("prodPromotion", "");
		prodTrait = object.optString("prodTrait", "");
		prodSimpleDesc = object.optString("prodSimpleDesc", "");
		prodDetailDesc = object.optString("prodDetailDesc", "");
		prodLargeImgUrl = object.optString("prodLargeImgUrl", "");
		prodSecondImgUrl = object.optString("prodSecondImgUrl", "");
		prodSmallImgUrl = object.optString("prodSmallImgUrl", "");
		prodCode = object.optString("prodCode", "");
		prodBarCode = object.optString("prodBarCode", "");
		isSaled = object.optString("isSaled", "");
		prodType = object.optString("prodType", "");
		itemId = object.optString("id", "");
		stockStatus = object.optString("stockStatus");
		stockRemark = object.optString("stockRemark");

		dealerId = object.optString("dealerId");

		if (object.has("categoryIds")) {
			// getJSONArray and getInt throw JSONException when the value isn't an array or an
			// element can't be read as an int, and the exception leaves this constructor.
			JSONArray categoryIdArray = object.getJSONArray("categoryIds");
			categoryIds = new int[categoryIdArray.length()];
			for (int i = 0; i < categoryIdArray.length(); i++)
				categoryIds[i] = categoryIdArray.getInt(i);
		}

		if (object.has("prodOwner")) {
			// The list is cleared first, and a key whose value is missing, empty or not an array
			// leaves it empty.
			owners.clear();
			JSONArray sellers = object.optJSONArray("prodOwner");
			if (sellers != null && sellers.length() > 0) {
				for (int i = 0; i < sellers.length(); i++) {
					JSONObject seller = sellers.getJSONObject(i);
					StoreInfo info = new StoreInfo(seller);
					owners.add(info);
				}
			}
		}

		if (object.has("unitList")) {
			units.clear();
			JSONArray array = object.optJSONArray("unitList");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject unit = array.getJSONObject(i);
					// Each unit is copied through its string form into a new JSONObject before
					// ProductUnit reads it.
					ProductUnit productUnit = new ProductUnit(new JSONObject(unit.toString()));
					units.add(productUnit);
				}
			}
		}

		if (object.has("promotions")) {
			// Unlike prodOwner and unitList, this key and pricetypeList are read with
			// getJSONArray, so a present key holding a non-array throws instead of being skipped.
			JSONArray array = object.getJSONArray("promotions");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					ProdGift gift = new ProdGift();
					gift.parseJson(array.getJSONObject(i).toString());
					this.gifts.add(gift);
				}
			}
		}

		if (object.has("pricetypeList")) {
			JSONArray array = object.getJSONArray("pricetypeList");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					PriceInfo priceInfo = new PriceInfo();
					priceInfo.parse(array.getJSONObject(i).toString());
					this.priceTypes.add(priceInfo);
				}
			}
		}
		
		// Without explicit promotions, the promotion text becomes a single gift entry
		if (this.gifts.isEmpty() && !TextUtils.isEmpty(this.prodPromotion)) {
			ProdGift gift = new ProdGift();
			gift.setPromotionName(this.prodPromotion);
			this.gifts.add(gift);
		}
	}
	
	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setSysNo(String sysNo) {
		this.sysNo = sysNo;
	}

	public String getMarketPrice() {
		return marketPrice;
	}

	public String getMemberPrice() {
		return memberPrice;
	}
	
	public String getProductName() {
		return productName;
	}

	public String getSysNo() {
		return  sysNo;
	}
}
