/*
 * Registers a user under protocolType 103 and, when registration succeeds, records a flag for the
 * first login after registering. Three constructors set the mobile, password and SMS code, plus
 * either a city id, or an email, invite code, nickname, company and optionally a POI. setBabyInfo
 * can add baby details before the body is built. buildBody writes twelve core keys, dropping any
 * whose value is null, and adds location keys only when they are non-empty. When the parser
 * reports error 0, onResult stores "first_register_login" as true in PreferenceStore.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONObject;

public class RegisterRequest extends BaseRequest {

    private String mobile;
    private String password;
    private String smsCode;
    private String inviteCode;
    private String email;
    /**
     * These optional fields start as "", so buildBody sends an empty string for them instead of
     * dropping the key, unless a constructor or setter stores null.
     */
    private String nickname = "";
    private String company = "";
    private String cityId = "";
    private String babyName = "";
    private String babyBirthday = "";
    private String babyGender = "";
    private String poi = "";
    private String longitude = "";
    private String latitude = "";
    private String accuracy = "";
    private String coordinate = "";
    
    /**
     * City-id form: email, inviteCode, nickname and company are set to "", and the baby, POI and
     * location fields keep their "" defaults.
     */
    public RegisterRequest(Context context, String mobile, String password, String smsCode, String cityId) {
        super(context);
        // All three constructors call initDefaults, which keeps protocolType 103 set in one place.
        initDefaults();

        this.password = password;
        this.mobile = mobile;
        this.smsCode = smsCode;
        this.cityId = cityId;
        this.email = "";
        this.inviteCode = "";
        this.nickname = "";
        this.company = "";
    }
    
    /**
     * Email form: cityId keeps its "" default, and poi stays "" unless the nine-argument form is
     * used.
     */
    public RegisterRequest(Context context, String mobile ,String email ,
            String password, String smsCode, String inviteCode, 
            String nickname, String company) {
        super(context);

        initDefaults();

        this.password = password;
        this.mobile = mobile;
        this.email = email;
        this.smsCode = smsCode;
        this.inviteCode = inviteCode;
        this.nickname = nickname;
        this.company = company;
    }

    /**
     * Same as the eight-argument form plus poi. A null poi here replaces the "" default and drops
     * the "poi" key.
     */
    public RegisterRequest(Context context, String mobile ,String email ,
            String password, String smsCode, String inviteCode, 
            String nickname, String company,String poi) {
        super(context);
        initDefaults();
        this.password = password;
        this.mobile = mobile;
        this.email = email;
        this.smsCode = smsCode;
        this.inviteCode = inviteCode;
        this.nickname = nickname;
        this.company = company;
        this.poi = poi;
    }

    private void initDefaults() {
        protocolType = 103;
    }

    /**
     * 设置宝宝信息
     *
     * @param name 宝宝名称
     * @param gender 宝宝性别
     * @param birth 宝宝出生日期
     */
    public void setBabyInfo(String name, String birth, String gender) {

        // The parameters run name, birth, gender. Each is applied only if non-null, so
        // setBabyInfo(name, null, null) changes only the name and keeps the earlier birthday and
        // gender.
        if (null != name) {
            this.babyName = name;
        }
        if (null != birth) {
            this.babyBirthday = birth;
        }
        if (null != gender) {
            this.babyGender = gender;
        }
    }

    /**
     * Returns the mobile exactly as the constructor received it.
     */
    public String getMobile() {
        return this.mobile;
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pwd", password);
            jo.put("userMobile", mobile);
            jo.put("userEmail", email);
            jo.put("smsCode", smsCode);
            jo.put("invitecode", inviteCode);
            jo.put("nickname", nickname);
            jo.put("company", company);
            jo.put("cityId", cityId);
            jo.put("babyName", babyName);
            jo.put("babyBrithday", babyBirthday);
            jo.put("babyGender", babyGender);
            jo.put("poi", poi);
            // TextUtils.isEmpty treats both null and "" as empty, so the default "" leaves out
            // longitude, while a value such as "121.47" would be sent as a string.
            if (!TextUtils.isEmpty(longitude)) {
                jo.put("longitude", longitude);
            }
            if (!TextUtils.isEmpty(latitude)) {
                jo.put("latitude", latitude);
            }
            if (!TextUtils.isEmpty(accuracy)) {
                jo.put("accuracy", accuracy);
            }
            if (!TextUtils.isEmpty(coordinate)) {
                jo.put("coordinate", coordinate);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }

    /**
     * Returns the password exactly as the constructor received it.
     */
    public String getPassword() {
        return this.password;
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {
        // Only error 0 writes the flag. A failure leaves any earlier "first_register_login" value
        // unchanged.
        if (parser.error == 0) {
            PreferenceStore.putBoolean(context, "first_register_login", true);
        }
    }
}
