/*
 * Thin wrappers over SharedPreferences in private mode, in two groups. Instance methods work on
 * the file named at construction, and static methods work on the fixed file crm_common_setting.
 * Static getters fall back to 0, false or null when a key is absent. The city-code helpers use the
 * static group and store a default the first time the code is read.
 */
package net.zenvotro.winbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.zenvotro.winbase.AppContext;

public class PreferenceStore {
    private SharedPreferences prefs;
    private static  String srcName = "src_name";
    /**
     * Opens the named preferences once; every instance call reuses them.
     */
    public PreferenceStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    // 普通存储
    public long getLong(String key, long defValue){
        return prefs.getLong(key, defValue);
    }
    public String getString(String key, String defValue){
        return prefs.getString(key, defValue);
    }
    public boolean getBoolean(String key, boolean defValue){
        return prefs.getBoolean(key, defValue);
    }
    public boolean putLong(String key, long value){
        // commit writes synchronously and its result is returned, so false means the value did not
        // reach storage.
        return prefs.edit().putLong(key, value).commit();
    }
    public boolean putString(String key, String value){
        return prefs.edit().putString(key, value).commit();
    }
    public boolean putBoolean(String key, boolean value){
        return prefs.edit().putBoolean(key, value).commit();
    }
    // 根据context存储
    public static int getInt(Context context, String key){
        return context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).getInt(key, 0);
    }
    public static boolean getBoolean(Context context, String key){
        return context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).getBoolean(key, false);
    }
    /**
     * Same as getBoolean(Context, String), but with a default chosen by the caller instead of
     * false.
     */
    public static boolean getBooleanOr(Context context, String key,boolean value){
        return context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).getBoolean(key, value);
    }
    public static String getString(Context context, String key){
        return context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putInt(Context context, String key, int value){
        // The commit result is dropped here, so static callers cannot tell whether the write
        // succeeded.
        context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
    public static void putString(Context context, String key, String value){
        context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
    public static void putBoolean(Context context, String key, boolean value){
        context.getSharedPreferences("crm_common_setting",
                Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
    //获取城市编码
    public static String getCityCode(){
        // A null or empty stored code is replaced by srcName and written back. E.g. the first call
        // with nothing stored saves and returns src_name, and later calls return that stored
        // value.
        String citycode = getString(AppContext.getContext(), "citycode");
        if(TextUtils.isEmpty(citycode)){
            putString(AppContext.getContext(), "citycode", srcName);
            citycode = srcName;
        }
        return citycode;
    }
    //设置城市编码的默认值
    public static void setSrcName(String srcName){
        // Only affects codes filled in afterwards: once getCityCode has saved a default, changing
        // srcName does not change what it returns.
        PreferenceStore.srcName = srcName;
    }
    //设置城市编码
    public static void setCityCode(String city){
        putString(AppContext.getContext(), "citycode", city);
    }
}
