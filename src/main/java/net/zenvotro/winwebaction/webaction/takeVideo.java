/*
 * Lets a web page record a video, through both the Cordova entry and the JS-bridge entry. Each
 * entry opens WinMovieRecorderActivity for a result under request code 1001. onActivityResult
 * later matches that code with RESULT_OK, reads the "file" extra and passes the path to
 * mCallBackFunction. The request code is the only link between launching the recorder and
 * receiving its result.
 */
package net.zenvotro.winwebaction.webaction;

import android.app.Activity;
import android.content.Intent;

import net.zenvotro.component.activity.WinMovieRecorderActivity;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.naviengine.NaviEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class takeVideo extends BaseWebAction {

    private static final String TAG = takeVideo.class.getSimpleName();
    /**
     * onActivityResult filters on this request code, so changing it changes both the launch side
     * and the result side.
     */
    private static final int TAKEVIDEO_RESULT_CODE = 1001;//录视频成功ResultCode;

    /**
     * JS-bridge entry: args must be a JSON object whose "getInterfaceInfo" array has at least one
     * element, or getString throws JSONException before the recorder opens.
     */
    private void dotakeVideo(String arg, JsBridgeCallback call) throws JSONException {//js录视频对外接口
        JSONObject jsonObject = new JSONObject(arg);
        JSONArray jsonArray = jsonObject.getJSONArray("getInterfaceInfo");
        String nonData = jsonArray.getString(0);
        Intent it = new Intent(mActivity,WinMovieRecorderActivity.class);
        NaviEngine.doJumpForwardWithResult(mActivity,it,TAKEVIDEO_RESULT_CODE);//打开录像界面
    }

    /**
     * Cordova entry: the array needs at least one element for the same reason.
     */
    private void dotakeVideo(JSONArray arg,WinCordovaCallback call) throws JSONException {//html录视频对外接口
        String nonData = arg.getString(0);
        Intent it = new Intent(mActivity,WinMovieRecorderActivity.class);
        NaviEngine.doJumpForwardWithResult(mActivity,it,TAKEVIDEO_RESULT_CODE);//打开录像界面
    }

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        dotakeVideo(arg,call);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) throws JSONException {
        dotakeVideo(args,call);
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result from the recorder launched here is consumed; returning false
        // leaves every other result to other handlers.
        if(requestCode == TAKEVIDEO_RESULT_CODE && resultCode == Activity.RESULT_OK){//录完视频绑定视频路径
            String file = data.getStringExtra("file");
            // With no callback set, the result is not consumed and the method falls through to
            // return false.
            if (mCallBackFunction != null) {
                mCallBackFunction.onResult(file);
                return true;
            }
        }
        return false;
    }
}
