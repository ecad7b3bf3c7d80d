/*
 * Starts an external video player for a URL sent by a web page, logging an FC_PLAY_VIDEO stat
 * event first. The jsbridge path plays the given URL directly. The Cordova path plays a file under
 * the cached content directory, and only when TempData marks content as local.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.net.Uri;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.stat.WinStatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc 播放视频。
 * 
 */
public class playVideo extends BaseWebAction {

    private static final String TAG = playVideo.class.getSimpleName();

    public playVideo() {
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback) throws JSONException{

        playVideocordova(args.getString(0));

        return true;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) throws JSONException{

        playUrlVideo(param);

        return true;
    }

    /**
     * 
     * @desc jsbridge方式，调用时，解析参数。
     */
    private void playUrlVideo(String param) throws JSONException {

        JSONObject js = new JSONObject(param);
        JSONArray jsarray = js.getJSONArray("getInterfaceInfo");
        // Expects {"getInterfaceInfo":[url]}. The URL is used as is, with the MIME type fixed to
        // video/mp4 for the implicit ACTION_VIEW intent.
        String url = jsarray.getString(0); // 拿到需要的数据

        WinStatUtils.addEvent(this.mActivity, "FC_PLAY_VIDEO", url);

        Intent intent = new Intent(Intent.ACTION_VIEW);  
        Uri uri = Uri.parse(url);  
        intent.setDataAndType(uri, "video/mp4");  
        this.mActivity.startActivity(intent); // Intent隐式调用
    }

    /**
     * 
     * @desc cordova方式调用，播放视频，调用第三方应用播放。
     */
    private void playVideocordova(String url) {

        // If isLocal is false or contentdir is null, nothing happens and cordova still returns
        // true.
        if (TempData.getBoolean("isLocal")) {

            String contentdir = TempData.getString("contentdir");

            if (contentdir != null) {

                String cacheFileName = "";
                if (contentdir.length() > 0) {

                    // Builds the stat label from the last folder name plus the url:
                    // "/data/app/content/" loses its final character, the text after the last
                    // slash gives "content", and url "a.mp4" yields "contenta.mp4".
                    cacheFileName = contentdir.substring(0, contentdir.length() - 1);
                    int strstart = cacheFileName.lastIndexOf("/");
                    if (strstart != -1)
                        cacheFileName = cacheFileName.substring(strstart + 1);
                    cacheFileName += url;
                } else {
                    cacheFileName = url;
                }

                WinStatUtils.addEvent(this.mActivity, "FC_PLAY_VIDEO", cacheFileName);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("file://" + contentdir + url);
                intent.setDataAndType(uri, "video/mp4");
                this.mActivity.startActivity(intent);
            }
        }
    }
}
