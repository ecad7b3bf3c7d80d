/*
 * Answers WeChat requests: a get-message request relaunches this app through its launcher intent,
 * and a show-message request shows the extInfo of an app-extend payload as a toast.
 */
package fenvitra.net.zenvotro.wincrm.wxapi;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import net.zenvotro.toast.ToastHelper;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Only app-extend payloads carry extInfo, so a null message or any other media type shows
        // nothing.
        if (msg != null && msg.mediaObject != null && msg.mediaObject instanceof WXAppExtendObject) {
            ToastHelper.showMessage(this, ((WXAppExtendObject)msg.mediaObject).extInfo);
        }
    }

}
