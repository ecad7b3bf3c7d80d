/*
 * Holds one product as it appears in a listing or cart, with its prices, stock and counts, plus
 * the gifts and promotional products attached to it. parseJson fills it from a product JSON object
 * and builds ProdGift and ProdGiftAys lists from the nested arrays by handing each element's text
 * to their own parseJson. The object then travels between Android components as a Parcelable,
 * where writeToParcel and the Parcel constructor must keep the same field order. Local state such
 * as cartCount, sortOrder and pageIndex is set through setters rather than from JSON.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品对象信息 </br>
 * 包含此产品的信息以及 购物车
 */
public class ProdInfo implements Parcelable {

    private final static String TAG = ProdInfo.class.getSimpleName();
    /**
     * 商品ID
     */
    public String prodId;
    /**
     * 商品名称
     */
    public String prodName;
    /**
     * 商品简介
     */
    public String desc;
    /**
     * 商品图片URL地址
     */
    public String imageUrl;
    /**
     * 商品码
     */
    public String prodCode;
    /**
     * 商品数量
     */
    public int prodNum;
    /**
     * 最小起订量
     */
    private String minOrderQuantity;
    /**
     * 最小起订倍数
     */
    private String minOrderRatio;
    /**
     * 是否勾选
     */
    public String checkOut;
    /**
     * 单价
     */
    public float tPrice;
    /**
     * 添加到购物车数量
     */
    public int cartCount = 0;
    /**
     * 积分
     */
    private int point;
    /**
     * 市场价格
     */
    public String marketPrice;
    /**
     * 会员价格
     */
    public String memberPrice;
    public String carId;
    /**
     * 标记商品的排序
     */
    private int sortOrder = -1;
    /**
     * 刷新页码
     */
    private int pageIndex = 0;
    /**
     * Starts as an empty list and is replaced only when parseJson finds a non-empty "promProducts"
     * array, so the getter never returns null; it is not written to the parcel, so a rebuilt copy
     * has it empty.
     */
    private ArrayList<ProdGiftAys> promProducts = new ArrayList<ProdGiftAys>();
    /**
     * 商品价格
     */
    public String price;
    /**
     * 备注
     */
    private String remark;
    private String dealId;
    private String brandCode;
    /**
     * 现存库存大小
     */
    private int quantity;
    /**
     * 商品库存状态
     */
    private String stockStatus;
    /**
     * 库存状态描述
     */
    private String stockRemark;
    /**
     * 标记商品选择状态
     */
    private boolean selected = false;
    /**
     * Filled from the lowercase "productimage" key, separate from imageUrl.
     */
    public String productImage;
    /**
     * Null until parseJson meets a non-empty "promotions" array; after the Parcel constructor it
     * is always a list, possibly empty.
     */
    private ArrayList<ProdGift> gifts;

    public String getCarId() {
        return carId;
    }

