/*
 * Base for requests to the box. A subclass supplies the command type, a JSON body, a send mode and
 * optional extra bytes. This class adds common device fields to the body, XOR-encrypts it with a
 * fixed key, sends it over HTTP to WifiHelper.baseUrl, and decodes the reply by reversing the same
 * steps. sendAsync queues the send on one shared background thread, so async sends run one at a
 * time in submission order, and hands each reply to a new thread that calls onResponse and then
 * the listener. syncRequest blocks the calling thread and returns the decoded bytes without
 * calling onResponse; both paths call reset first so one request object can be sent again.
 */
package net.zenvotro.winbase.box2;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.Base64Utils;
import net.zenvotro.winbase.util.CryptoUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.TimeUtils;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * base class for all the winbox requests.
 */
public abstract class BoxRequest {
    
    private static final String TAG = BoxRequest.class.getSimpleName();
    protected Context mContext;
    private ResponseListener mListener;
    /**
     * One static executor serves every subclass and instance, so queued sends never overlap and a
     * slow request delays every request queued behind it.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // A new thread takes its daemon status from the thread that creates it, so it is
            // cleared explicitly here; priority 4 is one step below the normal priority of 5.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            thread.setPriority(4);
            return thread;
        }
    });

    public BoxRequest(Context context) {
        mContext = context;
    }
    
    /**
     * get the bus cmd type.
     * @return cmd type.
     */
    public abstract int getCmdType();
    
    public void setListener(ResponseListener l) {
        mListener = l;
    }

    /**
     * get detailed information of winbox response.
     * @param type cmd type
     * @param error error id
     * @param info winbox server response.
     */
    public abstract void onResponse(int type, int error, String info);
    
    
    /**
     * response listener of the post request.
     */
    public interface ResponseListener {
        /**
         * async post has received response from winbox
         * @param type for performing which action of your app.
         * @param error error id
         * @param result result of the request.
         */
        public void onResult(int type, int error, String result);
    }
    
    /**
     * attach some common info to the packet.
     * @param info original info
     * @return attached info
     */
    private String attachCommonInfo(String info) {
        String attachedInfo;
        // A null body becomes an empty JSON object, so requests with no content still carry the
        // common fields.
        if (info == null) {
            attachedInfo = new JSONObject().toString();
        } else {
            attachedInfo = info;
        }
        try {
            // If info is not valid JSON, the catch leaves attachedInfo as the raw info, which is
            // then sent without the common fields.
            JSONObject jsonObject = new JSONObject(attachedInfo);
            // put replaces any key of the same name that the subclass body already set.
            jsonObject.put("grp", AppContext.getGroup());
            jsonObject.put("ver", AppUtils.getVersionName(mContext));
            DeviceInfo deviceInfo  = new DeviceInfo(mContext);
            jsonObject.put("deviceId", deviceInfo.readDeviceId());
            jsonObject.put("wifi", AppContext.getWifiMac());
            jsonObject.put("platform", AppContext.getPlatform());
            jsonObject.put("src", AppContext.getSource());
            attachedInfo = jsonObject.toString();
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }
        
        return attachedInfo;
    }

    /**
     * dispatch the response from winbox on a new thread.
     * @param type cmd type
     * @param response raw response bytes
     */
    private void dispatchResponse(final int type, byte[] response) {
        // Each reply gets its own thread, so the executor can start the next queued send while
        // onResponse runs, and callbacks for two replies can run at the same time.
        ResponseTask task = new ResponseTask(type, response);
        Thread respThread = new Thread(task);
        respThread.setPriority(4);
        respThread.start();
    }

