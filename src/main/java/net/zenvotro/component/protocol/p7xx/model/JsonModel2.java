/*
 * Base class whose protected helpers read or write a JSONObject by key. Each read helper checks
 * has(key) first and returns a fixed default (0, false or null) when the key is absent; otherwise
 * it calls the strict getter. Absence is therefore tolerated, but a present value of the wrong
 * type still throws JSONException.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *      json解析基类
 * </pre>
 */
public class JsonModel2 {

    protected int optInt(JSONObject jsonObject, String key, int defaultValue) throws JSONException {
        return jsonObject.has(key)?jsonObject.getInt(key):defaultValue;
    }

    protected String optString(JSONObject jsonObject, String key) throws JSONException {
        return (jsonObject.has(key))?jsonObject.getString(key):null;
    }

    /**
     * Skips the put when the key is null or empty or the value is null, so nothing is written for
     * those inputs.
     */
    protected void putValue(JSONObject jsonObject, String key, Object value) throws JSONException{
        if(!TextUtils.isEmpty(key) && value != null){
            jsonObject.put(key, value);
        }
    }

    protected boolean optBoolean(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key)?jsonObject.getBoolean(key):false;
    }

    protected double optDouble(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key)?jsonObject.getDouble(key):0;
    }

    protected long optLong(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key)?jsonObject.getLong(key):0;
    }

    protected JSONArray optJsonArray(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key)? jsonObject.getJSONArray(key):null;
    }

    /**
     * Unlike optJsonArray, this uses optJSONObject, so a present value that is not an object gives
     * null instead of an exception.
     */
    protected JSONObject optJsonObject(JSONObject jsonObject, String key) {
        return jsonObject.has(key) ? jsonObject.optJSONObject(key) : null;
    }
}
