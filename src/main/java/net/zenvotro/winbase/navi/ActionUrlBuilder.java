package net.zenvotro.winbase.navi;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.util.CryptoUtils;

/**
 * Builds the query parameters of the navigation (30x/388/398) requests and holds the content
 * cipher: AES/ECB/PKCS5 with the MD5 of a key string as the 16-byte AES key.
 */
public class ActionUrlBuilder {
    private static final String TAG = ActionUrlBuilder.class.getSimpleName();

    /**
     * The AES key for a key string: its MD5 digest. A null key gives the default key.
     */
    public static byte[] buildKey(String key) {
        if (key == null) {
            return defaultKey();
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(key.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.error(TAG, "failed to build key " + e.getMessage());
        }
        return null;
    }

    /**
     * The key of the DEFAULT_KEY setting, used where no channel key applies.
     */
    public static byte[] defaultKey() {
        String key = ConfigProperties.getInstance().getPropertyOrDefault("DEFAULT_KEY", "");
        return buildKey(key);
    }

    public static byte[] encrypt(String content, byte[] key) {
        if (content == null) {
            return new byte[0];
        }
        try {
            return CryptoUtils.aesEncrypt(content.getBytes("UTF-8"), key);
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Gives null when the bytes do not decrypt with the key.
     */
    public static String decrypt(byte[] data, byte[] key) {
        byte[] plain = CryptoUtils.aesDecrypt(data, key);
        if (plain == null) {
            return null;
        }
        try {
            return new String(plain, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Parameters of a request of the given type for this platform and app version.
     */
    public static String build(Context context, int type, String filter, String extras) {
        StringBuilder params = new StringBuilder();
        params.append("type=").append(type);
        params.append("&platform=android");
        if (context != null) {
            try {
                params.append("&ver=").append(encode(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName));
            } catch (Exception e) {
                Logger.debug(TAG, "no version: " + e.getMessage());
            }
        }
        appendOptional(params, filter, extras);
        return params.toString();
    }

    /**
     * Parameters of the 302 action-config request.
     */
    public static String buildConfigParams(String filter) {
        return build(null, 302, filter, null);
    }

    /**
     * Parameters of the 398 resource list request for one category, newer than version.
     */
    public static String buildDownloadParams(String category, String version, String filter,
            String extras) {
        StringBuilder params = new StringBuilder(build(null, 398, filter, extras));
        if (category != null) {
            params.append("&category=").append(encode(category));
        }
        if (version != null) {
            params.append("&version=").append(encode(version));
        }
        return params.toString();
    }

    /**
     * Parameters of the 301/388 requests of the action scheduler.
     */
    public static String buildRequestUrl() {
        return "platform=android";
    }

    /**
     * The 302 parameters with the time the action was scheduled for.
     */
    public static String buildTimedRequestUrl(String time) {
        StringBuilder params = new StringBuilder(buildConfigParams(null));
        if (time != null) {
            params.append("&time=").append(encode(time));
        }
        return params.toString();
    }

    private static void appendOptional(StringBuilder params, String filter, String extras) {
        if (filter != null) {
            params.append("&filter=").append(encode(filter));
        }
        if (extras != null) {
            params.append("&extras=").append(encode(extras));
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