    /**
     * a synchronized send. won't decode the response packet here.
     * @param asyncResp whether to async response
     * @return response
     */
    private byte[] sendRequest(boolean asyncResp) {
        String info = getContent();
        int type = getCmdType();
        info = this.attachCommonInfo(info);
        Logger.debug(TAG, "send type:" + type + " info to box:" + info);
        // Bodies for command 11398 go to their own log file, and the shared log gets only a "send"
        // marker.
        if (type == 11398) {
            FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + type + "==>" + info + "\r\n", StoragePaths.appRootDir, "11398log.txt", true);
            FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + type + "==>" + "send" + "\r\n", StoragePaths.appRootDir, "log.txt", true);
        } else {
            FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + type + "==>" + info + "\r\n", StoragePaths.appRootDir, "log.txt", true);
        }
        
        // The body is XOR-encrypted, Base64 encoded and appended as the info query parameter;
        // decodeResponse reverses these two steps on the reply.
        info = Base64Utils.encodeBase64(CryptoUtils.xorEncryptString(info, "www.vendor.example"));
        NetworkUtils helper = new NetworkUtils();
        String url = WifiHelper.baseUrl + "?type=" + type + "&info=" + info;
        // A null response reaches async callers as error 1 through ResponseTask.
        byte[] response = helper.getRemoteBytes(mContext, url);
        // In async mode the raw, still-encoded bytes go to ResponseTask, which decodes them
        // itself.
        if (asyncResp) {
            dispatchResponse(type, response);
        }
        
        return response;
    }

    /**
     * decode the response if needed
     * @param response a byte array
     */
    private byte[] decodeResponse(byte[] response) {
        byte[] rspData = null;
        // Null or empty input returns null; a Base64 decode failure is logged and also returns
        // null.
        if ((response != null) && (response.length > 0)) {
            try {
                byte[] rspByte = Base64Utils.decodeBase64(response);
                rspData = CryptoUtils.xorBytesWithKey(rspByte, "www.vendor.example");
            } catch (IllegalArgumentException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        
        return rspData;
    }

    /**
     * response dispatch task
     */
    private class ResponseTask implements Runnable {
        
        private int mType;
        private byte[] mData;
        
        ResponseTask(int type, byte[] data) {
            mType = type;
            mData = data;
        }
        
        @Override
        public void run() {
            String result = null;
            // Outcomes: no bytes gives error 1 and a null result; bytes that fail to decode give
            // error 0 and a null result; decoded JSON such as {"error":5} gives error 5 with the
            // full text; decoded text that is not JSON gives error 0 with that text.
            int errorId = 0;
            if (mData == null) {
                // no response received from the box
                errorId = 1;
            } else {
                byte[] rspData = decodeResponse(mData);
                if (rspData != null) {
                    result = new String(rspData);
                    Logger.debug(TAG, "received type:" + mType + " info to from:" + result);
                    FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + mType + "<==" + result + "\r\n", StoragePaths.appRootDir, "log.txt", true);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            
                            if (jsonObject.has("error")) {
                                errorId = jsonObject.getInt("error");
                            }
            
                        } catch (JSONException ex) {
                            Logger.timeTraceArgs(TAG, ex.getMessage());
                        }
                    }
                }
            }
            
            // The subclass handler runs before the listener, so a listener that reads this
            // request's getters sees the parsed reply.
            onResponse(mType, errorId, result);
            if (mListener != null) {
                mListener.onResult(mType, errorId, result);
            }
        }
    }

    /**
     * for subclass implementation.
     * @return send content string
     */
    public abstract String getContent();

    /**
     * @return 0 for string send while 1 for byte send.
     */
    public abstract int getSendMode();
    
    /**
     * bytes send.
     * @return bytes to send.
     */
    public abstract byte[] getExtraBytes();

    public void sendAsync() {
        reset();
        // reset runs at once on the calling thread, not when the queued send starts.
        sExecutor.submit(new Runnable() {

            @Override
            public void run() {
                switch (getSendMode()) {
                case 0:
                    sendRequest(true);
                    break;
                case 1:
                    sendBinaryRequest(true);
                    break;
                // A send mode other than 0 or 1 sends nothing, and no callback fires.
                default:
                }
            }
        });
    }
    
    public abstract void reset();

    /**
     * synchronously send the request and decode the response.
     * @return decoded byte array response.
     */
    public byte[] syncRequest() {
        byte[] response = null;
        reset();
        switch(getSendMode()) {
        case 0:
            response = sendRequest(false);
            break;
        case 1:
            response = sendBinaryRequest(false);
            break;
        default:
            break;
        }
        // With no response, or a send mode other than 0 or 1, this returns null. Unlike sendAsync,
        // the reply is not passed to onResponse or to the listener, so callers must parse the
        // returned bytes themselves.
        byte[] data = decodeResponse(response);
        if (data != null && data.length > 0) {
            String info = new String(data);
            Logger.debug(TAG, "syncRequest rsp:" + info);
            if (getCmdType() == 11398) {
                FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + getCmdType() + "<==" + info + "\r\n", StoragePaths.appRootDir, "11398log.txt", true);
                FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + getCmdType() + "<==" + "receive" + "\r\n", StoragePaths.appRootDir, "log.txt", true);
            } else {
                FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + getCmdType() + "<==" + info + "\r\n", StoragePaths.appRootDir, "log.txt", true);
            }
        }
        return data;
    }

    /**
     * a synchronized send. won't decode the response packet here.
     * @param asyncResp whether to async response
     * @return response
     */
    private byte[] sendBinaryRequest(boolean asyncResp) {
        
        int type = getCmdType();
        String info = getContent();
        NetworkUtils helper = new NetworkUtils();
        // Packet layout: a 2-byte command type, then a 4-byte length and the encrypted body, then
        // optionally a 4-byte length and the encrypted extra bytes, each encoded by the
        // CryptoUtils helpers.
        ByteArrayBuffer dataPack = new ByteArrayBuffer(0);
        // The cast to short means command types must fit in 16 bits; 11398 does.
        dataPack.append(CryptoUtils.shortToBytes((short)type), 0, 2);
        byte[] infoBytes = null;
        try {
            info = this.attachCommonInfo(info);
            FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ":" + type + "==>" + info + "\r\n", StoragePaths.appRootDir, "log.txt", true);
            infoBytes = CryptoUtils.xorEncryptString(info, "www.vendor.example");
        } catch (Exception e) {
            Logger.error(TAG, "failed to transfer content to bytes" + e.getMessage());
        }
        // If the body cannot be converted, the packet holds only the 2-byte type, and the extra
        // bytes are skipped too.
        if (null != infoBytes) {
            // target string
            dataPack.append(CryptoUtils.intToBytes(infoBytes.length), 0, 4);
            dataPack.append(infoBytes, 0, infoBytes.length);
            // target bytes
            byte[] extraBytes = getExtraBytes();
            if (null != extraBytes) {
                extraBytes = CryptoUtils.xorBytesWithKey(extraBytes, "www.vendor.example");
                dataPack.append(CryptoUtils.intToBytes(extraBytes.length), 0, 4);
                dataPack.append(extraBytes, 0, extraBytes.length);
            }
        }
        byte[] response = null;
        // Binary packets are posted to the base URL with no query string.
        response = helper.postBytes(mContext, WifiHelper.baseUrl, dataPack.toByteArray());
        if (asyncResp) {
            dispatchResponse(type, response);
        }
        
        return response;
    }

}
