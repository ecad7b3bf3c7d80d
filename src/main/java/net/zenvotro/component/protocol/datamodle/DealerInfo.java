/*
 * Holds a dealer id, a deal tip, a dealer name and an online-payment flag. parseFromJson copies
 * each lowercase key only when it is present, and reads the flag from a nested payInfo object. The
 * values pass through a Parcel in one fixed order.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DealerInfo implements Parcelable {
    private static final String TAG = DealerInfo.class.getSimpleName();

    public static final Parcelable.Creator<DealerInfo> CREATOR
            = new Parcelable.Creator<DealerInfo>() {
        public DealerInfo createFromParcel(Parcel in) {
            return new DealerInfo(in);
        }

        public DealerInfo[] newArray(int size) {
            return new DealerInfo[size];
        }
    };

    private String dealerId;

    private String dealTip;

    private String dealerName;

    /**
     * The flag is kept as text, exactly as the JSON holds it, and is not turned into a boolean.
     */
    private String isOnline;

    public DealerInfo() {}

    /**
     * Reads the values in the order writeToParcel writes them: id, tip, name, then online flag.
     */
    protected DealerInfo(Parcel in) {
        dealerId = in.readString();
        dealTip = in.readString();
        dealerName = in.readString();
        isOnline = in.readString();
    }

    public void parseFromJson(String aJson) {
        try {
            JSONObject mJsonObject = new JSONObject(aJson);
            // A key that is absent leaves its field unchanged. It is not reset to null, so calling
            // this again on an object that is already filled keeps the older value.
            if (mJsonObject.has("dealerid")) {
                dealerId = mJsonObject.getString("dealerid");
            }

            if (mJsonObject.has("dealername")) {
                dealerName = mJsonObject.getString("dealername");
            }

            if (mJsonObject.has("dealtip")) {
                dealTip = mJsonObject.getString("dealtip");
            }

            // optJSONObject gives null when payInfo is missing or not an object. In that case the
            // flag is left alone.
            JSONObject payInfo = mJsonObject.optJSONObject("payInfo");
            if (payInfo != null) {
                // Android's optString returns an empty string when isOnline is missing inside
                // payInfo.
                isOnline = payInfo.optString("isOnline");
            }
        } catch (JSONException e) {
            // A failure stops the parse where it occurred, and the fields already copied are kept.
            Logger.timeTraceArgs(TAG, e.getMessage());

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dealerId);
        dest.writeString(dealTip);
        dest.writeString(dealerName);
        dest.writeString(isOnline);
    }
}
