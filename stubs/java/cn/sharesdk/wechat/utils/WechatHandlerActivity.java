package cn.sharesdk.wechat.utils;

import android.app.Activity;

/**
 * Stand-in for ShareSDK's WeChat callback screen (cn.sharesdk.wechat.utils.WechatHandlerActivity),
 * which no registry serves. WeChat never calls in here, so the two requests are only hooks for the
 * app's WXEntryActivity.
 */
public class WechatHandlerActivity extends Activity {

    /** WeChat asks the app for a message. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** WeChat shows a message that this app sent. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
