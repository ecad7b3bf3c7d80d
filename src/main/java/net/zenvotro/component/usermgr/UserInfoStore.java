/*
 * Reads and writes the logged-in user's cached data in Android SharedPreferences. Most of it lives
 * in the "personalInfo" file, with a separate "baPersonalInfo" file and keys kept through the
 * Preferences and PreferenceStore helpers. Server payloads (organisation info, account info, a
 * customer list) are mapped into a CustomerInfo and saved through storeUserInfo. storeUserInfo
 * also records the user id and broadcasts a profile-changed action when the stored text changes.
 * clearUserInfo wipes these files on logout but puts the first-login flag back, and every write
 * uses commit, so it finishes before the method returns.
 */
package net.zenvotro.component.usermgr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoStore {

    private static final String TAG = UserInfoStore.class.getSimpleName();

    /**
     * 获取用户首次登陆标志
     * @param context 上下文对象
     * @return 返回用户是否首次登陆
     */
    public static int getFirstLogin(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        // Returns 0 when the flag has never been stored.
        return sharedPreferences.getInt("user_first_login", 0);
    }

    /**
     * 计算字符串的MD5值，返回小写十六进制字符串，失败时返回空字符串
     */
    public static  String md5(String data) {
        String strReturn = "";
        try {
            // Digests the string's bytes in the platform default charset. The 16-byte MD5 result
            // becomes 32 lowercase hex characters, and the method returns "" only if the algorithm
            // is unavailable.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            byte[] MD5 = digest.digest();
            StringBuffer strHexString = new StringBuffer("");
            for (int i = 0; i < MD5.length; i++) {
                int b = 0xFF & MD5[i];
                if (b < 0)
                    b += 256;
                // Integer.toHexString gives a single digit for values under 16, so a zero is
                // prepended to keep each byte two characters wide; byte 0x05 becomes "05", not
                // "5".
                if (b < 16)
                    strHexString.append("0");
                strHexString.append(Integer.toHexString(b));
            }
            strReturn = strHexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return strReturn;
    }

    /**
     * 设置用户首次登陆标志
     * @param context 上下文对象
     * @param firstLogin 是否是首次登陆标志
     */
    public static void setFirstLogin(Context context, int firstLogin) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("user_first_login", firstLogin).commit();
    }

    /**
     * 保存用户信息
     * @param context 上下文对象
     * @param content 返回需要保存的用户信息
     */
    public static void storeUserInfo(Context context, String content) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        Logger.debugObjects(TAG, "storeUserInfoDirect:" + content);
        // The old value is read before it is overwritten so the new content can be compared with
        // it below.
        String originalUserInfo = sharedPreferences.getString("user_info", null);
        sharedPreferences.edit().putString("user_info", content).commit();
        // The user id is parsed from the content just saved and stored under its own key, which
        // clearUserInfo later resets to empty.
        Preferences.putString(context, "key_user_id", CustomerInfo.fromJson(context, content).getCustomerId());

        // When nothing was stored before, the old value is null and equals is false, so the first
        // save always broadcasts; saving identical text again sends nothing.
        if (!content.equals(originalUserInfo)) {
            Intent intent = new Intent();
            intent.setAction("net.zenvotro.wincrm.ACTION_USER_PROFILE_CHANGED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * 根据机构信息生成用户信息并保存，同时保存机构编码
     */
    public static void saveOrgInfo(Context context, String content, String mobile) throws JSONException{
        // Null or empty content does nothing. Otherwise the mobile number serves as both mobile
        // and customer id, and "bname", "subject", "duty", "tag" and "groups" fill custId,
        // province, city, tag and brand code. optString gives "" for a missing key, so absent
        // fields are stored as empty strings rather than failing.
        if(!TextUtils.isEmpty(content)) {
            CustomerInfo customerInfo = new CustomerInfo();
            JSONObject item = new JSONObject(content);
            customerInfo.setMobile(mobile);
            customerInfo.setCustId(item.optString("bname"));
            customerInfo.setCustomerId(mobile);
            customerInfo.setProvince(item.optString("subject"));
            customerInfo.setCity(item.optString("duty"));

            customerInfo.setTag(item.optString("tag"));
            customerInfo.setBrandCode(item.optString("groups"));

            storeUserInfo(context, CustomerInfo.toJsonArray(customerInfo).toString());
            // The same "tag" value is saved as the org code that UserRequestManager.requestOrgInfo
            // reads for its search filter.
            Preferences.putString(context, "key_org_code", item.optString("tag"));
        }
    }

    /**
     * 根据账户信息生成用户信息并保存，同时保存分组
     */
    public static void saveAccountInfo(Context context,JSONObject jsonObject) throws JSONException{
        // Unlike saveOrgInfo, this uses getString, so a missing one of the six account keys throws
        // to the caller before anything is stored. In that case "group" below is not saved either.
        if(jsonObject.has("account")) {
            CustomerInfo customerInfo = new CustomerInfo();
            JSONObject item = jsonObject.getJSONObject("account");
            customerInfo.setCustomerId(item.getString("uid"));
            customerInfo.setMobile(item.getString("phone"));
            customerInfo.setNickName(item.getString("name"));
            customerInfo.setEmail(item.getString("email"));
            customerInfo.setGender(item.getString("gender"));
            customerInfo.setOwnerCode(item.getString("title"));
            storeUserInfo(context, CustomerInfo.toJsonArray(customerInfo).toString());
        }

        if(jsonObject.has("group")) {
            // Runs whenever "group" is present, even without an "account" object.
            PreferenceStore.setCityCode(jsonObject.getString("group"));
        }
    }

    /**
     * 获取用户信息
     * @param context 上下文对象
     * @return 返回对应的json 格式信息
     */
    public static String getUserInfo(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        // Returns "" rather than null when nothing is stored.
        return sharedPreferences.getString("user_info", "");
    }

    /**
     * 保存BA用户信息
     * @param context 上下文对象
     * @param content json返回内容
     */
    public static void storeBaUserInfo(Context context, String content) {

        // The account lives in its own file; clearUserInfo clears it too, so a logout forgets it.
        SharedPreferences sharedPreferences = context.getSharedPreferences("baPersonalInfo", context.MODE_PRIVATE);
        String originalUserInfo = sharedPreferences.getString("ba_user_info", null);
        // commit writes the text synchronously, so getBaUserInfo sees it as soon as this returns.
        sharedPreferences.edit().putString("ba_user_info", content).commit();
    }

    /**
     * 获取BA用户信息
     * @param context 上下文对象
     * @return 返回BA用户信息
     */
    public static String getBaUserInfo(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("baPersonalInfo", context.MODE_PRIVATE);
        return sharedPreferences.getString("ba_user_info", "");
    }

    /**
     * 保存宝贝信息
     * @param context 上下文对象
     * @param content 宝贝信息内容
     */
    public static void storeUserWithChild(Context context, String content) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        // Stored under its own key, apart from "user_info", so it causes no broadcast and no
        // user-id update.
        sharedPreferences.edit().putString("user_withchild", content).commit();
    }

    /**
     * 获取用户积分
     * @param context 上下文对象
     * @return 返回用户积分
     */
    public static String getUserScore(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        // Returns "" when no score has been stored.
        return sharedPreferences.getString("user_score", "");
    }

    /**
     * 保存用户详细信息
     * @param context 上下文对象
     * @param content 用户详细信息
     */
    public static void storeUserDetail(Context context, String content) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        Logger.debugObjects(TAG, "storeUserDetail133Direct:" + content);
        // Kept apart from "user_info" and saved without a profile-changed broadcast.
        sharedPreferences.edit().putString("user_detail_133", content).commit();
    }

    /**
     * 获取用户宝贝信息
     * @param context   上下文对象
     * @return   返回宝贝信息
     */
    public static String getUserWithChild(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        return sharedPreferences.getString("user_withchild", "");
    }

    /**
     * 从返回内容的customer列表解析用户信息并保存
     */
    public static void storeCustomerList(Context context, String content) throws JSONException{
        // A body without a "customer" array returns silently. Otherwise the whole array text goes
        // to CustomerInfo.fromJson and is re-serialised with toJsonArray, matching the format of
        // the other save paths.
        if(!TextUtils.isEmpty(content)) {
            JSONObject item = new JSONObject(content);
            JSONArray customerList = item.optJSONArray("customer");
            if (customerList == null) {
                return;
            }
            CustomerInfo customerInfo = CustomerInfo.fromJson(context, customerList.toString());
            storeUserInfo(context, CustomerInfo.toJsonArray(customerInfo).toString());
        }
    }
    /**
     * 退出当前登录，清除用户数据
     * @param context  上下文对象
     */
    public static void clearUserInfo(Context context) {

        // The flag is read before the clear, which would drop it, and restored right after so
        // first-login state survives a logout.
        int firstLogin = getFirstLogin(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("personalInfo", context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        setFirstLogin(context, firstLogin);
        //清除订单相关信息
        sharedPreferences = context.getSharedPreferences("personalInfo_orders", context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        // 删除setting
        sharedPreferences = context.getSharedPreferences("setting_config", context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        // 清除缓存的帐户信息 (getCachedAccount), or the member would still count as logged in
        sharedPreferences = context.getSharedPreferences("baPersonalInfo", context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        // Resets the user id that storeUserInfo stored.
        Preferences.putString(context, "key_user_id", "");
    }
}