    public void setCartCount(int cartCount) {
        this.cartCount = cartCount;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPrice() {
        return price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setCheckOut(String isCheckOut) {
        checkOut = isCheckOut;
    }

    public String getProdName() {
        return prodName;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDesc() {
        return desc;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public ProdInfo() {

    }

    /**
     * Reads each field in exactly the order writeToParcel writes it, with ints, a float and
     * strings lining up one for one. marketPrice, productImage and selected are not in the parcel,
     * so they come back null or false, and promProducts stays its initial empty list.
     */
    public ProdInfo(Parcel source) {

        prodId = source.readString();
        prodName = source.readString();
        desc = source.readString();
        imageUrl = source.readString();
        prodCode = source.readString();
        prodNum = source.readInt();
        minOrderQuantity = source.readString();
        minOrderRatio = source.readString();
        checkOut = source.readString();
        tPrice = source.readFloat();
        cartCount = source.readInt();
        point = source.readInt();
        memberPrice = source.readString();
        sortOrder = source.readInt();
        pageIndex = source.readInt();
        price = source.readString();
        remark = source.readString();
        dealId = source.readString();
        brandCode = source.readString();
        carId = source.readString();
        quantity = source.readInt();
        stockStatus = source.readString();
        stockRemark = source.readString();
        gifts = new ArrayList<ProdGift>();
        // Fills the fresh list with the entries written by writeList; the class loader is used to
        // find ProdGift when each entry is recreated.
        source.readList(gifts, getClass().getClassLoader());
    }

    /**
     * 解析商品信息json
     *
     * @param srcText 商品信息json字符串
     */
    public void parseJson(String srcText) {
        // Keys are read one by one in this order, and a JSONException at any of them, for example
        // "promotions" holding something other than an array, ends parsing with the remaining keys
        // unread and only logs the message. Fields whose keys are absent keep their earlier
        // values.
        try {
            JSONObject _prod = new JSONObject(srcText);

            if (_prod.has("prodId")) {
                prodId = _prod.getString("prodId");
            }

            if (_prod.has("carId")) {
                carId = _prod.getString("carId");
            }

            if (_prod.has("price")) {
                price = _prod.getString("price");
            }

            if (_prod.has("prodName")) {
                prodName = _prod.getString("prodName");
            }

            if (_prod.has("dealId")) {
                dealId = _prod.getString("dealId");
            }

            if (_prod.has("brandCode")) {
                brandCode = _prod.getString("brandCode");
            }

            if (_prod.has("desc")) {
                desc = _prod.getString("desc");
            }

            if (_prod.has("imageUrl")) {
                imageUrl = _prod.getString("imageUrl");
            }

            if (_prod.has("point")) {
                // The value is trimmed and a blank one leaves point unchanged, so " 12 " becomes
                // 12. Non-numeric text makes Integer.parseInt throw NumberFormatException, which
                // the JSONException handler does not catch, so it reaches the caller.
                String _point = _prod.getString("point");
                if (!TextUtils.isEmpty(_point.trim())) {
                    point = Integer.parseInt(_point.trim());
                }
            }

            if (_prod.has("productimage")) {
                productImage = _prod.getString("productimage");
            }

            if (_prod.has("prodCode")) {
                prodCode = _prod.getString("prodCode");
            }
            if (_prod.has("prodNum")) {
                // Unlike point, this text is not trimmed or checked for blank, so "" or " 3"
                // throws NumberFormatException out of parseJson; the same holds for quantity
                // below.
                prodNum = Integer.parseInt(_prod.getString("prodNum"));
            }
            if (_prod.has("minOrderQuantity")) {
                minOrderQuantity = _prod
                        .getString("minOrderQuantity");
            }
            if (_prod.has("minOrderRatio")) {
                minOrderRatio = _prod.getString("minOrderRatio");
            }
            // The JSON key is "isCheckOut" but it fills the checkOut field.
            if (_prod.has("isCheckOut")) {
                checkOut = _prod.getString("isCheckOut");
            }
            if (_prod.has("tPrice")) {
                String _tPrice = _prod.getString("tPrice");
                // Strips every fullwidth currency sign U+FFE5 before parsing, so that sign
                // followed by "12.50" becomes 12.5f, while plain "12.50" parses directly. An empty
                // value skips the stripping and makes Float.parseFloat throw
                // NumberFormatException.
                tPrice = Float.parseFloat((!TextUtils.isEmpty(_tPrice) && _tPrice
                        .contains("\uffe5")) ? (_tPrice.replaceAll("\uffe5", "")) : _tPrice);
            }

            if (_prod.has("memberPrice")) {
                memberPrice = _prod.getString("memberPrice");
            }

            // Lowercase key "marketprice", unlike the camel-case keys around it.
            if (_prod.has("marketprice")) {
                marketPrice = _prod.getString("marketprice");
            }

            if (_prod.has("quantity")) {
                quantity = Integer.parseInt(_prod.getString("quantity"));
            }

            if (_prod.has("stockStatus")) {
                stockStatus = _prod.getString("stockStatus");
            }

            if (_prod.has("stockRemark")) {
                stockRemark = _prod.getString("stockRemark");
            }

            if (_prod.has("promotions")) {
                JSONArray _arr = _prod.getJSONArray("promotions");

                // An empty array leaves the previous gifts untouched rather than clearing them; a
                // non-empty one replaces the whole list.
                if (_arr != null && _arr.length() > 0) {
                    gifts = new ArrayList<ProdGift>();
                    for (int i = 0; i < _arr.length(); i++) {
                        ProdGift _gift = new ProdGift();
                        // Each element is turned back into text and parsed by ProdGift itself;
                        // getJSONObject throws if an element is not an object, which stops
                        // parseJson.
                        _gift.parseJson(_arr.getJSONObject(i).toString());
                        gifts.add(_gift);
                    }
                }
            }

            if (_prod.has("promProducts")) {
                JSONArray _arr = _prod.getJSONArray("promProducts");

                if (_arr != null && _arr.length() > 0) {
                    // Same rule as gifts: a non-empty array replaces the list, while an empty one
                    // keeps the old entries.
                    promProducts = new ArrayList<ProdGiftAys>();
                    for (int i = 0; i < _arr.length(); i++) {
                        ProdGiftAys pgas = new ProdGiftAys();
                        pgas.parseJson(_arr.getJSONObject(i).toString());
                        promProducts.add(pgas);
                    }
                }
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getProductImage() {
        return productImage;
    }

    public String getProdCode() {
        return prodCode;
    }

    public int getProdNum() {
        return prodNum;
    }

    public String getCheckOut() {
        return checkOut;
    }

    public int getCartCount() {
        return cartCount;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getMemberPrice() {
        return memberPrice;
    }

    public String getRemark() {
        return remark;
    }

    public int getQuantity() {
        return quantity;
    }

    public ArrayList<ProdGiftAys> getPromProducts() {
        return promProducts;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Defines the parcel layout ProdInfo(Parcel) reads back; adding a field means adding it at
        // the same position in both places.
        dest.writeString(prodId);
        dest.writeString(prodName);
        dest.writeString(desc);
        dest.writeString(imageUrl);
        dest.writeString(prodCode);
        dest.writeInt(prodNum);
        dest.writeString(minOrderQuantity);
        dest.writeString(minOrderRatio);
        dest.writeString(checkOut);
        dest.writeFloat(tPrice);
        dest.writeInt(cartCount);
        dest.writeInt(point);
        dest.writeString(memberPrice);
        dest.writeInt(sortOrder);
        dest.writeInt(pageIndex);
        dest.writeString(price);
        dest.writeString(remark);
        dest.writeString(dealId);
        dest.writeString(brandCode);
        dest.writeString(carId);
        dest.writeInt(quantity);
        dest.writeString(stockStatus);
        dest.writeString(stockRemark);
        // Each gift is written as a Parcelable through its own writeToParcel, which is why the
        // Parcel constructor supplies a class loader when reading the list back.
        dest.writeList(gifts);
    }

    /**
     * Android calls this to rebuild a ProdInfo from a Parcel or to allocate an array of them.
     */
    public static final Parcelable.Creator<ProdInfo> CREATOR = new Parcelable.Creator<ProdInfo>() {

        @Override
        public ProdInfo createFromParcel(Parcel source) {
            return new ProdInfo(source);
        }

        @Override
        public ProdInfo[] newArray(int size) {
            return new ProdInfo[size];
        }
    };

}
