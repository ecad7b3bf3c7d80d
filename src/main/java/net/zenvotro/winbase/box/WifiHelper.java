/*
 * Static helpers for talking to the box service and for driving the Wi-Fi stack. Box URLs are
 * built once at class load from the BOX_ADDRESS and BOX_HTTPS_ADDRESS config properties. The Wi-Fi
 * part builds WifiConfiguration objects from an SSID, password and encryption type, adds or
 * updates and enables them, and reads or removes the current connection; SSIDs are quoted for the
 * system and unquoted for comparison. The network part sends cgi requests and device reports on
 * background tasks and probes internet access by fetching fixed ping images.
 */
package net.zenvotro.winbase.box;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.task.BackgroundTask;
import net.zenvotro.winbase.task.DefaultTask;
import net.zenvotro.winbase.util.HttpUtil;
import net.zenvotro.winbase.util.NetworkUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Wifi Helper.
 */
public class WifiHelper
{
    private static final String TAG = WifiHelper.class.getSimpleName();

    private static List<String> ssidList = new ArrayList<String>();

    /**
     * Evaluated once when the class loads; setBaseUrl can replace baseUrl later, but cgiBaseUrl
     * and the URLs built from it keep the address read at load time.
     */
    public static String baseUrl = boxAddress("BOX_ADDRESS") + "/cgi-bin/app.cgi";

    public static String httpsBaseUrl = boxAddress("BOX_HTTPS_ADDRESS") + "/cgi-bin/app.cgi";

    public static String cgiBaseUrl = boxAddress("BOX_ADDRESS") + "/cgi-bin/";

    /**
     * The group is appended at call time by getGroupUrl.
     */
    private static String groupUrl = cgiBaseUrl + "dn3rd398.cgi?grp=";

    private static String logUrl = boxAddress("BOX_ADDRESS") + "/tolog.jsp";

    private static String downloadUrl = boxAddress("BOX_ADDRESS") + "/download/";

    /**
     * The box address setting of config.properties, e.g. http://127.0.0.1:18093/box.
     */
    private static String boxAddress(String name)
    {
        // Properties are loaded on demand only when the requested key is missing; a key still
        // absent after loading yields null.
        if (ConfigProperties.getInstance().getProperty(name) == null)
        {
            ConfigProperties.getInstance().load(null);
        }
        return ConfigProperties.getInstance().getProperty(name);
    }

    public static String getDownloadImageUrl()
    {
        // For group "g1" this gives downloadUrl followed by "g1.jpg".
        return downloadUrl + AppContext.getGroup() + ".jpg";
    }

    public static String getGroupUrl()
    {
        return groupUrl + AppContext.getGroup();
    }

    /**
     * Wpapsk is treated exactly like Wpa when a configuration is built.
     */
    public static enum EncryptionType
    {
        NoPassword,
        Wep,
        Wpa,
        Wpapsk
    }

