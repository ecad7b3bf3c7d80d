/*
 * Uploads downloaded files packed as a zip for an H5 page, over the JS bridge only; cordova
 * declines by returning false. uploadFile packs the files with ZipDownloader and wraps them in a
 * TopicPost for the current customer, tagged with mType. It then sends the post with sendForced.
 * The listener hides the progress dialog and reacts to the error code. Whatever the outcome, it
 * deletes the zip.
 */
package net.zenvotro.winwebaction.webaction;

import android.os.Handler;
import android.os.Looper;

import net.zenvotro.component.common.ZipDownloader;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.award.TopicPost;
import net.zenvotro.component.protocol.datamodle.ZipPackage;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5上传文件相关
 */
public class upload extends BaseWebAction {
    private static final String TAG = upload.class.getSimpleName();

    /**
     * Type names sent with the post; in this class it is only ever the initial empty string.
     */
    private String mType = "";

    private void uploadFile(String arg) throws JSONException {
        JSONObject jsonObject = new JSONObject(arg);
        // If args is not an object holding a "getInterfaceInfo" array, this throws before anything
        // is packed.
        JSONArray jsonArray = jsonObject.getJSONArray("getInterfaceInfo");

        //打包
        ZipPackage zipPackage = ZipDownloader.packDownloadedZip();//打包封存ZIP文件

        final TopicPost tp = new TopicPost(mActivity,UserManager.getInstance(mActivity).getCurrentUser().getCustomerId(),zipPackage);
        tp.setTypeNames(mType);
        tp.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int protocol, ResponseParser data, String taskTo) {
                hideProgressDialog();

                if(data.error == 0){
                    // Posting to the main looper runs the toast and finish() on the UI thread,
                    // whichever thread delivers the listener call.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showMessage(mActivity, "文件上传成功");
                            mActivity.finish();
                        }
                    });
                }else{
                    // A non-zero error is shown as a toast mapped through ErrorCodes, and the
                    // activity stays open.
                    ToastHelper.showMessage(mActivity,ErrorCodes.getErrorMessage(data.error));
                }

                // Cleanup runs in both branches. On success it can run before the posted runnable
                // executes.
                ZipDownloader.deleteZipFile();//删除存zip文件夹
            }
        });

        tp.sendForced();
    }

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) {
        return false;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) throws JSONException {
        uploadFile(args);
        return true;
    }
}
