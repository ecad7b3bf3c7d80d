/*
 * Hands a URL from a web page to an external app that handles it, through both entries. Cordova
 * reads element 0 of the array. The JS bridge parses an object and takes element 0 of its
 * "getInterfaceInfo" array. Both paths launch an identical ACTION_VIEW intent with the BROWSABLE
 * category.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.net.Uri;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class toDownloadSite extends BaseWebAction {

    private static final String TAG = toDownloadSite.class.getSimpleName();

    private void toDownloadSite(final JSONArray arg) throws JSONException {
        // A null or empty array is ignored, so no intent is started.
        if(arg != null && arg.length() > 0){
            downloadByBrowserc(arg.get(0).toString());
        }
    }

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        toDownloadSite(arg);
        return true;
    }

    /*
   启动浏览器下载
    */
    public void downloadBrowser(final String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector makes the system resolve the intent only by action,
        // category and URI.
        it.setComponent(null);
        it.setSelector(null);
        // startActivity throws ActivityNotFoundException when no installed app can open the URI.
        mActivity.startActivity(it);
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) throws JSONException {
        downloadByBrowser(args);
        return true;
    }

    /**
     * getJSONArray throws JSONException when the key is absent, so in practice the check below
     * filters only an empty array.
     */
    public void downloadByBrowser(String args) throws JSONException{
        JSONObject jsonObject = new JSONObject(args);
        JSONArray jsonArray = jsonObject.getJSONArray("getInterfaceInfo");
        if(jsonArray != null && jsonArray.length() > 0){
            downloadBrowser(jsonArray.getString(0));
        }
    }

    /*
    启动浏览器下载
     */
    public void downloadByBrowserc(final String url){
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        it.addCategory(Intent.CATEGORY_BROWSABLE);
        it.setComponent(null);
        it.setSelector(null);
        mActivity.startActivity(it);
    }
}
