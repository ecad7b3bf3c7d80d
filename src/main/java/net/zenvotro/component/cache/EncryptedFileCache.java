/*
 * Decrypts encrypted downloaded files into the app's files directory and reports each result to a
 * listener registered under the file name. requestFile reads the file's download record. An
 * unencrypted file, or one with no record, succeeds at once with its own name as the path. A
 * record that already has a salt and length queues a decrypt task. Otherwise a command 390 request
 * is sent with the resource id, and the file name is parked in pendingIds until onResponse
 * supplies the salt. The salt is then saved to the download database and decryption starts.
 * Decrypt tasks run one at a time on a single background thread, so their callbacks arrive on that
 * thread.
 */
package net.zenvotro.component.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.SaltInfo;
import net.zenvotro.winbase.util.CryptoUtils;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对加密的文件（如apk）进行解密处理，解密结果缓存到应用的文件目录中
 */
@SuppressLint("WorldReadableFiles")
public class EncryptedFileCache implements ChannelListener {

    private static final String TAG = EncryptedFileCache.class.getSimpleName();

    /**
     * Created lazily by getInstance under the class lock and kept for the life of the process.
     */
    private static EncryptedFileCache instance = null;

    /**
     * Has a single worker thread, so decrypt tasks run one after another in the order they were
     * submitted.
     */
    private ExecutorService executor = null;

    private RequestManager requestSender;

    private Context context;

    private ChannelConfig dataStore;

    /**
     * Supplies res_id, res_encrypt, res_salt and res_enc_len for a file, and stores a salt once it
     * has been fetched.
     */
    private DownloadDatabase downloadStore ;

    /**
     * Generated once and registered with requestSender, so replies to requests sent on this id
     * come back to onResponse.
     */
    private int channelId;

    /**
     * Keyed by file name; requestFile only adds or replaces entries, so a later listener for the
     * same file replaces the earlier one.
     */
    private Map<String, DecryptListener> listeners = new HashMap<String, DecryptListener>();

    /**
     * Maps a resource id to its file name while the salt request is outstanding. A good reply
     * removes that id, and a failed reply clears every entry.
     */
    private SparseArray<String> pendingIds = new SparseArray<String>();

