package net.zenvotro.winbase;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.Base64Utils;
import net.zenvotro.winbase.util.NetworkUtils;

/**
 * The application-wide context and the app's identity. WinCRMApp calls init and setAppInfo once at
 * start; everything else reads from here.
 */
public class AppContext {

    private static final String TAG = AppContext.class.getSimpleName();

    /** At most this many download jobs transfer at the same time. */
    private static final int MAX_CONCURRENT_DOWNLOADS = 3;

    private static Context context;

    private static String appName;
    private static String platform;
    private static String source;
    private static String group;

    private static String smsContent;
    private static String smsAppName;
    private static String[] smsNumbers;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void setAppInfo(String name, String platformName, String src, String groupName) {
        appName = name;
        platform = platformName;
        source = src;
        group = groupName;
    }

    public static void setSmsInfo(String content, String name, String... numbers) {
        smsContent = content;
        smsAppName = name;
        smsNumbers = numbers;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getSource() {
        return source;
    }

    public static String getGroup() {
        return group;
    }

    /**
     * The id of this build (e.g. "bayerconsumer", "rfdscolar"): the platform name it was built for.
     */
    public static String getAppId() {
        return platform;
    }

    /**
     * Prefix for keys that must not clash with another app's keys in shared stores.
     */
    public static String getKeyPrefix() {
        return context.getPackageName();
    }

    /**
     * The subscriber id of the SIM, or null when there is none or it may not be read.
     */
    public static String getUniqueImsi() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return null;
        }
    }

    public static String getPhoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return null;
        }
    }

    public static String getWifiMac() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }


    public static boolean isEnglish() {
        return "en".equals(Locale.getDefault().getLanguage());
    }

    /**
     * English outside the US writes dates day first (d/M/yyyy).
     */
    public static boolean isDayFirstFormat() {
        return isEnglish() && !"US".equals(Locale.getDefault().getCountry());
    }

    public static boolean isDownloadAllowed() {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static int getMaxConcurrentDownloads() {
        return MAX_CONCURRENT_DOWNLOADS;
    }

    /**
     * Encodes ids (the device id) for sending in an SMS body or a request.
     */
    public static final class Encoder {

        public static String encode(String text) {
            if (text == null) {
                return null;
            }
            try {
                return Base64Utils.encodeBase64Url(text.getBytes("UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                return text;
            }
        }
    }
}
