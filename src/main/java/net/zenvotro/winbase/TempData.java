package net.zenvotro.winbase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 临时数据池，提供所有类的数据共享消息传递的能力，备注：这里的数据都是一次性使用的暂用数据，使用完请取出，否则会引起内存泄露！
 *
 */
public class TempData {

    /**
     * 存储临时数据的池<br>
     * 1) SDK 的关键字使用全局常量声明<br>
     * 2) AppUI 的关键字使用 separati.gt.a... 形式<br>
     * 3) 功能模块如果需要分享数据请不要使用 1 2中声明的关键字
     */
    private static Map<String, Object> store = new ConcurrentHashMap<String, Object>(8);

    /**
     * 暂时存储数据并，通过key即可取得该数据
     *
     * @param s     存储key
     * @param obj   数据
     */
    public static void put(String s, Object obj) {
        // ConcurrentHashMap refuses null values, so a null value is rejected here with a pointer
        // to remove(). A null key still fails inside the map with a NullPointerException.
        if (obj == null) {
            throw new java.lang.IllegalArgumentException("TempData.pub(String key, String value), value MUST NOT be null! you can use " +
                    "remove method to clear some key.");
        }
        store.put(s, obj);
    }

    /**
     * 从数据池中获取指定key的值
     *
     * @param s     存储key
     * @param obj   默认值
     * @return          存储key的值
     */
    public static <T> T getOrDefault(String s, T obj) {
        Object o = store.get(s);
        // Null values are never stored, so a null from the map means the key is absent. The cast
        // is unchecked: a value of another type fails with ClassCastException where the caller
        // uses it, not here.
        return o != null ? (T) o : obj;
    }

    /**
     * 从数据池中获取指定key的值，并默认为String类型
     *
     * @param key     存储key
     * @param defValue   默认值
     * @return          存储key的值
     */
    public static String getStringOrDefault(String key, String defValue) {
        return getOrDefault(key,
                defValue);
    }

    /**
     * 从数据池中获取指定key的值，并默认为boolean类型
     *
     * @param key     存储key
     * @param defValue   默认值
     * @return          存储key的值
     */
    public static boolean getBooleanOrDefault(String key, boolean defValue) {
        // The stored value is cast to Boolean and unboxed, so a non-Boolean value under this key
        // throws ClassCastException.
        return getOrDefault(key,
                defValue);
    }

    /**
     * 从数据池中移除指定key的值
     *
     * @param s     存储key
     * @return          存储key的值(移除前的值)
     */
    public static Object remove(String s) {
        return store.remove(s);
    }

    /**
     * 替换原有key值
     *
     * @param key       存储key
     * @param value     值
     */
    public static void replace(String key, Object value) {
        if (value == null) {
            throw new java.lang.IllegalArgumentException("TempData.pub(String key, String value), value MUST NOT be null! you can use remove " +
                    "method to clear some key.");
        }
        if (contains(key)) {
            remove(key);
        }
        store.put(key, value);
    }

    /**
     * 从池中快速获取某个值。<p/>
     * 与get不同的是，获取后会删除该key的值，即只可用一次。
     *
     * @param key             对应值的key
     *
     * @return 从TempData池中获取的值
     */
    public static Object pop(String key) {
        // This does the same as remove(): the value is handed out once, and the key no longer
        // holds it afterwards.
        return store.remove(key);
    }

    /**
     * 从池中快速获取某个值。<p/>如果key值对应的数据不存在，那么返回值为空。
     *
     * @param key             对应值的key
     *
     * @return 从TempData池中获取的值
     */
    public static Object get(String key) {
        return store.get(key);
    }

    /**
     * Returns null when the key is absent. A value of another type throws ClassCastException.
     */
    public static Integer getInteger(String key) {
        return (Integer) get(key);
    }

    public static String getString(String key) {
        return (String) get(key);
    }

    public static Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    /**
     * Because null values are excluded, this agrees with get(key) != null.
     */
    public static boolean contains(String key) {
        return store.containsKey(key);
    }
}