    /**
     * Every configuration allows all four group ciphers, TKIP and CCMP pairwise ciphers and both
     * WPA and RSN protocols; only key management, keys and auth algorithms depend on the type.
     */
    public static WifiConfiguration createWifiConfiguration(String ssid, String password, EncryptionType encryptionType)
    {
        WifiConfiguration config = new WifiConfiguration();

        // The Wi-Fi stack expects a plain-text SSID wrapped in double quotes.
        config.SSID = quoteSsid(ssid);
        config.status = 3;

        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        if (encryptionType == EncryptionType.NoPassword)
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        else if (encryptionType == EncryptionType.Wep)
        {
            int len = password.length();
            // hex key lengths of WEP-40, WEP-104 and WEP-232
            boolean isHexWep = len == 10 || len == 26 || len == 58;
            // A hex string of a valid length is stored unquoted as a raw key, and anything else is
            // quoted as an ASCII key; "0123456789" stays as is, while "abcde" becomes "\"abcde\"".
            if (isHexWep && password.matches("[0-9A-Fa-f]*"))
            {
                config.wepKeys[0] = password;
            }
            else
            {
                config.wepKeys[0] = '"' + password + '"';
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepTxKeyIndex = 0;
        }
        else if (encryptionType == EncryptionType.Wpa || encryptionType == EncryptionType.Wpapsk)
        {
            // Exactly 64 hex digits is a raw pre-shared key and is stored unquoted; any other
            // password is quoted as a passphrase.
            if (password.matches("[0-9A-Fa-f]{64}"))
                config.preSharedKey = password;
            else
                config.preSharedKey = '"' + password + '"';
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    public static String getCurrentSsid(Context context)
    {
        String ssid = null;

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns null while Wi-Fi is disabled even when connection info exists; the SSID may come
        // back quoted.
        if (wifiInfo != null && wifiManager.isWifiEnabled())
        {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    public static String getCurrentBssid(Context context)
    {
        String bssid = null;

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiManager.isWifiEnabled())
        {
            bssid = wifiInfo.getBSSID();
        }
        return bssid;
    }

    public static void setBaseUrl(String baseUrl)
    {
        WifiHelper.baseUrl = baseUrl;
    }

    /**
     * Sends a request to a cgi script of the box in the background and hands the result to the callback.
     * @param cgiPath script path below the cgi base url
     * @param parameters query string appended to the url, may be empty
     * @param params request parameters
     * @param callback receives the result, may be null
     */
    public static void sendCgiRequest(final String cgiPath, final String parameters, final List<NameValuePair> params
            , final ResultCallback callback)
    {
        // result carries the response from onBackground to onForeground, which hands it to the
        // callback.
        DefaultTask task = new DefaultTask()
        {
            String result;

            @Override
            public void onForeground()
            {
                if (callback != null)
                {
                    callback.onResult(result);
                }
            }

            @Override
            public void onBackground()
            {
                // With cgiPath "x.cgi" and parameters "a=1" the URL becomes cgiBaseUrl followed by
                // "x.cgi?a=1".
                String parUrl = WifiHelper.cgiBaseUrl + cgiPath;

                if (!TextUtils.isEmpty(parameters))
                {
                    parUrl = parUrl + "?" + parameters;
                }

                result = HttpUtil.fetchWithParams(parUrl, params);
            }
        };
        task.start();
    }

    public static interface ResultCallback
    {
        void onResult(String result);
    }

    public static boolean isBoxUrl(String url)
    {
        boolean result = false;

        if (!TextUtils.isEmpty(url))
        {
            // A prefix check against both configured addresses, read from the config on each call.
            result = url.startsWith(boxAddress("BOX_ADDRESS")) || url.startsWith(boxAddress("BOX_HTTPS_ADDRESS"));
        }
        return result;
    }

    public static int getCurrentNetworkId(Context context)
    {
        // Stays -1 when there is no manager, no connection info, or an exception.
        int netId = -1;
        try
        {

            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null)
                {
                    netId = wifiInfo.getNetworkId();
                }
            }
        }
        catch (Exception e)
        {
            // in case the app don't have this permission
            Logger.debug("BOX", "in case the app don't have this permission:" + e.getMessage());
        }

        return netId;
    }

    /**
     * Checks whether a network with the same SSID is already configured and, if so, copies its network id into the given configuration.
     * @param context
     * @param config
     * @return true if such a network is configured
     */
    public static boolean hasConfiguredNetwork(Context context, WifiConfiguration config)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured != null)
        {
            for (WifiConfiguration c : configured)
            {
                // The comparison is exact on the stored form, so the config SSID must be quoted
                // the way createWifiConfiguration quotes it.
                if (config.SSID.equals(c.SSID))
                {
                    // Copying the id lets connectToNetwork update the existing entry instead of
                    // adding a duplicate.
                    config.networkId = c.networkId;
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds or updates the network configuration and enables it.
     * @param context
     * @param config
     * @return whether enabling the network succeeded
     */
    public static boolean connectToNetwork(Context context, WifiConfiguration config)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int netId;
        // An existing entry is updated in place and keeps its id; otherwise addNetwork supplies a
        // new id, or -1 when adding fails.
        if (hasConfiguredNetwork(context, config))
        {
            netId = config.networkId;
            wifiManager.updateNetwork(config);
        }
        else
        {
            netId = wifiManager.addNetwork(config);
        }

        // The true argument asks the system to disable the other networks so this one is the one
        // it connects to.
        return wifiManager.enableNetwork(netId, true);
    }

    /**
     * Disables and removes the currently connected network.
     * @param context
     * @return
     */
    public static boolean disableBoxNetwork(Context context)
    {
        // Also true when there is no manager or no connection info; after an exception it keeps
        // whatever value was last assigned.
        boolean result = true;

        try
        {

            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null)
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null)
                {
                    int netId = wifiInfo.getNetworkId();
                    result = wifiManager.disableNetwork(netId);
                    // The returned value reflects removeNetwork only, because it overwrites the
                    // disableNetwork result.
                    result = wifiManager.removeNetwork(netId);
                }
                else
                {
                    result = true;
                }
            }
            else
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            // in case the app don't have this permission
            Logger.debug("BOX", "in case the app don't have this permission:" + e.getMessage());
        }

        if (result)
        {
            Logger.debug("BOX", "disable box network success");
        }
        else
        {
            Logger.debug("BOX", "disable box network failed");
        }
        return result;
    }

