package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK's entry class (cn.sharesdk.framework.ShareSDK), which no registry serves.
 * Knows the platforms by name that the app passes; there is nothing to initialise.
 */
public class ShareSDK {

    private static final String[] PLATFORMS = { "Wechat", "WechatMoments", "WechatFavorite", "SinaWeibo",
            "TencentWeibo", "QQ", "QZone", "ShortMessage", "Email" };

    public static void initSDK(Context context) {
    }

    /** The platform with that name, or null when there is none. */
    public static Platform getPlatform(String name) {
        for (String known : PLATFORMS) {
            if (known.equals(name)) {
                return new Platform(name);
            }
        }
        return null;
    }
}
