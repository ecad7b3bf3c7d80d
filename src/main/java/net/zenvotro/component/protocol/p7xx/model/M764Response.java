/*
 * Holds a contact record with a score as a Parcelable. It has only a private constructor, so
 * instances come from CREATOR reading a Parcel, and that constructor must read fields in the order
 * writeToParcel writes them.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.os.Parcel;
import android.os.Parcelable;

public class M764Response implements Parcelable {

    private String code;
    private String name;
    private String mobile;
    private String address;
    private String city;
    private String remark;
    private Float score;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        // address is written before mobile, against the declaration order, and the Parcel
        // constructor reads them in this same order.
        dest.writeString(address);
        dest.writeString(mobile);
        dest.writeString(city);
        dest.writeString(remark);
        // score is unboxed to a float for writing and boxed again when read.
        dest.writeFloat(score);
    }

    private M764Response(Parcel in) {
        code = in.readString();
        name = in.readString();
        address = in.readString();
        mobile = in.readString();
        city = in.readString();
        remark = in.readString();
        score = in.readFloat();
    }

    public static final Parcelable.Creator<M764Response> CREATOR = new Parcelable.Creator<M764Response>() {

        @Override
        public M764Response createFromParcel(Parcel source) {
            return new M764Response(source);
        }

        @Override
        public M764Response[] newArray(int size) {
            return new M764Response[size];
        }
    };
}
