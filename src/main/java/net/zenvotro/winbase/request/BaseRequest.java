package net.zenvotro.winbase.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.event.StatBaseEvent;

/**
 * Application level request class
 */

public abstract class BaseRequest {
    protected static final String TAG = BaseRequest.class.getSimpleName();
    protected static int TYPE_DIRECT = 0;
    protected static int TYPE_PROTOCOL = 1;
    protected Context context;
    protected int protocolId;
    protected RequestManager protocolManager;
    protected ArrayList<StatBaseEvent> statItems;
    protected int protocolType;
    protected String manufacturer;
    protected String model;
    protected String osVersion;
    protected String manufacturerKey = "manufacturer";
    protected String phoneTypeKey = "phonetype";
    protected String osVersionKey = "osver";
    private ResponseHandler callback;
    private ProtocolListener listener;
    protected ChannelConfig appInfo;

    /**
     * Result callback subclass override this to get callback of protocol requests.
     *
     * @param type     result type
     * @param response parsed response
     * @param message
     */
    public abstract void onResult(int type, ResponseParser response, String message);

    public BaseRequest(Context context) {
        this.context = context.getApplicationContext();
        protocolManager = RequestManager.getInstance(this.context);
        protocolId = RequestManager.generateRequestId();
        appInfo = ChannelConfig.getInstance(this.context);

        callback = new ResponseHandler();
        protocolManager.registerListener(protocolId, callback);
    }

    /**
     * @param statItems stat items to send
     */
    public void setStatItems(ArrayList<StatBaseEvent> statItems) {
        this.statItems = statItems;
    }

    /**
     * set subclass result callback listener
     *
     * @param listener
     */
    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }

    /**
     * @return int
     */
    public abstract int getType();

    /**
     * @param showFlag Send Request
     */
    public void send(boolean showFlag) {
        int requestType = getType();
        if (requestType == TYPE_DIRECT) {
            sendWithBytes(showFlag);
        } else if (requestType == TYPE_PROTOCOL) {
            sendRequest(showFlag);
        }
    }

    private void sendRequest(boolean showFlag) {
        String appKey = getAppKey();
        protocolManager.sendRequest(protocolId, protocolType, appKey, buildBody(), showFlag);
    }

    /**
     * subclass should override this and return your own http request body
     *
     * @return String
     */
    public abstract String buildBody();

    /**
     * @param showFlag Sends the body together with the file bytes
     */
    public void sendWithBytes(boolean showFlag) {
        protocolManager.sendBytesRequest(protocolId, protocolType, appInfo.getUploadKey(),
                buildBody(), getFileBytes(), showFlag);
    }

    /**
     * @return String
     */
    protected String getAppKey() {
        return appInfo.getAppKey();
    }

    /**
     * subclass should override this and return your own http request file bytes
     *
     * @return byte[]
     */
    public byte[] getFileBytes() {
        return null;
    }

    /**
     * Send Request with the show flag set
     */
    public void sendForced() {
        int requestType = getType();
        if (requestType == TYPE_DIRECT) {
            sendWithBytes(true);
        } else if (requestType == TYPE_PROTOCOL) {
            sendRequest(true);
        }
    }

    /**
     * @return int
     */
    public int getProtocolType() {
        return protocolType;
    }

    /**
     * Get phone info
     */
    protected void fillDeviceInfo() {
        manufacturer = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
    }

    /**
     * Return App version name
     *
     * @return String
     */
    protected String getAppVersion() {
        String versionName = null;
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        return versionName;
    }

    /**
     * Return String of current timestamp
     *
     * @return String
     */
    protected String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Return the string of device Id
     *
     * @return String
     */
    protected String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * @param string string to hash with md5
     * @return String
     */
    public static String md5(String string) {
        String hash = "";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes());

            byte[] bytes = messageDigest.digest();
            StringBuffer buffer = new StringBuffer("");
            for (int i = 0; i < bytes.length; ++i) {
                int num = bytes[i];
                if (num < 0) {
                    num += 256;
                }
                if (num < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(num));
            }

            hash = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return hash;
    }

    /**
     * @param string string to hash with sha1
     * @return String
     */
    public static String sha1(String string) {
        String hash = "";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(string.getBytes());
            byte[] bytes = messageDigest.digest();

            StringBuffer buffer = new StringBuffer("");
            for (int i = 0; i < bytes.length; ++i) {
                int num = bytes[i];
                if (num < 0) {
                    num += 256;
                }
                if (num < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(num));
            }

            hash = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return hash;
    }

    /**
     *clear ProtocolListener
     */
    public void clearListener() {
    	listener = null;
    }
    /**
     * class ResponseHandler
     */
    public class ResponseHandler implements ChannelListener {

        /**
         * passes the response to onResult and the listener
         */
        @Override
        public void onResponse(int type, int id, ResponseParser response,
                               String message) {
            //The result back from the server
            if (response == null) {
                response = new ResponseParser(null);
                response.error = 1;
            }

            Logger.debug(TAG, "type is: " + type);
            Logger.debug(TAG, "response is: " + response.toString());
            Logger.debug(TAG, "message is: " + message);

            onResult(type, response, message);
            if (listener != null) {
                listener.onProtocolResult(type, response, message);
            }
        }
    }

    /**
     * class ProtocolListener
     */
    public interface ProtocolListener {
        public void onProtocolResult(int type, ResponseParser response, String message);

    }
}
