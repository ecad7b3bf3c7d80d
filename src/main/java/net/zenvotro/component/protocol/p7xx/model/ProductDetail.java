/*
 * Builds a product-detail model from one JSON object through the JsonModel2 helpers. It reads
 * scalar text and counts, formats the market and member prices with "#.00", and fills four
 * optional lists of inner types: large images, attributes, grouped attributes and promotions. Each
 * list is created only when its array is present and non-empty, so it stays null otherwise. Each
 * inner constructor reads its own keys from one array element. Both price fields are always
 * assigned, so their getters return text after construction.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品详情
 */
public class ProductDetail extends JsonModel2 {
	/**
	 * Gives exactly two fraction digits with no forced integer digit, so 3 becomes "3.00" and 0.8
	 * becomes ".80".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("#.00");
	
	private String imageUrl;
	private String brandName;
	private String marketPrice;
    private String memberPrice;
    private String prodName;
    private String prodCode;
    private String subHead;
    private String prodDetailDesc;
    private int limitNum;
    private String prodPromotion;
    private String prodTrait;
    private String qrcode;
    private int quantity;
    private int commentCount;
    private String prodSimpleDesc;
    private String prodId;
    private String groupTitle;
	private List<ProductImage> largeImages;//大图
	private List<ProductAttribute> attributes;//属性
	private List<GroupAttribute> groupAttributes;//属性组
    private String pricePromotion;
    private String pricePromotionTime;
    private List<PromotionItem> promotions;//促销
    private int vouchFlag;
    private String vouchShopName;
    private String videoUrl;//视频

    /**
     * Package-private, unlike the other inner types; one is built from each element of the
     * "prodPromotion" array.
     */
    class PromotionItem {
        private String content;//优惠详情
        private String title;//优惠名

        public PromotionItem(JSONObject prom) throws JSONException {
            content = optString(prom, "content");
            title = optString(prom, "title");
        }
    }

    public class ProductImage {
        private String largeImgUrl;
        private String smallImgUrl;
        private String secondImgUrl;
        private String imgDesc;
        
        public ProductImage(JSONObject image) throws JSONException {
        	// The JSON keys carry a "prod" prefix that the field names drop.
        	largeImgUrl = optString(image, "prodLargeImgUrl");
            smallImgUrl = optString(image, "prodSmallImgUrl");
            secondImgUrl = optString(image, "prodSecondImgUrl");
            imgDesc = optString(image, "prodImgDesc");
        }

        public String getLargeImgUrl() {
            return largeImgUrl;
        }
    }

	public class ProductAttribute {
		private String attValue;
		private String name;
		
		public ProductAttribute(JSONObject attribute) throws JSONException {
			// This class reads the lower-case key "attvalue", while GroupAttribute reads
			// "attValue"; the two parse differently cased keys.
			attValue = optString(attribute, "attvalue");
			name = optString(attribute, "name");
		}
	}

	public class GroupAttribute {
		private String attValue;
		private String attName;

		public GroupAttribute(JSONObject json) throws JSONException {
			attValue = optString(json, "attValue");
			attName = optString(json, "attName");
		}

		public String getAttName() {
			return attName;
		}

		public String getAttValue() {
			return attValue;
		}
	}
	
	public ProductDetail(JSONObject json) throws JSONException {
		brandName = optString(json, "brandName");
		imageUrl = optString(json, "imageUrl");
		// The inherited optDouble is called with no default argument. The local minPrice carries
		// the memberPrice value.
		double mPrice = optDouble(json, "marketPrice");
		double minPrice = optDouble(json, "memberPrice");
		marketPrice = priceFormat.format(mPrice);
		memberPrice = priceFormat.format(minPrice);
		
		prodName = optString(json, "prodName");
		prodCode = optString(json, "prodCode");
		subHead = optString(json, "subHead");
		prodDetailDesc = optString(json, "prodDetailDesc");
		limitNum = optInt(json, "limitNum", 0);
		// The same "prodPromotion" key is read again further down as an array for the promotions
		// list.
		prodPromotion = optString(json, "prodPromotion");
		prodTrait = optString(json, "prodTrait");
		qrcode = optString(json, "qrcode");
		quantity = optInt(json, "quantity", 0);
		commentCount = optInt(json, "commentCount", 0);
		prodSimpleDesc = optString(json, "prodSimpleDesc");
		prodId = optString(json, "prodId");
		groupTitle = optString(json, "groupTitle");
		
		// The list keeps JSON order, so element 0 of getLargeImages is the first image sent; the
		// list is null when the array is missing or empty.
		JSONArray jsonLargeImages = optJsonArray(json, "largeImages");
		if (jsonLargeImages != null && jsonLargeImages.length() > 0) {
			largeImages = new ArrayList<ProductImage>();
			for (int i = 0; i < jsonLargeImages.length(); i++) {
				largeImages.add(new ProductImage(jsonLargeImages.getJSONObject(i)));
			}
		}

		JSONArray jsonAttribute = optJsonArray(json,"attribute");
		if (jsonAttribute != null && jsonAttribute.length() > 0) {
			attributes = new ArrayList<ProductAttribute>();
			for (int i = 0; i < jsonAttribute.length(); i++) {
				attributes.add(new ProductAttribute(jsonAttribute.getJSONObject(i)));
			}
		}

		JSONArray groupAttribute = optJsonArray(json, "groupAttribute");
		if (groupAttribute != null && groupAttribute.length() > 0) {
			groupAttributes = new ArrayList<GroupAttribute>();
			for (int i = 0; i < groupAttribute.length(); i++) {
				groupAttributes.add(new GroupAttribute(groupAttribute.getJSONObject(i)));
			}
		}

		pricePromotion = optString(json, "pricePromotion");
		pricePromotionTime = optString(json, "pricePromotionTime");

        JSONArray jsonPromotions = optJsonArray(json, "prodPromotion");
        if (jsonPromotions != null && jsonPromotions.length() > 0) {
            promotions = new ArrayList<PromotionItem>();
            for (int i = 0; i < jsonPromotions.length(); i++) {
                promotions.add(new PromotionItem(jsonPromotions.getJSONObject(i)));
            }
        }

        // The key "isVouch" is stored as an int in vouchFlag, with 0 as the default.
        vouchFlag = optInt(json, "isVouch", 0);
        vouchShopName = optString(json, "vouchShopName");

        videoUrl = optString(json, "videoUrl");
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMarketPrice() {
		return marketPrice;
	}

	public String getMemberPrice() {
		return memberPrice;
	}

	public String getProdName() {
		return prodName;
	}

	public String getProdCode() {
		return prodCode;
	}

	public String getProdDetailDesc() {
		return prodDetailDesc;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public String getGroupTitle() {
		return groupTitle;
	}

	public List<ProductImage> getLargeImages() {
		return largeImages;
	}

	public List<GroupAttribute> getGroupAttributes() {
		return groupAttributes;
	}

	public String getVideoUrl() {
		return videoUrl;
	}
}
