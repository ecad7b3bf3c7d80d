/*
 * Holds one promotional product entry, seven strings filled from a JSON object by parseJson and
 * carried between components as a Parcelable. ProdInfo builds a list of these from its
 * "promProducts" array, and only promSysNo and promDesc have getters. The Parcel constructor reads
 * the fields in the order writeToParcel writes them.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProdGiftAys implements Parcelable {

    private final static String TAG = ProdGiftAys.class.getSimpleName();
    private String sysNo;
    private String sign;
    private String promSysNo;
    private String promDesc;
    private String number;
    private String name;
    private String imageUrl;

    public ProdGiftAys() {
    }

    /**
     * Must mirror writeToParcel field by field; a Parcel carries no names, so an order mismatch
     * would shift values into the wrong fields.
     */
    public ProdGiftAys(Parcel parcel) {
        sysNo = parcel.readString();
        sign = parcel.readString();
        promSysNo = parcel.readString();
        promDesc = parcel.readString();
        number = parcel.readString();
        name = parcel.readString();
        imageUrl = parcel.readString();
    }

    public String getPromSysNo() {
        return promSysNo;
    }

    public void parseJson(String json) {
        // Keys absent from the JSON leave their fields unchanged, so a reused instance keeps older
        // values. A JSONException ends parsing early and is only logged.
        try {
            JSONObject ayeJO = new JSONObject(json);
            if (ayeJO.has("sysNo")) {
                this.sysNo = ayeJO.getString("sysNo");
            }
            if (ayeJO.has("sign")) {
                this.sign = ayeJO.getString("sign");
            }
            if (ayeJO.has("promSysNo")) {
                this.promSysNo = ayeJO.getString("promSysNo");
            }
            if (ayeJO.has("promDesc")) {
                this.promDesc = ayeJO.getString("promDesc");
            }
            if (ayeJO.has("number")) {
                this.number = ayeJO.getString("number");
            }
            if (ayeJO.has("name")) {
                this.name = ayeJO.getString("name");
            }
            if (ayeJO.has("imageUrl")) {
                this.imageUrl = ayeJO.getString("imageUrl");
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    public String getPromDesc() {
        return promDesc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the layout that the Parcel constructor reads back.
        dest.writeString(sysNo);
        dest.writeString(sign);
        dest.writeString(promSysNo);
        dest.writeString(promDesc);
        dest.writeString(number);
        dest.writeString(name);
        dest.writeString(imageUrl);
    }

    /**
     * Android calls this to rebuild an instance from a Parcel or to allocate an array of them.
     */
    public static final Creator<ProdGiftAys> CREATOR = new Creator<ProdGiftAys>() {
        @Override
        public ProdGiftAys createFromParcel(Parcel source) {
            return new ProdGiftAys(source);
        }

        @Override
        public ProdGiftAys[] newArray(int size) {
            return new ProdGiftAys[size];
        }
    };

}
