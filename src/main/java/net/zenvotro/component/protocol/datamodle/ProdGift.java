/*
 * Holds one promotional gift attached to a product, filled from a JSON object by parseJson and
 * then passed on either as a Parcelable or through Java serialization. ProdInfo builds these from
 * its "promotions" array. The Parcel constructor and writeToParcel must keep the same field order,
 * because a Parcel is read back by position.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品的促销赠品信息
 */
public class ProdGift implements Parcelable, Serializable {

    private final static String TAG = ProdGift.class.getSimpleName();
    private String sysNo;
    private String title;
    private String isChoose;
    private String promotionName;
    private String promotionNameNew;
    private String giftId;
    private String giftCode;
    private String giftName;
    private String giftQuantity;
    private String giftImgUrl;
    /**
     * dealerId and prodBarCode are set only by parseJson; writeToParcel does not write them, so a
     * copy rebuilt from a Parcel has both null.
     */
    private String dealerId;
    private String prodBarCode;

    public ProdGift() {
    }

    /**
     * Reads the ten strings in writeToParcel's order, giftName before giftCode; changing the order
     * on only one side would put each of those values into the other field.
     */
    public ProdGift(Parcel source) {
        sysNo = source.readString();
        title = source.readString();
        isChoose = source.readString();
        promotionName = source.readString();
        promotionNameNew = source.readString();
        giftId = source.readString();
        giftName = source.readString();
        giftCode = source.readString();
        giftQuantity = source.readString();
        giftImgUrl = source.readString();
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    /**
     * 解析收到的促销赠品信息json
     *
     * @param srcText
     */
    public void parseJson(String srcText) {
        // Each key is copied only when present, so fields missing from the JSON keep their earlier
        // values. A JSONException, such as text that is not an object, stops parsing at that
        // point; it is logged and the fields already set remain.
        try {
            JSONObject _res = new JSONObject(srcText);

            if (_res.has("sysNo")) {
                sysNo = _res.getString("sysNo");
            }

            if (_res.has("title")) {
                title = _res.getString("title");
            }

            if (_res.has("isChoose")) {
                isChoose = _res.getString("isChoose");
            }

            if (_res.has("promotionName")) {
                promotionName = _res.getString("promotionName");
            }

            if (_res.has("promotionNameNew")) {
                promotionNameNew = _res.getString("promotionNameNew");
            }

            if (_res.has("giftId")) {
                giftId = _res.getString("giftId");
            }

            if (_res.has("giftCode")) {
                giftCode = _res.getString("giftCode");
            }

            if (_res.has("giftName")) {
                giftName = _res.getString("giftName");
            }

            if (_res.has("giftQuantity")) {
                giftQuantity = _res.getString("giftQuantity");
            }

            if (_res.has("giftImgUrl")) {
                giftImgUrl = _res.getString("giftImgUrl");
            }
            if (_res.has("dealerId")) {
                dealerId = _res.getString("dealerId");
            }
            if (_res.has("prodBarCode")) {
                prodBarCode = _res.getString("prodBarCode");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout that ProdGift(Parcel) reads back.
        dest.writeString(sysNo);
        dest.writeString(title);
        dest.writeString(isChoose);
        dest.writeString(promotionName);
        dest.writeString(promotionNameNew);
        dest.writeString(giftId);
        dest.writeString(giftName);
        dest.writeString(giftCode);
        dest.writeString(giftQuantity);
        dest.writeString(giftImgUrl);
    }

    /**
     * Android calls this to turn a Parcel back into a ProdGift or to size an array of them.
     */
    public static final Creator<ProdGift> CREATOR = new Creator<ProdGift>() {

        @Override
        public ProdGift createFromParcel(Parcel source) {
            return new ProdGift(source);
        }

        @Override
        public ProdGift[] newArray(int size) {
            return new ProdGift[size];
        }
    };
}
