package net.zenvotro.winbase.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.store.ConfigProperties;

/**
 * Sends requests to the CRM server on a worker thread and hands each answer to the listener
 * registered under the request's id, on the main thread.
 */
public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();

    private static RequestManager instance;
    private static AtomicInteger lastId = new AtomicInteger(0);

    private Context context;
    private NaviClient client;
    private ConcurrentHashMap<Integer, ChannelListener> listeners = new ConcurrentHashMap<Integer, ChannelListener>();
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private RequestManager(Context context) {
        this.context = context;
        client = NaviClient.getInstance(context);
    }

    public static synchronized void init(Context context) {
        getInstance(context);
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A new id, unique in this process, to register a listener and send requests under.
     */
    public static int generateRequestId() {
        return lastId.incrementAndGet();
    }

    /**
     * The SERVER_ADDRESS setting.
     */
    public static String getDefaultServer() {
        return ConfigProperties.getInstance().getProperty("SERVER_ADDRESS");
    }

    public void registerListener(int id, ChannelListener listener) {
        if (listener != null) {
            listeners.put(id, listener);
        }
    }

    public void unregisterListener(int id) {
        listeners.remove(id);
    }

    /**
     * @param id       id of the listener that gets the answer
     * @param type     protocol type
     * @param keyOrUrl an address (http...) to send to, or the key sent with the request to the
     *                 server of the navigation (SERVER_ADDRESS before it is known)
     * @param body     request content, may be null
     * @param showFlag show the failure text to the user when the request fails
     */
    public void sendRequest(int id, int type, String keyOrUrl, String body, boolean showFlag) {
        sendBytesRequest(id, type, keyOrUrl, body, null, showFlag);
    }

    /**
     * Like sendRequest, with file bytes sent after the content.
     */
    public void sendBytesRequest(final int id, final int type, final String keyOrUrl,
            final String body, final byte[] file, final boolean showFlag) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                String url = getServerUrl();
                String key = keyOrUrl;
                if (keyOrUrl != null && keyOrUrl.startsWith("http")) {
                    url = keyOrUrl;
                    key = ChannelConfig.getInstance(context).getAppKey();
                }
                ResponseParser response;
                String message = null;
                try {
                    if (url == null) {
                        throw new IOException("no server address");
                    }
                    response = client.post(url, type, key, body, file);
                } catch (IOException e) {
                    Logger.error(TAG, "request " + type + " failed: " + e.getMessage());
                    response = new ResponseParser(ChannelConfig.getInstance(context));
                    response.type = type;
                    response.error = -1;
                    message = String.valueOf(e.getMessage());
                }
                deliver(id, type, response, message, showFlag);
            }
        });
    }

    /**
     * Sends on the calling thread (not the main one); null when the server does not answer.
     */
    public ResponseParser sendRequest(String server, int type, String key, String body) {
        try {
            return client.post(server, type, key, body, null);
        } catch (IOException e) {
            Logger.error(TAG, "request " + type + " failed: " + e.getMessage());
        }
        return null;
    }

    private String getServerUrl() {
        String url = ChannelConfig.getInstance(context).getServerUrl();
        return url != null ? url : getDefaultServer();
    }

    private void deliver(final int id, final int type, final ResponseParser response,
            final String message, final boolean showFlag) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (showFlag && message != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                ChannelListener listener = listeners.get(id);
                if (listener != null) {
                    listener.onResponse(type, id, response, message);
                } else {
                    Logger.debug(TAG, "no listener for request " + id + " of type " + type);
                }
            }
        });
    }
}
