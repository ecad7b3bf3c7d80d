/*
 * Decides whether every top-level key and value of one JSON object also appears in another.
 * isJsonSubset walks the subset's keys and hands each pair of values to jsonEquals, which compares
 * recursively. Only the top level is a subset test, and nested objects and arrays must match
 * exactly.
 */
package net.zenvotro.winbase.util;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();

    public static boolean isJsonSubset(final String superJson, final String subJson) {
        // Before any parsing, two null or identical strings count as a subset, an empty superset
        // fails and an empty subset passes.
        if (TextUtils.equals(superJson, subJson)) {
            return true;
        }

        if (TextUtils.isEmpty(superJson)) {
            return false;
        }

        if (TextUtils.isEmpty(subJson)) {
            return true;
        }

        try {
            JSONObject superObject = new JSONObject(superJson);
            JSONObject subObject = new JSONObject(subJson);

            // Key order does not matter: {"b":2} is a subset of {"a":1,"b":2}, but {"b":"2"} is
            // not, because the string and the number differ. Either string failing to parse as an
            // object gives false.
            Iterator<String> iterator = subObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                if (!superObject.has(key)) {
                    return false;
                }

                Object superValue = superObject.get(key);
                Object subValue = subObject.get(key);

                if (superValue == null) {
                    if (subValue != null) {
                        return false;
                    }
                }else {
                    if (subValue == null) {
                        return false;
                    }

                    if (!jsonEquals(superValue, subValue)) {
                        return false;
                    }
                }
            }
        }catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Objects match when they have the same size and every key of a has an equal value in b.
     * Arrays match element by element in order, so [1,2] differs from [2,1]. Other values use
     * equals, so Integer 1 and Double 1.0 differ.
     */
    private static boolean jsonEquals(Object a, Object b) throws JSONException {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            if (x.length() != y.length()) {
                return false;
            }
            Iterator<String> it = x.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!y.has(k) || !jsonEquals(x.get(k), y.get(k))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!jsonEquals(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }
}
