/*
 * Answers connectivity questions from the active NetworkInfo and builds one user agent from the
 * system agent plus the app's package name and version. It puts that agent on URLConnections,
 * Apache HttpParams and WebView settings. downloadFile and exchange both open a fresh
 * HttpURLConnection with that agent and 30 second timeouts, treat any status but 200 as failure,
 * and disconnect in finally. Every connectivity check goes through getActiveNetwork, and each one
 * reads its null result as no connection.
 */
package net.zenvotro.winbase.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;

/**
 * Network state checks, the app's user agent for every HTTP client and a plain file download.
 */
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static final String httpsPrefix = "https";

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but is still connecting or is disconnected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * A mobile connection slower than 3G (GPRS, EDGE, CDMA 1x...).
     */
    public static boolean isNonFastMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Decided by the subtype, e.g. NETWORK_TYPE_EDGE gives true and NETWORK_TYPE_LTE gives
        // false; Wi-Fi and no connection both give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                && !isFastNetworkType(info.getSubtype());
    }

    /**
     * True for 3G and faster mobile network types.
     */
    public static boolean isFastNetworkType(int networkType) {
        // Only the slow types are listed and every other value falls to default, so UNKNOWN counts
        // as slow while any type not named here counts as fast.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /**
     * "wifi", "mobile" (with its subtype, e.g. "mobile_LTE") or "none".
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile_" + info.getSubtypeName();
        }
        // Any other connected type, such as ethernet, returns the platform's own type name.
        return info.getTypeName();
    }

    /**
     * The current connection of the app, as getNetworkTypeName tells it.
     */
    public static String getNetworkInfo() {
        // Uses the application context from AppContext, so callers need no Context.
        return getNetworkTypeName(AppContext.getContext());
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, or null.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers getNetworkInterfaces returning null instead of an enumeration.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 and loopback addresses are skipped, and the first remaining address in
                    // interface order wins, so with Wi-Fi and mobile both up either may be
                    // returned.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while walking the interfaces is logged and falls through to null.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return null;
    }

    public static String getUserAgent() {
        Context context = AppContext.getContext();
        String version = "1.0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        // For example, a system agent A, package p and version 2.1 give "A p/2.1".
        return System.getProperty("http.agent") + " " + context.getPackageName() + "/" + version;
    }

    public static void appendUserAgentToConnection(URLConnection connection) {
        // This replaces any User-Agent already set and must run before the connection connects.
        connection.setRequestProperty("User-Agent", getUserAgent());
    }

    public static void appendUserAgentToParams(HttpParams params) {
        HttpProtocolParams.setUserAgent(params, getUserAgent());
    }

    public static void appendUserAgentToSettings(WebSettings settings) {
        // Appends to the WebView's current agent rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " " + getUserAgent());
    }

    /**
     * A client that speaks both http (80) and https (443) over one thread-safe connection pool.
     */
    public static HttpClient createSecureHttpClient(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        // Registers the default ports so URLs without one resolve: http goes to 80 with plain
        // sockets, and https goes to 443 with the default SSLSocketFactory.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // This changes the caller's params before the manager and client read them, so both carry
        // the agent.
        appendUserAgentToParams(params);
        // The thread-safe manager lets one client serve requests from several threads at once.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Downloads url into the file localPath (its folders are made). False on any failure.
     */
    public static boolean downloadFile(String url, String localPath) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            appendUserAgentToConnection(connection);
            // Connecting and each read get 30 000 ms; a timeout throws into the catch below and
            // returns false.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            // getResponseCode sends the request; any status but 200, e.g. 204 or 404, returns
            // false before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File file = new File(localPath);
            // A bare file name has no parent, so mkdirs runs only when a folder part exists.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        } finally {
            // Close failures are only logged, and the return value already chosen stands.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GETs url and returns the body; null when the request fails or the answer is not 200.
     */
    public byte[] getRemoteBytes(Context context, String url) {
        return exchange(url, null);
    }

    /**
     * POSTs data to url and returns the body; null when the request fails or the answer is not
     * 200.
     */
    public byte[] postBytes(Context context, String url, byte[] data) {
        return exchange(url, data);
    }

    private byte[] exchange(String url, byte[] data) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            appendUserAgentToConnection(connection);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            // Only a non-null body turns the request into a POST; an empty array still posts, with
            // length 0.
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length mode sends a Content-Length equal to data.length and streams the
                // body instead of buffering it.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    // The body stream is closed before getResponseCode below waits for the
                    // server's answer.
                    out.close();
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            return StreamUtils.readBytes(in);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return null;
        } finally {
            // Runs on every path, including early returns; in stays null when no stream was
            // opened.
            IoUtils.closeInputStream(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // A missing connectivity service maps to null, the same as having no active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
