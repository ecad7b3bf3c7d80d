/*
 * Lets an H5 page check login state over Cordova. A user who is not logged in is sent to the login
 * screen, and the page gets no reply. A logged-in user gets {"islogin":"true"} back. jsbridge
 * declines by returning false.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class testUserLogin extends BaseWebAction {

    private static final String TAG = testUserLogin.class.getSimpleName();

    private void testUserLogin(JSONArray arg) throws JSONException {
        // isLoggedIn is given a flag that is true only for the EDP or consumer channel.
        boolean isLoginConnection = (ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel());
        UserManager userManager = UserManager.getInstance(mActivity);
        boolean loggedIn = userManager.isLoggedIn(isLoginConnection);
        if (!loggedIn) {//未登录--用户登录
            NaviEngine.doJumpToLogin(mActivity,0);
        } else {//已登录--返回登录状态
            JSONObject jObject = new JSONObject();
            // The value is the string "true", not a JSON boolean, so page code must compare
            // strings.
            jObject.put("islogin","true");
            mCordovaCallback.onObjectResult(jObject);
        }

    }

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        testUserLogin(arg);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) {
        return false;
    }
}
