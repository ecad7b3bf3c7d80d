/*
 * Holds one address, with contact fields, a default flag and an optional province, city and area.
 * parseFromJson fills the fields from a JSON object and its nested areaInfo. toJsonObject rebuilds
 * that nested shape. The Parcel constructor and writeToParcel carry the same fifteen values in the
 * same fixed order, so an Android Parcel can pass the object between components.
 */
package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

import net.zenvotro.component.protocol.p7xx.model.JsonModel2;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook extends JsonModel2 implements Parcelable {
    private static final String TAG = AddressBook.class.getSimpleName();

    public static final Parcelable.Creator<AddressBook> CREATOR
    = new Parcelable.Creator<AddressBook>() {
        public AddressBook createFromParcel(Parcel in) {
            return new AddressBook(in);
        }

        public AddressBook[] newArray(int size) {
            return new AddressBook[size];
        }
    };

    private String customerId;
    private String mobile;
    private String phone;
    private String addressId;
    private String firstName;
    private String address1;
    private String address2;
    /**
     * The flag is read from the JSON key default. It crosses a Parcel as the text true or false.
     */
    private boolean isDefault;
    private String zip;

    private String province;
    private String city;
    private String area;
    private String areaSysNo;

    /**
     * citySysNo comes from the city's sysNo. areaName repeats the area's name.
     */
    private String citySysNo;
    private String areaName;


    public AddressBook() {
    }

    /**
     * The reads must match writeToParcel one for one and in the same order; note that city comes
     * before province. If one side gains, loses or reorders a value, every later field shifts by
     * one.
     */
    public AddressBook(Parcel in) {
        customerId = in.readString();
        mobile = in.readString();
        phone = in.readString();
        addressId = in.readString();
        firstName = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        // writeToParcel writes the flag as true or false. Boolean.parseBoolean turns any other
        // text, including null, into false.
        isDefault = Boolean.parseBoolean(in.readString());
        zip = in.readString();
        city = in.readString();
        province = in.readString();
        area = in.readString();
        areaSysNo = in.readString();
        citySysNo = in.readString();
        areaName = in.readString();
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Fills the fields from a JSON string using the inherited opt helpers. Malformed input is only
     * logged, so any field not yet set keeps its earlier value.
     */
    public void parseFromJson(String aJson) {
        try {
            JSONObject json = new JSONObject(aJson);
            customerId = optString(json, "customerId");
            mobile = optString(json, "mobile");
            phone = optString(json, "phone");
            addressId = optString(json, "addressId");
            firstName = optString(json, "firstName");
            address1 = optString(json, "address1");
            address2 = optString(json, "address2");
            isDefault = optBoolean(json, "default");
            zip = optString(json, "zip");

            // When areaInfo or one of its nested province, city or area objects is absent, the
            // matching fields are left as they were.
            JSONObject areaInfo = optJsonObject(json, "areaInfo");
            if (null != areaInfo) {

                JSONObject p = optJsonObject(areaInfo, "province");
                if(p != null) {
                    province = optString(p, "name");
                }
                JSONObject c = optJsonObject(areaInfo, "city");
                if(c != null) {
                    city = optString(c, "name");
                    citySysNo = optString(c, "sysNo");
                }
                JSONObject a = optJsonObject(areaInfo, "area");
                if(a != null) {
                    area = optString(a, "name");
                    // area and areaName both take the same name value. A parsed object therefore
                    // always has them equal.
                    areaName = optString(a, "name");
                    areaSysNo = optString(a, "sysNo");
                }
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getPhone() {
        return phone;
    }

    public String getAddressId() {
        return addressId;
    }

    public String getFirstName() {
        return firstName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress1() {
        // A missing first address line is returned as an empty string, so callers never see null
        // here.
        return address1 == null ? "" : address1;
    }

    public String getZip() {
        return zip;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getAreaSysNo() {
        return areaSysNo;
    }

    /**
     * Writes the flat fields and nests province, city and area under areaInfo. Unlike parsing, the
     * city object carries only its name, and citySysNo and areaName are not written.
     */
    public JSONObject toJsonObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            putValue(json, "customerId", customerId);
            putValue(json, "mobile", mobile);
            putValue(json, "phone", phone);
            putValue(json, "addressId", addressId);
            putValue(json, "firstName", firstName);
            putValue(json, "address1", address1);
            putValue(json, "address2", address2);
            putValue(json, "default", isDefault);
            putValue(json, "zip", zip);


            // areaInfo is always added, even when province, city and area are unset; their nested
            // objects are then built from null values.
            JSONObject areaInfo = new JSONObject();

            JSONObject provinceJson = new JSONObject();
            putValue(provinceJson, "name", province);
            putValue(areaInfo, "province", provinceJson);

            JSONObject cityJson = new JSONObject();
            putValue(cityJson, "name", city);
            putValue(areaInfo, "city", cityJson);

            JSONObject areaJson = new JSONObject();
            putValue(areaJson, "name", area);
            putValue(areaJson, "sysNo", areaSysNo);
            putValue(areaInfo, "area", areaJson);

           putValue(json, "areaInfo", areaInfo);

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        // json is created before any put, so a JSONException still returns a non-null, partly
        // filled object.
        return json;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customerId);
        dest.writeString(mobile);
        dest.writeString(phone);
        dest.writeString(addressId);
        dest.writeString(firstName);
        dest.writeString(address1);
        dest.writeString(address2);
        // The flag is written as text by string concatenation, for example true becomes "true",
        // and parseBoolean turns it back.
        dest.writeString("" + isDefault);
        dest.writeString(zip);
        dest.writeString(city);
        dest.writeString(province);
        dest.writeString(area);
        dest.writeString(areaSysNo);
        dest.writeString(citySysNo);
        dest.writeString(areaName);
    }
}
