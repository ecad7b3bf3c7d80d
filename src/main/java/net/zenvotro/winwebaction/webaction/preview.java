/*
 * Opens a file named by a web page in a viewer chosen by a type string: pdf, video or pictrue.
 * Only the jsbridge entry is handled, and cordova returns false. Local PDFs go to WinpdfHelper,
 * http or https PDFs go to the web PDF activity from WinJSBridgeHelper, videos go to an external
 * player, and pictures go to ShowPictrueActivity.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.zenvotro.component.activity.ShowPictrueActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winjsbridge.WinJSBridgeHelper;
import net.zenvotro.component.libadapter.winpdf.WinpdfHelper;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.stat.WinStatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc 打开网络文件，用预览器打开，包括 PDF、视频、图片。
 * 
 */
public class preview extends BaseWebAction {

    private static final String TAG = preview.class.getSimpleName();

    public preview() {
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback){

        return false;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) throws JSONException{

        previewFile(param);

        return true;
    }

    /**
     * 
     * @desc jsbridge方式，从param里获取参数。
     */
    private void previewFile(String param) throws JSONException {

        JSONObject js = new JSONObject(param);
        JSONArray jsarray = js.getJSONArray("getInterfaceInfo");
        String filepath = jsarray.getString(0); // 拿到需要的数据
        // param looks like {"getInterfaceInfo":[path, type]}, and both elements are required or
        // getString throws JSONException.
        String filetype = jsarray.getString(1); // 拿到需要的数据

        // Type matching is exact and case-sensitive, so any other type, such as "PDF" or
        // "picture", opens nothing yet still returns true.
        if (filetype.equals("pdf")) {

            if (!filepath.startsWith("http://") && !filepath.startsWith("https://")) {

                WinpdfHelper.openPdfPath(this.mActivity, filepath);
            } else {

                Class<?> webPdfActivityType = WinJSBridgeHelper.getWebPdfActivity();

                // When no web PDF activity is registered, remote PDFs are skipped without any
                // message.
                if ( null != webPdfActivityType ) {

                    Intent intent = new Intent(this.mActivity, webPdfActivityType);

                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", filepath);
                    intent.putExtras(bundle);

                    NaviEngine.doJumpForward(this.mActivity, intent);
                }
            }
        } 
        else if (filetype.equals("video")) {

            WinStatUtils.addEvent(this.mActivity, "FC_PLAY_VIDEO", filepath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(filepath);
            // Unlike the picture and PDF cases, this starts the implicit intent directly instead
            // of going through NaviEngine.
            intent.setDataAndType(uri, "video/mp4");
            this.mActivity.startActivity(intent); // Intent隐式调用
        } 
        else if (filetype.equals("pictrue")) {

            Intent i = new Intent(this.mActivity, ShowPictrueActivity.class);
            i.putExtra("filePath", filepath);

            NaviEngine.doJumpForward(this.mActivity, i);
        }
    }
}
