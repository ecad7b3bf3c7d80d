/*
 * Opens the map start screen class returned by BaiduMapHelper for both Cordova and jsbridge calls,
 * ignoring their arguments and sending no result to the page. Navigation uses
 * NaviEngine.doJumpForwardFinish.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;

import org.json.JSONArray;

public class startLocation extends BaseWebAction {

    private static final String TAG = startLocation.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) {

        startLocation();
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo,
                            JsBridgeCallback bridgeCallback) {
        startLocation();
        return true;
    }

    private void startLocation() {
        Class<?> clazz = BaiduMapHelper.getStartMapActivity();
        // A null class skips navigation; both entries still return true.
        if (clazz != null) {
            Intent intent = new Intent(mActivity, clazz);
            NaviEngine.doJumpForwardFinish(mActivity, intent);
        }
    }


}
