/*
 * Starts sharing page-supplied content and tells the Cordova caller once a share-success message
 * arrives. shareContent stores an md5 value in TempData, registers listener for SHARE_SUCCESS with
 * MsgCenter, registers a point with ShareNoticeHandler and only then starts the share, so the
 * listener is in place before the share flow begins. On success the listener replies with
 * {"isshared":"true"} and sends two follow-up messages.
 */
package net.zenvotro.winwebaction.webaction;

import android.app.Activity;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.frame.membermgr.points.ShareNoticeHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareContent extends BaseWebAction {

    private static final String TAG = ShareContent.class.getSimpleName();

    /**
     * Needs at least two elements: the content at index 0 and the md5 value at index 1. A null or
     * shorter array starts nothing and never calls back.
     */
    private void shareContent(JSONArray jsonArray) throws JSONException {
        if (jsonArray != null && jsonArray.length() > 1) {
            String shareContent = jsonArray.get(0).toString(); // 需要分享的内容
            String md5 = jsonArray.get(1).toString();
            TempData.put("mmbr.file.md5", (Object) md5);
            MsgCenter.addListener(MsgType.SHARE_SUCCESS, this.listener);
            ShareNoticeHandler.getInstance(this.mActivity).registerQaPoint();
            WinShareSDKHelper.startShare(this.mActivity, shareContent);
        }
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) throws JSONException {
        this.shareContent(args);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback jsCallback) {
        return false;
    }

    /**
     * Reacts only to SHARE_SUCCESS; every other message type falls through to default and is
     * ignored.
     */
    private MsgListener listener = new MsgListener() {
        @Override
        public void onMessage(Object sender, MsgType t, Object... args) {
            switch (t) {
                case SHARE_SUCCESS:
                    JSONObject json = new JSONObject();
                    try {
                        json.put("isshared", "true");
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    mCordovaCallback.onObjectResult(json);
                    MsgCenter.post(MsgType.FINISH_SHARE_ACTIVITY, true);
                    // The sender is cast to Activity, so a SHARE_SUCCESS message whose sender is
                    // not an Activity throws ClassCastException here, after the page has already
                    // received its reply.
                    MsgCenter.send((Activity) sender, MsgType.ADD_POINT_AFTER_FINISH_QA, true);
                    break;
                default:
                    break;
            }
        }
    };
}
