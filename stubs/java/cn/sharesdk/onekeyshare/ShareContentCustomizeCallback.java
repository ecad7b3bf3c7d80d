package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK onekeyshare's hook (cn.sharesdk.onekeyshare.ShareContentCustomizeCallback):
 * lets the caller change the parameters for a platform before they are shared.
 */
public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
