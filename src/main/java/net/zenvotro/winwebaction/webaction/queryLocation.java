/*
 * Opens a map screen for a location sent by a web page. Only jsbridge is handled, and cordova
 * returns false. showMap reads four strings from the getInterfaceInfo array and passes them as
 * extras to the activity class supplied by BaiduMapHelper.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc 查看地图功能。
 * 
 */
public class queryLocation extends BaseWebAction {

    private static final String TAG = queryLocation.class.getSimpleName();

    public queryLocation() {
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback){

        return false;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) throws JSONException{

        showMap(param);

        return true;
    }

    public void showMap(String param) throws JSONException {

        // A malformed param, or one without getInterfaceInfo, throws JSONException out of
        // jsbridge.
        JSONObject js = new JSONObject(param);
        JSONArray jsarray = js.getJSONArray("getInterfaceInfo");
        String latitude = jsarray.getString(0);
        String longitude = jsarray.getString(1);
        String distanceMin = jsarray.getString(2);
        // All four elements are required. For example, ["31.2","121.5","500","id"] becomes the
        // Latitude, Longitude, radius and keyword extras, all kept as strings.
        String adminID = jsarray.getString(3);

        Class<?> locationMapActivity = BaiduMapHelper.getLocationMapActivity();

        // With no map activity available, nothing opens but jsbridge still returns true.
        if ( null != locationMapActivity ) {

            Intent intent = new Intent(this.mActivity, locationMapActivity);
            intent.putExtra("Latitude", latitude);
            intent.putExtra("Longitude", longitude);
            intent.putExtra("radius", distanceMin);
            intent.putExtra("keyword", adminID);

            NaviEngine.doJumpForwardFinish(this.mActivity, intent);
        }
    }
}