    private EncryptedFileCache(Context context) {

        // The stored context comes from AppContext, while the constructor argument is used only to
        // obtain the helper singletons.
        this.context = AppContext.getContext();
        requestSender = RequestManager.getInstance(context);
        channelId = RequestManager.generateRequestId();
        requestSender.registerListener(channelId, this);
        dataStore = ChannelConfig.getInstance(context);
        downloadStore  = DownloadDatabase.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized EncryptedFileCache getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptedFileCache(context);
        }
        return instance;
    }

    /**
     * Does nothing when no listener is registered for the file name.
     */
    private void notifyFailure(String fileName) {
        if (listeners.containsKey(fileName)) {
            listeners.get(fileName).onFailure(fileName);
        }
    }

    private void notifySuccess(String key, String path) {
        if (listeners.containsKey(key)) {
            listeners.get(key).onSuccess(key, path);
        }
    }

    /**
     * encLength becomes the task's blockSize: the number of bytes read as the AES-encrypted head
     * of the file.
     */
    private void startDecrypt(String fileName, String key, int encLength) {
        executor.execute(new DecryptTask(fileName, key, encLength));
    }

    /**
     * XORs b into a in place and returns a; arrays of different lengths return a unchanged.
     * Example: a = {0x0F}, b = {0xFF} gives {0xF0}.
     */
    private byte[] xorBytes ( byte[] a, byte[] b ){
        if ( a.length != b.length ) // Can't XOR if they are not the same length
            return a ;

        for ( int i = 0 ; i < a.length ; i++ )
            a[i] = (byte)( a[i] ^ b[i] ) ;

        return a ;
    }

    private class DecryptTask implements Runnable {

        private String fileName;
        private String key;
        private int blockSize;

        public DecryptTask(String fileName, String key, int blockSize) {
            this.fileName = fileName;
            this.key = key;
            this.blockSize = blockSize;
        }

        @Override
        public void run() {

            Logger.timeTraceArgs(new String [] {TAG, "START DECRYPT FILE: " + fileName + " in: " + TimeUtils.formatTime(System.currentTimeMillis())});

            // If the source cannot be opened, the task reports failure and does nothing else.
            InputStream is  = ApkInfoUtils.openInputStream(context, fileName);
            if (is == null) {
                notifyFailure(fileName);
            } else {
                String cacheName = ApkInfoUtils.toKey(fileName);
                long length = ApkInfoUtils.getFileSize(context, fileName);

                // Requires more free storage than the full size of the source file before anything
                // is written.
                if (new DeviceInfo(context).getAvailableStorage() > length) {

                    FileOutputStream fos = null;
                    try {
                        File cacheFile = context.getFileStreamPath(cacheName);
                        // An existing cache file exactly 16 bytes shorter than the source is taken
                        // as already decrypted and reused. Example: a 1,048,592-byte source
                        // matches a 1,048,576-byte cache file; any other size rewrites the file.
                        if (!cacheFile.exists() || cacheFile.length() != length - 16) {
                            fos = context.openFileOutput(cacheName, Context.MODE_WORLD_READABLE);
                            byte[] block = new byte[blockSize];
                            int len = is.read(block, 0, block.length);
                            if (len > 0) {
                                // 首块解密后的数据作为之后各整块的异或密钥
                                byte[] head = CryptoUtils.aesDecrypt(block, ActionUrlBuilder.buildKey(key));
                                // The decrypted head's length sets the size of every later read,
                                // so each full chunk lines up byte for byte with the XOR pad.
                                // Example: with blockSize 32 and a 16-byte head, later reads are
                                // 16 bytes.
                                int bs = head.length;
                                fos.write(head, 0, bs);

                                block = new byte[bs];
                                while((len = is.read(block, 0, block.length)) > 0) {
                                    // A short read, such as the final tail, is written without
                                    // XOR.
                                    if (len < bs) {
                                        fos.write(block, 0, len);
                                    } else {
                                        fos.write(xorBytes(block, head), 0, len);
                                    }
                                }
                            }

                        }

                        // Success is reported with the cache file path, both when the file was
                        // just decrypted and when an existing cache file was reused.
                        notifySuccess(fileName, cacheFile.getPath());
                    } catch (FileNotFoundException e) {
                        Logger.timeTraceArgs(new String [] {TAG, e.getMessage()});

                        notifyFailure(fileName);
                    } catch (IOException e) {
                        Logger.timeTraceArgs(new String [] {TAG, e.getMessage()});

                        notifyFailure(fileName);
                    } catch (NullPointerException e) {
                        Logger.timeTraceArgs(new String [] {TAG, e.getMessage()});

                        notifyFailure(fileName);
                    } finally {
                        // Both streams are closed whatever the outcome. An error while closing is
                        // only logged, because the listener has already been told the result.
                        try {
                            if (is != null) is.close();
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                            Logger.timeTraceArgs(new String [] {TAG, e.getMessage()});
                        }
                    }

                } else {
                    // Not enough storage is reported as a failure.
                    notifyFailure(fileName);
                }
            }

            Logger.timeTraceArgs(new String [] {TAG, "END DECRYPT FILE: " + fileName + " in: " + TimeUtils.formatTime(System.currentTimeMillis())});
        }
    }

    /**
     * A failed reply carries no id to match, so every pending file is failed and the map is
     * emptied.
     */
    private void failPending() {
        final int len = pendingIds.size();
        for(int i = 0; i < len ; i++) {
            notifyFailure(pendingIds.valueAt(i));
        }
        pendingIds.clear();
    }

    @Override
    public void onResponse(int command, int groupId, ResponseParser parser, String param) {
        switch (command) {
            case 390: // 获取加密资源的salt

                // A missing parser is treated the same as an error reply.
                if (parser == null) {
                    failPending();
                    break;
                }

                if (parser.error == 0) {

                    SaltInfo salt = new SaltInfo();
                    salt.parse(parser.content);

                    // This id matches the res_id key that requestFile placed in pendingIds.
                    int id = Integer.valueOf(salt.id);

                    int len = salt.length;
                    String key = salt.salt;
                    String fileName = pendingIds.get(id);
                    pendingIds.remove(id);

                    startDecrypt(fileName, key, len);

                    // Persisting the salt and length lets the next requestFile for this file
                    // decrypt directly, without another request.
                    downloadStore.updateEncryption(id, key, len);

                } else {
                    failPending();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Results always arrive through the listener: immediately for missing or unencrypted files,
     * otherwise after decryption on the background thread.
     */
    public void requestFile(String fileName, DecryptListener l) {

        // Registered first so that asynchronous callbacks can find it. A null listener falls back
        // to any listener from an earlier call.
        if (l != null) {
            listeners.put(fileName, l);
        }

        if (ApkInfoUtils.openInputStream(context, fileName) == null) {
            if (l != null) {
                l.onFailure(fileName);
            } else if (listeners.containsKey(fileName)) {
                listeners.get(fileName).onFailure(fileName);
            }
            return;
        }


        // Only the first row of the cursor is used.
        Cursor cur = downloadStore.queryByDst(fileName, true) ;

        int encryptFlag = 0 ;
        String id = null;
        String key = null ;
        int length = 0 ;
        if( cur != null ){
            if (cur.getCount() > 0) {
                cur.moveToFirst();

                id = cur.getString(cur.getColumnIndex("res_id"));
                encryptFlag = cur.getInt(cur.getColumnIndex("res_encrypt"));
                key = cur.getString(cur.getColumnIndex("res_salt"));
                length = cur.getInt(cur.getColumnIndex("res_enc_len"));
            }
            cur.close() ;
        }

        // No record, or a zero encryption flag, means the file is used as it is; its own name is
        // passed back as the path.
        if (id == null || encryptFlag == 0) {
            if (l != null) {
                l.onSuccess(fileName, fileName);
            } else if (listeners.containsKey(fileName)) {
                listeners.get(fileName).onSuccess(fileName, fileName);
            }
            return;
        } else if (encryptFlag == 1 && key != null && length != 0){
            startDecrypt(fileName, key, length);
            return;
        } else {
            // Any other case, such as a nonzero flag with no salt yet or a zero length, fetches
            // the salt with a body of {"id": id}.
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
            } catch (JSONException e) {
                Logger.timeTraceArgs(new String [] {TAG, e.getMessage()});
            }

            // The id must parse as an int; it is the key that onResponse looks up.
            pendingIds.put(Integer.valueOf(id), fileName);
            requestSender.sendRequest(channelId, 390, dataStore.getServerUrl(), obj.toString(), true);
        }
    }

    /**
     * onSuccess receives the cache file path for decrypted files and the file name itself for
     * unencrypted ones; key is always the file name.
     */
    public interface DecryptListener {

        public void onFailure(String key);

        public void onSuccess(String key, String path);
    }
}
