package net.zenvotro.winbase.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import net.zenvotro.winbase.util.CryptoUtils;

/**
 * winbase 共享信息存储（加密）
 *
 *
 */
public class Preferences {
    
    /**
     * Read by every string getter and putter below. Values written under one setting come back
     * still transformed, or raw, when read under the other, so set it once at startup.
     */
    public static boolean encrypted = false;
    
    /**
     * 初始化时，设置是否加密
     * @param b
     */
    public static void setEncrypted(boolean b) {
        encrypted = b;
    }
    
    /**
     * 通过key获取共享存储值
     * 如果encrypted == true，
     * 对所有除wifi_mac之外的key，
     * 使用固定密钥进行解密
     * @param ctx
     * @param key
     * @return
     */
    public static String getString(Context ctx, String key) {
        String result = null;
        SharedPreferences sp = ctx.getSharedPreferences("winbase_shared", Context.MODE_PRIVATE);
        // "wifi_mac" is always stored and read as plain text in winbase_shared, whatever the flag.
        if (Preferences.encrypted && !"wifi_mac".equals(key)) {
            String val = sp.getString(key, null);
            if (val != null) {
                // Must use the same key as the putters for a value to round-trip.
                result = CryptoUtils.xorString(val, "prefs-key.example");
            }
        } else {
            result = sp.getString(key, null);
        }
        
        return result;
    }
    
    /**
     * 存储key-value
     * 如果encrypted == true，
     * 对所有除wifi_mac之外的key，
     * 使用固定密钥进行加密
     * @param ctx
     * @param key
     * @param val
     */
    public static void putString(Context ctx, String key, String val) {
        SharedPreferences sp = ctx.getSharedPreferences("winbase_shared", Context.MODE_PRIVATE);
        if (Preferences.encrypted && !"wifi_mac".equals(key)) {
            // With the flag on, a null value writes nothing and the old value stays. With it off,
            // SharedPreferences treats a null string as removing the key.
            if (val != null) {
                String secVal = CryptoUtils.xorString(val, "prefs-key.example");
                // commit() writes synchronously and blocks the calling thread until the value is
                // stored.
                sp.edit().putString(key, secVal).commit(); 
            }
        } else {
            sp.edit().putString(key, val).commit();
        }
    }
    
    /**
     * 根据指定文件名，存储key-value
     * 如果encrypted == true，
     * 对所有key使用固定密钥进行加密
     * @param ctx Android Context
     * @param key
     * @param val
     * @param filename
     */
    public static void putStringInNamedPrefs(Context ctx, String key, String val, String filename) {
        SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // No key is exempt in a named file. Readers of this file get the transformed text back and
        // must reverse it with the same key.
        if (encrypted) {
            if (val != null) {
                String secVal = CryptoUtils.xorString(val, "prefs-key.example");
                sp.edit().putString(key, secVal).commit(); 
            }
        } else {
            sp.edit().putString(key, val).commit();
        }
    }
    
    /**
     * 获取存储key-value值，如果没有，赋默认值
     * @param ctx
     * @param key
     * @param val
     * @return
     */
    public static boolean getBoolean(Context ctx, String key, boolean val) {
        // Booleans and ints are never transformed, whatever the flag.
        SharedPreferences sp = ctx.getSharedPreferences("winbase_shared", Context.MODE_PRIVATE);
        return sp.getBoolean(key, val);
    }
    
    /**
     * 存储key-value
     * @param ctx
     * @param key
     * @param val
     */
    public static void putBoolean(Context ctx, String key, boolean val) {
        SharedPreferences sp = ctx.getSharedPreferences("winbase_shared", Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, val).commit(); 
    }
    
    /**
     * 存储key-value
     * @param ctx
     * @param key
     * @param val
     */
    public static void putInt(Context ctx, String key, int val) {
        SharedPreferences sp = ctx.getSharedPreferences("winbase_shared", Context.MODE_PRIVATE);
        sp.edit().putInt(key, val).commit(); 
    }
    
    /**
     * 获取key-value
     * @param ctx
     * @param key
     * @return
     */
    public static int getInt(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("winbase_shared", Context.MODE_PRIVATE);
        // -1 is returned for an absent key, so a stored -1 cannot be told apart from a missing
        // one.
        return sp.getInt(key, -1);
    }
    
}
