package net.zenvotro.winbase.util;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();

    public static boolean isJsonSubset(final String superJson, final String subJson) {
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

                    if (!superValue.equals(subValue)) {
                        return false;
                    }
                }
            }
        }catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return true;
    }
}
