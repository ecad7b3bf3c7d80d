/*
 * Holds one coupon record as strings. It is filled either from a JSON string or from a Parcel.
 * Parsing fills every field with a default when its key is absent. The Parcel constructor and
 * writeToParcel move the twelve fields in one shared order.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon extends ModuleConstants implements Parcelable{

    private static final String TAG = Coupon.class.getSimpleName();

    public static final Parcelable.Creator<Coupon> CREATOR
            = new Parcelable.Creator<Coupon>() {
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    private String couponApply;
    private String couponCode;
    private String createTime;
    private String endTime;
    private String name;
    private String price;
    private String sysNo;
    private String couponId;
    private String couponImgUrl;
    private String dealerId;
    private String dealerName;
    private String addPrice;

    public Coupon() {}

    /**
     * Parses at construction. Malformed JSON is only logged, and every field then stays null.
     */
    public Coupon(String json) {
        parseFromJson(json);
    }

    /**
     * The read order must equal the write order in writeToParcel, field for field.
     */
    public Coupon(Parcel in) {
        couponApply = in.readString();
        couponCode = in.readString();
        createTime = in.readString();
        endTime = in.readString();
        name = in.readString();
        price = in.readString();
        sysNo = in.readString();
        couponId = in.readString();
        couponImgUrl = in.readString();
        dealerId = in.readString();
        dealerName = in.readString();
        addPrice = in.readString();
    }

    /**
     * Each key has a fallback, so a field is never null after a successful parse. Missing text
     * fields become empty strings, and the two amounts become "0".
     */
    private void parseFromJson(String aJson) {
        try {
            JSONObject mJsonObject = new JSONObject(aJson);
            couponApply = mJsonObject.optString(
                    "couponApply", "");
            couponCode = mJsonObject.optString(
                    "couponCode", "");
            createTime = mJsonObject.optString(
                    "createTime", "");
            endTime = mJsonObject.optString(
                    "endTime", "");
            name = mJsonObject.optString(
                    "name", "");
            // For example, a JSON object with no price key gives price "0", not an empty string.
            price = mJsonObject.optString(
                    "price", "0");
            sysNo = mJsonObject.optString(
                    "sysNo", "");
            couponId = mJsonObject.optString(
                    "couponId", "");
            couponImgUrl = mJsonObject.optString(
                    "couponImgUrl", "");
            dealerId = mJsonObject.optString(
                    "dealerId", "");
            // The dealerName key wins. When it is absent, the spelling dearlerName is tried, and
            // when both are absent the result is an empty string.
            dealerName = mJsonObject.optString(
                    "dealerName", mJsonObject.optString("dearlerName", ""));
            addPrice = mJsonObject.optString(
                    "addPrice", "0");

        } catch (JSONException e) {
            // Only the message is logged. The constructor returns normally with the fields unset.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(couponApply);
        dest.writeString(couponCode);
        dest.writeString(createTime);
        dest.writeString(endTime);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(sysNo);
        dest.writeString(couponId);
        dest.writeString(couponImgUrl);
        dest.writeString(dealerId);
        dest.writeString(dealerName);
        dest.writeString(addPrice);
    }
}
