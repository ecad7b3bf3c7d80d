/*
 * Holds a store id and a store name. They have getters and setters and pass through an Android
 * Parcel in a fixed order.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import net.zenvotro.winbase.json.JsonField;

/**
 * The fields carry JsonField annotations, but this class does not extend JsonModel as the others
 * in this package do.
 */
public class M359DrugStore implements Parcelable{

    @JsonField
    public String storeId;

    @JsonField
    public String storeName;

    public M359DrugStore() {}

    /**
     * Reads the id, then the name, which matches the write order in writeToParcel.
     */
    public M359DrugStore(Parcel in) {
        storeId = in.readString();
        storeName = in.readString();
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeId);
        dest.writeString(storeName);
    }

    /**
     * Lets Android rebuild instances, and arrays of them, from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<M359DrugStore> CREATOR = new Creator<M359DrugStore>() {
        public M359DrugStore createFromParcel(Parcel in) {
            return new M359DrugStore(in);
        }

        public M359DrugStore[] newArray(int size) {
            return new M359DrugStore[size];
        }
    };
}
