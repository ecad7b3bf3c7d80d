/*
 * Cordova action that passes its arguments to studentunionLogin and returns true; the jsbridge
 * entry returns false.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.BroadcastReceiver;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;

public class studentunionLogin extends BaseWebAction {

    private static final String TAG = studentunionLogin.class.getSimpleName();
    BroadcastReceiver mReceiver;
    private static final int REQUEST_RELOAD_CODE = 2;

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) {
        // Returns true after the handler runs, so the caller treats every Cordova call as handled.
        studentunionLogin(array, callback);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo,
                            JsBridgeCallback bridgeCallback) {
        return false;
    }

    //    学联登录
    private void studentunionLogin(JSONArray array,
                                   WinCordovaCallback callback) {
    }

}
