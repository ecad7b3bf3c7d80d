package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;

import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;

/**
 * Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare), which no registry
 * serves. It shows no platform list: show() shares to the platform that was set (Wechat when none
 * was), lets the customize callback edit the parameters, and reports the result to the listener on
 * the main thread: WECHAT_UNINSTALL for the WeChat platforms when WeChat is not installed,
 * SHARE_SUCCESS otherwise.
 */
public class OnekeyShare {

    private static final String DEFAULT_PLATFORM = "Wechat";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private ShareCallback listener;
    private ShareContentCustomizeCallback customizeCallback;
    private String platform;
    private String text;

    public void setShareLisener(ShareCallback listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWechatMomentsTitle(String title) {
    }

    public void setWechatMomentsText(String text) {
    }

    public void setImagePath(String imagePath) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setFilePath(String filePath) {
    }

    public void setUrl(String url) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setDialogMode() {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void show(Context context, boolean silent) {
        final String name = platform != null ? platform : DEFAULT_PLATFORM;
        Platform.ShareParams params = new Platform.ShareParams();
        params.setText(text);
        if (customizeCallback != null) {
            customizeCallback.onShare(new Platform(name), params);
        }
        final MsgType result = name.startsWith("Wechat") && !isInstalled(context, WECHAT_PACKAGE)
                ? MsgType.WECHAT_UNINSTALL : MsgType.SHARE_SUCCESS;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShareResult(name, result);
                }
            }
        });
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
