/*
 * Shares content through MallApi.shareWithOptions for both Cordova and jsbridge calls. Both parse
 * the same positional array of text, image URL, link, title and site, with only the text required.
 * The title falls back to the app name, and the site is converted by WinShareSDKHelper.getPlatform
 * before sharing. Both entries then return the input array to the page.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class share extends BaseWebAction {

    private static final String TAG = share.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array, WinCordovaCallback callback)
            throws JSONException {
        share(array, callback);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo, JsBridgeCallback bridgeCallback)
            throws JSONException {
        share(interfaceInfo, bridgeCallback);
        return true;
    }

    /**
     * Jsbridge variant: the array is taken from getInterfaceInfo in the JSON message, and
     * getJSONArray throws if that key is missing.
     */
    private void share(String message, JsBridgeCallback bridgeCallback) throws JSONException {
        String title = null;
        String text = null;
        String imgUrl = null;
        String url = null;
        String site = null;
        JSONObject jsonRoot = new JSONObject(message);
        JSONArray array = jsonRoot.getJSONArray("getInterfaceInfo");
        // Each optional element is read only if the array is long enough. A two-element array
        // [text, imgUrl] leaves url, title and site null before the fallbacks below. An empty
        // array skips sharing.
        if (null != array && array.length() >= 1) {
            text = array.getString(0);//描述
            if (array.length() > 1) {
                imgUrl = array.getString(1);//图片地址
            }
            if (array.length() > 2) {
                url = array.getString(2);//分享链接
            }
            if (array.length() > 3) {
                title = array.getString(3);//分享标题
            }
            // A fourth element supplies the title; without one, app_name is used.
            if (title == null) {
                title = mActivity.getString(R.string.app_name);
            }
            if (array.length() > 4) {
                site = array.getString(4);//分享渠道
            }
            //传入site
            site = WinShareSDKHelper.getPlatform(mActivity, site);


            // site has already passed through getPlatform even when no fifth element was given, so
            // getPlatform's result for null decides the platform in that case.
            MallApi.shareWithOptions(mActivity, title, text, imgUrl, url, site, null);
        }

        // The page gets the raw array back as a string whether or not sharing ran.
        bridgeCallback.onResult(array.toString());
    }


    /**
     * Cordova variant: the same positional rules apply, but the array arrives directly and goes
     * back through onArrayResult.
     */
    private void share(JSONArray array, WinCordovaCallback callback)
            throws JSONException {
        String title = null;
        String text = null;
        String imgUrl = null;
        String url = null;
        String site = null;
        // A null or empty array skips sharing and is still passed unchanged to onArrayResult
        // below.
        if (null != array && array.length() >= 1) {
            text = array.getString(0);
            if (array.length() > 1) {
                imgUrl = array.getString(1);
            }
            if (array.length() > 2) {
                url = array.getString(2);
            }
            if (array.length() > 3) {
                title = array.getString(3);
            }
            if (title == null) {
                title = mActivity.getString(R.string.app_name);
            }
            if (array.length() > 4) {
                site = array.getString(4);
            }
            //传入site
            site = WinShareSDKHelper.getPlatform(mActivity, site);


            MallApi.shareWithOptions(mActivity, title, text, imgUrl, url, site, null);
        }

        callback.onArrayResult(array);

    }

}
