/*
 * Share handler that starts the share SDK helper with the tree item's description as the title and
 * reports the outcome as a toast. The callback decides per message type whether to show a success
 * toast, a failure toast or nothing.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.text.TextUtils;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.wincrm.R;

/**
 * 分享
 */
public class FC_9005 extends LocalFCBase implements LocalFcHandler {

    @Override
    public boolean execute(final Activity activity, TreeItem treeItem) {
        ShareContent shareContent = new ShareContent();
        String shareContentStr = treeItem.getConfig().getDesc();
        // When the description is null or empty, the title is left unset on the ShareContent.
        if (!TextUtils.isEmpty(shareContentStr)) {
            shareContent.setTitle(shareContentStr);
        }

        WinShareSDKHelper.startShare(activity, shareContent, new ShareCallback() {
            @Override
            public void onShareResult(String shareType, MsgType msgType) {
                switch (msgType) {
                    case SHARE_SUCCESS:
                        // The success toast is skipped when shareType is null, Email or
                        // ShortMessage, so those successes end silently.
                        if (shareType != null && !"Email".equals(shareType) && !"ShortMessage".equals(shareType)) {
                            ToastHelper.showMessage(activity, R.string.share_completed);
                        }
                        break;
                    case SHARE_FAILED:
                        ToastHelper.showMessage(activity, R.string.share_fail);
                        break;
                    // Any message type other than success or failure shows nothing.
                    default:
                        break;
                }
            }
        });
        return true;
    }
}
