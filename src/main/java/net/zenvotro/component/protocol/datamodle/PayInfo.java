/*
 * Describes one payment option, filled from a JSON object by parseJson and passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must list the seven fields
 * in the same order, since a Parcel is read back by position; CREATOR is what Android calls to
 * rebuild an instance.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayInfo implements Parcelable {

    private final static String TAG = PayInfo.class.getSimpleName();
    /**
     * Stored as a boolean but carried as text both in the JSON and in the parcel.
     */
    private boolean isDefault;
    private String isOnline;
    private String payUrl;
    private String rate;
    private String sysNo;
    private String typeDesc;
    private String typeName;

    public PayInfo() {
    }

    public PayInfo(Parcel parcel) {
        // Reads back the text writeToParcel wrote with isDefault + "", so "true" returns true and
        // "false" returns false.
        isDefault = Boolean.parseBoolean(parcel.readString());
        isOnline = parcel.readString();
        payUrl = parcel.readString();
        rate = parcel.readString();
        sysNo = parcel.readString();
        typeDesc = parcel.readString();
        typeName = parcel.readString();
    }

    public String getSysNo() {
        return sysNo;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Copies each key that is present and leaves the other fields at their earlier values, so
     * calling it twice merges two objects. On a JSONException the remaining keys are skipped and
     * the message is logged.
     */
    public void parseJson(String srcText) {
        try {
            JSONObject _res = new JSONObject(srcText);
            // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
            // give false.
            if (_res.has("default")) {
                isDefault = Boolean
                        .parseBoolean(_res.getString("default"));
            }

            if (_res.has("isOnline")) {
                isOnline = _res.getString("isOnline");
            }

            if (_res.has("payUrl")) {
                payUrl = _res.getString("payUrl");
            }

            if (_res.has("rate")) {
                rate = _res.getString("rate");
            }

            if (_res.has("sysNo")) {
                sysNo = _res.getString("sysNo");
            }

            if (_res.has("typeDesc")) {
                typeDesc = _res.getString("typeDesc");
            }

            if (_res.has("typeName")) {
                typeName = _res.getString("typeName");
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
        dest.writeString(isDefault + "");
        dest.writeString(isOnline);
        dest.writeString(payUrl);
        dest.writeString(rate);
        dest.writeString(sysNo);
        dest.writeString(typeDesc);
        dest.writeString(typeName);
    }

    public static final Parcelable.Creator<PayInfo> CREATOR = new Parcelable.Creator<PayInfo>() {

        @Override
        public PayInfo createFromParcel(Parcel source) {
            return new PayInfo(source);
        }

        @Override
        public PayInfo[] newArray(int size) {
            return new PayInfo[size];
        }
    };

}
