/*
 * Jsbridge action that stores one string pair in Preferences and echoes the value back to the
 * page; Cordova calls are not handled. The input JSON's getInterfaceInfo array holds the key at
 * index 0 and the value at index 1.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class setValueForKey extends BaseWebAction {

    private static final String TAG = setValueForKey.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) {
        return false;
    }

    @Override
    public boolean jsbridge(String interfaceInfo, JsBridgeCallback bridgeCallback) throws JSONException {
        setValueForKey(interfaceInfo,bridgeCallback);
        return true;
    }

    /**
     * 保存key和value两个string
     * @param interfaceInfo ，拿到json数组里面的两个value(key,value)
     */
    private void setValueForKey(String interfaceInfo, JsBridgeCallback bridgeCallback) throws JSONException {
        JSONObject jsonRoot = new JSONObject(interfaceInfo);
        JSONArray jsonArray = jsonRoot.getJSONArray("getInterfaceInfo");

        // get(...).toString() also accepts non-string elements; for example, the array ["count",
        // 3] stores the string "3" under "count". A missing element throws JSONException before
        // anything is saved.
        String key = jsonArray.get(0).toString();
        String value = jsonArray.get(1).toString();

        Preferences.putString(mActivity, key,value);
        // The callback receives the stored value itself, not a status flag.
        bridgeCallback.onResult(value);

    }

}
