/*
 * Carries one address record with name, contact and area fields. parse fills it from JSON text and
 * toJson turns it back into a JSONObject. String fields are copied only when present on input and
 * only when non-null on output. The default flag is a boolean parsed from a string and is always
 * written. Two keys map to fields of other names: JSON "id" goes to userId, and the area id is
 * read from "areaId" or "areaid" but written only as "areaid".
 */
package net.zenvotro.component.usermgr;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址信息
 */

public class UserAddress
{

    /**
     * TAG
     */
    private static final String TAG = UserAddress.class.getSimpleName();

    private String addressId;

    private String customerId;

    private boolean isDefault;

    private String firstName;

    private String lastName;

    private String birthday;

    private String gender;

    private String province;

    private String city;

    private String address1;

    private String address2;

    private String zip;

    private String phone;

    private String phoneExt;

    private String email;

    private String userId;

    private String mobile;

    private String area;

    private String areaId;

    /**
     * 构造函数
     */
    public UserAddress(){

    }

    /**
     * 构造函数
     * @param context
     * @param body
     */
    private UserAddress(Context context, String body) {

        // A single try covers all keys, so a failure stops reading at that key and leaves the
        // later fields at their defaults.
        try {

            JSONObject jsonObject = new JSONObject(body);
            if (jsonObject.has("addressId")) {
                addressId = jsonObject.getString("addressId");
            }
            if (jsonObject.has("customerId")) {
                customerId = jsonObject.getString("customerId");
            }
            // When the key is missing, isDefault keeps its field default of false. Boolean.valueOf
            // gives true only for "true" in any letter case, so {"default":true} gives true, while
            // "yes", "1" or "" give false.
            if (jsonObject.has("default")) {
                String isDefaultStr = jsonObject.getString("default");
                if (!isDefaultStr.equals("")) {
                    isDefault = Boolean.valueOf(isDefaultStr);
                } else {
                    isDefault = false;
                }
            }
            if (jsonObject.has("firstName")) {
                firstName = jsonObject.getString("firstName");
            }
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.getString("lastName");
            }
            if (jsonObject.has("birthday")) {
                birthday = jsonObject.getString("birthday");
            }
            if (jsonObject.has("gender")) {
                gender = jsonObject.getString("gender");
            }
            if (jsonObject.has("province")) {
                province = jsonObject.getString("province");
            }
            if (jsonObject.has("city")) {
                city = jsonObject.getString("city");
            }
            if (jsonObject.has("address1")) {
                address1 = jsonObject.getString("address1");
            }
            if (jsonObject.has("address2")) {
                address2 = jsonObject.getString("address2");
            }
            if (jsonObject.has("zip")) {
                zip = jsonObject.getString("zip");
            }
            if (jsonObject.has("phone")) {
                phone = jsonObject.getString("phone");
            }
            if (jsonObject.has("phoneExt")) {
                phoneExt = jsonObject.getString("phoneExt");
            }
            if (jsonObject.has("email")) {
                email = jsonObject.getString("email");
            }
            // The JSON "id" goes to userId, not to addressId, which has its own "addressId" key.
            if (jsonObject.has("id")) {
                userId = jsonObject.getString("id");
            }
            if (jsonObject.has("mobile")) {
                mobile = jsonObject.getString("mobile");
            }
            if (jsonObject.has("area")) {
                area = jsonObject.getString("area");
            }
            if (jsonObject.has("areaId")) {
                areaId = jsonObject.getString("areaId");
            }
            // This check runs after the "areaId" one, so when both spellings are present the
            // lowercase value wins.
            if (jsonObject.has("areaid")) {
                areaId = jsonObject.getString("areaid");
            }

        } catch (JSONException exc) {
            // The exception is logged and parse still returns the partly filled address.
            Logger.timeTraceArgs(TAG, exc.getMessage());
        }

    }

    /**
     * 将json中的数据转换为UseAddress对象
     * @param context 上下文对象
     * @param jsonObjectStr json对象
     * @return    UseAddress对象
     */
    public static UserAddress parse(Context context, String jsonObjectStr) {

        // The context is passed along, but the constructor does not read it.
        return new UserAddress(context, jsonObjectStr);
    }

    /**
     * 将UseAddress对象转换为json对象
     * @param address  UseAddress对象
     * @return   json对象
     */
    public static JSONObject toJson(UserAddress address) {

        // Null string fields are skipped, so only the fields that were set appear, plus "default".
        JSONObject jsonObject = new JSONObject();

        try {
            if (address.addressId != null) {
                jsonObject.put("addressId", address.addressId);
            }
            if (address.customerId != null) {
                jsonObject.put("customerId", address.customerId);
            }
            // Always written as the string "true" or "false", so an address parsed without a
            // "default" key gains "default":"false" after a round trip.
            jsonObject.put("default", String.valueOf(address.isDefault));
            if (address.firstName != null) {
                jsonObject.put("firstName", address.firstName);
            }
            if (address.lastName != null) {
                jsonObject.put("lastName", address.lastName);
            }
            if (address.birthday != null) {
                jsonObject.put("birthday", address.birthday);
            }
            if (address.gender != null) {
                jsonObject.put("gender", address.gender);
            }
            if (address.province != null) {
                jsonObject.put("province", address.province);
            }
            if (address.city != null) {
                jsonObject.put("city", address.city);
            }
            if (address.address1 != null) {
                jsonObject.put("address1", address.address1);
            }
            if (address.address2 != null) {
                jsonObject.put("address2", address.address2);
            }
            if (address.zip != null) {
                jsonObject.put("zip", address.zip);
            }
            if (address.phone != null) {
                jsonObject.put("phone", address.phone);
            }
            if (address.phoneExt != null) {
                jsonObject.put("phoneExt", address.phoneExt);
            }
            if (address.email != null) {
                jsonObject.put("email", address.email);
            }
            if (address.userId != null) {
                // userId goes back out under "id", matching the key parse reads it from.
                jsonObject.put("id", address.userId);
            }
            if (address.mobile != null) {
                jsonObject.put("mobile", address.mobile);
            }
            if (address.area != null) {
                jsonObject.put("area", address.area);
            }
            if (address.areaId != null) {
                // Written only in lowercase, a spelling parse also accepts, so the value survives
                // a round trip whichever spelling it came in under.
                jsonObject.put("areaid", address.areaId);
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return jsonObject;
    }

    public String getAddressId() {

        return addressId;
    }

    public void setProvince(String mprovince) {

        province = mprovince;
    }

    /**
     * Accessors exist for only some fields; names, phone, email, area and ids can be set only by
     * parsing.
     */
    public void setDefault(boolean bdefault) {

        isDefault = bdefault;
    }

    public String getCustomerId() {

        return customerId;
    }

    public void setCity(String ncity) {

        city = ncity;
    }

    public void setAddress1(String naddress1) {

        address1 = naddress1;
    }

    public boolean isDefault() {

        return isDefault;
    }

    public String getLastName() {

        return lastName;
    }

    public void setZip(String mzip) {

        zip = mzip;
    }

    public String getProvince() {

        return province;
    }

    public String getCity() {

        return city;
    }

    public String getAddress1() {

        return address1;
    }

    public String getZip() {

        return zip;
    }

    public String getMobile() {

        return mobile;
    }
}
