/*
 * Keeps shopping cart values as strings in the private "mall_shared_preference" SharedPreferences
 * file, plus an int cart count under its own key. Each get/put overload pair builds the same key
 * from its arguments, so a value can be read back only through the overload that wrote it. Writes
 * use commit, which blocks until the value is stored.
 */
package net.zenvotro.component.common;

import android.content.Context;
import android.content.SharedPreferences;

import net.zenvotro.winbase.AppContext;

/**
 * 购物车缓存
 */
public class ShoppingCartCache {

    /**
     * 读取购物车相关的缓存值
     */
    public static String getCachedValue(String cacheKey) {
        // readString returns null for a key that was never written.
        return readString(cacheKey702(cacheKey));
    }

    /**
     * 读取购物车相关的缓存值
     */
    public static String getCachedValue(String cacheKey, int id) {
        return readString(cacheKey707(cacheKey, id));
    }

    /**
     * 读取购物车相关的缓存值
     */
    public static String getCachedValue(int id) {
        return readString(cacheKey755(id));
    }

    /**
     * 读取缓存的购物车数量
     */
    public static int getCartCount() {
        // Returns 0 when no count has been stored.
        return prefs().getInt("key_shopping_cart_count", 0);
    }

    /**
     * 将购物车相关的特定值缓存
     */
    public static void putCachedValue(String cacheKey, String value) {
        writeString(cacheKey702(cacheKey), value);
    }

    /**
     * 将购物车相关的特定值缓存
     */
    public static void putCachedValue(String cacheKey, int id, String value) {
        writeString(cacheKey707(cacheKey, id), value);
    }

    /**
     * 将购物车相关的特定值缓存
     */
    public static void putCachedValue(int id, String value) {
        writeString(cacheKey755(id), value);
    }

    /**
     * 缓存购物车数量
     */
    public static void setCartCount(int count) {
        prefs().edit().putInt("key_shopping_cart_count", count).commit();
    }

    /**
     * Id 42 gives "key_mall_755_cache-42". The 707 form joins its parts with underscores, so
     * cacheKey "a" with id 3 gives "key_mall_707_cache_a_3". The 702 form appends the string after
     * a hyphen.
     */
    private static String cacheKey755(int prodCode) {
        return "key_mall_755_cache-" + prodCode;
    }

    private static String cacheKey707(String cacheKey, int prodCode) {
        return "key_mall_707_cache_" + cacheKey + "_" + prodCode;
    }

    private static String cacheKey702(String cacheKey) {
        return "key_mall_702_cache-" + cacheKey;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("mall_shared_preference", Context.MODE_PRIVATE);
    }

    public static String readString(String cacheKey) {
        return prefs().getString(cacheKey, null);
    }

    public static void writeString(String cacheKey, String value) {
        prefs().edit().putString(cacheKey, value).commit();
    }
}
