/*
 * Sends one framed, encrypted POST to the protocol server and returns the parsed answer. The
 * single instance, built from the application context, holds the ChannelConfig whose key encrypts
 * the outgoing content and file and is also given to ResponseParser for the answer. getUrls reads
 * that instance, so before getInstance is called it lists only SERVER_ADDRESS. request walks an
 * address list through post and moves on after any IOException, including a non-200 status. post
 * builds the whole frame before connecting, writes it, reads the body to its end and parses it
 * with the request type.
 */
package net.zenvotro.winbase.navi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.util.CryptoUtils;

/**
 * The HTTP round trip of one request. The request frame is 2-byte type, 4-byte key length, key
 * (UTF-8, sent plain: app key, token or user key), 4-byte content length, content, 4-byte file
 * length, file; content and file are encrypted with the channel key. The answer is the frame
 * that ResponseParser reads.
 */
public class NaviClient {
    private static final String TAG = NaviClient.class.getSimpleName();

    private static NaviClient instance;

    private ChannelConfig channelConfig;

    private NaviClient(Context context) {
        channelConfig = ChannelConfig.getInstance(context);
    }

    public static synchronized NaviClient getInstance(Context context) {
        if (instance == null) {
            instance = new NaviClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The server addresses to try: the one the navigation named, then the SERVER_ADDRESS setting.
     */
    public static List<String> getUrls() {
        List<String> urls = new ArrayList<String>();
        // The instance may not exist yet, and the navigation may not have named a server yet; in
        // either case this entry is skipped.
        if (instance != null && instance.channelConfig.getServerUrl() != null) {
            urls.add(instance.channelConfig.getServerUrl());
        }
        String server = RequestManager.getDefaultServer();
        // The contains check keeps the same address from being tried twice when the navigation
        // names the same server as SERVER_ADDRESS.
        if (server != null && !urls.contains(server)) {
            urls.add(server);
        }
        return urls;
    }

    /**
     * Tries the addresses in turn; null when none answers.
     */
    public ResponseParser request(List<String> urls, int type, String key, String body) {
        for (String url : urls) {
            try {
                // The first address that answers with status 200 wins and the rest are not tried.
                // Only IOException moves on to the next address; any other exception leaves this
                // method.
                return post(url, type, key, body, null);
            } catch (IOException e) {
                Logger.error(TAG, "request to " + url + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Sends one request and parses the answer with the channel key.
     */
    public ResponseParser post(String url, int type, String key, String body, byte[] file)
            throws IOException {
        // The AES key is the MD5 of APP_KEY; with no APP_KEY, buildKey falls back to the
        // DEFAULT_KEY setting.
        byte[] cipherKey = ActionUrlBuilder.buildKey(channelConfig.getKey());
        // A null body encrypts to an empty array and no file gives an empty array, so both length
        // fields can still be written as 0.
        byte[] frame = buildFrame(type, key, ActionUrlBuilder.encrypt(body, cipherKey),
                file == null ? new byte[0] : CryptoUtils.aesEncrypt(file, cipherKey));

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(getTimeout());
            connection.setReadTimeout(getTimeout());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // A fixed length must match the bytes written exactly, which is why the frame is fully
            // built above before the connection opens.
            connection.setFixedLengthStreamingMode(frame.length);
            OutputStream out = connection.getOutputStream();
            out.write(frame);
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Turning a bad status into an IOException lets request try the next address.
                throw new IOException("http status " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int read; (read = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, read);
            }
            in.close();

            ResponseParser parser = new ResponseParser(channelConfig);
            parser.parse(answer.toByteArray(), type);
            return parser;
        } finally {
            // Runs on success and on every exception, so a failed attempt does not keep its
            // connection.
            connection.disconnect();
        }
    }

    private static byte[] buildFrame(int type, String key, byte[] content, byte[] file)
            throws IOException {
        byte[] keyBytes = key == null ? new byte[0] : key.getBytes("UTF-8");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The type is cut to 16 bits. For example, key "abc", 16 content bytes and no file give a
        // frame of 2+4+3+4+16+4+0 = 33 bytes.
        frame.write(CryptoUtils.shortToBytes((short) type));
        frame.write(CryptoUtils.intToBytes(keyBytes.length));
        frame.write(keyBytes);
        frame.write(CryptoUtils.intToBytes(content.length));
        frame.write(content);
        frame.write(CryptoUtils.intToBytes(file.length));
        frame.write(file);
        return frame.toByteArray();
    }

    private static int getTimeout() {
        // The same value is used for both the connect and read timeouts, in milliseconds; text
        // that does not parse falls back to 30000.
        String timeout = ConfigProperties.getInstance().getPropertyOrDefault("REQUEST_TIMEOUT", "30000");
        try {
            return Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            return 30000;
        }
    }
}