    public static void reportDeviceInfo()
    {
        BackgroundTask task = new BackgroundTask()
        {

            @Override
            public void onBackground()
            {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // Sends the device id, the current SSID (null while Wi-Fi is disabled), the model
                // and the fixed platform "android" to the log URL; the response is not used.
                String mobileId = new DeviceInfo(AppContext.getContext()).readDeviceId();
                pairs.add(new BasicNameValuePair("imei", mobileId));
                pairs.add(new BasicNameValuePair("wifi", getCurrentSsid(AppContext.getContext())));
                pairs.add(new BasicNameValuePair("mobileModel", Build.MODEL));
                pairs.add(new BasicNameValuePair("platform", "android"));
                HttpUtil.fetchWithParams(logUrl, pairs);
            }
        };
        task.start();
    }

    public static String quoteSsid(String ssid)
    {
        // "home" becomes "\"home\"", and an SSID already wrapped in quotes is returned unchanged.
        if (!ssid.startsWith("\"") || !ssid.endsWith("\""))
        {
            ssid = "\"" + ssid + "\"";
        }

        return ssid;
    }

    public static String unquoteSsid(String ssid)
    {
        // Null maps to the empty string so callers can compare without a null check.
        if (ssid == null)
        {
            ssid = "";
        }
        else
        {

            int length = ssid.length();
            // "\"home\"" becomes "home"; a string without both surrounding quotes is returned as
            // is.
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
            {
                ssid = ssid.substring(1, length - 1);
            }
        }
        return ssid;
    }

    public static boolean checkInternetAccess(Context context)
    {
        final String[] URLS = new String[] {
                "http://go.vendor.example/2013/ping.png",
                "http://download.vendor.example/ping.png"
        };
        // No probe is made when no network is available, and the result stays false.
        boolean result = NetworkUtils.isNetworkAvailable(context);
        if (result)
        {
            result = false;
            for (String url : URLS)
            {
                HttpURLConnection urlConnection = null;
                try
                {
                    urlConnection = (HttpURLConnection)new URL(url).openConnection();
                    urlConnection.setRequestProperty("Connection", "close");
                    // Each URL gets a one-second connect timeout, so a dead network fails quickly
                    // before the next URL is tried.
                    urlConnection.setConnectTimeout(1000);
                    NetworkUtils.appendUserAgentToConnection(urlConnection);
                    urlConnection.connect();
                    // Only HTTP 200 counts as access; any other code or an IO error moves on to
                    // the next URL, and the first success ends the loop.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        result = true;
                    }
                }
                catch (MalformedURLException e)
                {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                catch (IOException e)
                {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                finally
                {
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

                if (result)
                    break;
            }
        }
        Logger.debug(TAG, "Internet access " + result);
        return result;
    }
}
