/*
 * Plays short audio clips by url on a single shared MediaPlayer. play takes the file name after
 * the last slash and plays a bundled asset with that name if there is one, then a downloaded copy.
 * Otherwise it starts a background download that resumes a partial temp file. Calling play again
 * for the loaded clip toggles pause and resume, and completion or any error releases the player so
 * the next call starts fresh.
 */
package net.zenvotro.component.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AssetUtils;
import net.zenvotro.winbase.util.NetworkUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Path of the source loaded into the player, or null after release or completion, which forces
     * the next play to reload from the start.
     */
    private String currentPath;
    private static AudioPlayer instance;
    /**
     * Urls whose download is running; play skips starting a second task for a url still listed
     * here.
     */
    private List<String> pendingUrls;

    /**
     * Keeps the context from AppContext rather than the argument.
     */
    private AudioPlayer(Context context) {
        this.context = AppContext.getContext();
        this.pendingUrls = new ArrayList<String>();
    }

    /**
     * Creates the single instance on the first call; later calls return it and ignore their
     * context argument.
     */
    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    private void playSource(String path, boolean isAsset) {
        try {
            initPlayer();
            // Repeating the loaded path toggles playback: the first call starts, the second
            // pauses, and the third resumes where it stopped.
            if (!path.equals(currentPath)) {
                mediaPlayer.reset();
                if (isAsset) {
                    String assetPath = path.substring("assets://".length());
                    AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
                    // The offset and length bound the asset's region inside the package file the
                    // descriptor points into.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    Uri uri = Uri.fromFile(new File(path));
                    mediaPlayer.setDataSource(context, uri);
                }
                // prepare runs synchronously, so play blocks the calling thread until the source
                // is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Set only after start succeeds, so a source that throws is never treated as
                // loaded.
                currentPath = path;
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            // Any failure releases the player and clears currentPath, so the next call rebuilds
            // everything.
            release();
        }
    }

    private String getFileName(String url) {
        // Example: for ".../voice/a1.mp3" the result is "a1.mp3"; a url without a slash gives
        // null.
        int start = url.lastIndexOf("/");
        String fileName = null;
        if (start != -1) {
            fileName = url.substring(start + 1);
        }
        return fileName;
    }

    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Clearing the path on completion means playing the same clip again reloads it
                    // from the beginning.
                    currentPath = null;
                    release();
                }
            });
        }
    }

    public void release() {
        currentPath = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void play(String url) {
        String fileName = getFileName(url);
        String assetPath = StoragePaths.assetsImageDir + fileName;
        if (AssetUtils.assetExists(context, assetPath.substring("assets://".length()))) {
            playSource(assetPath, true);
        } else {
            String localPath = StoragePaths.biresDir + fileName;
            if (new File(localPath).exists()) {
                playSource(localPath, false);
            } else if (!pendingUrls.contains(url)) {
                // Only downloads; nothing plays when the task finishes, and a later play call
                // finds the completed file.
                new AudioDownloadTask().execute(url);
            }
        }
    }

    class AudioDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... args) {
            String url = args[0];
            String fileName = getFileName(url);
            try {
                long lenghtOfFile = 0;
                pendingUrls.add(url);
                // The download goes to a ".tmp" name and is renamed only at the end, so play's
                // exists check never sees a partial file.
                String localPath = StoragePaths.biresDir + fileName + ".tmp";
                HttpClient httpclient = new DefaultHttpClient();
                NetworkUtils.appendUserAgentToParams(httpclient.getParams());
                HttpResponse response = httpclient.execute(new HttpGet(url));
                // This first request is used only to learn the full length of the file.
                lenghtOfFile = response.getEntity().getContentLength();
                File file = new File(localPath);
                long start = 0;
                if (file.exists()) {
                    start = file.length();
                }

                // 临时文件已完整下载
                if (lenghtOfFile != 0 && lenghtOfFile == start) {
                    // Example: a 5000-byte file whose temp copy already holds 5000 bytes is just
                    // renamed, with no second request.
                    file.renameTo(new File(StoragePaths.biresDir + fileName));
                    return null;
                }

                // 断点续传
                Header header = new BasicHeader("Range", "bytes=" + start + "-" + lenghtOfFile);
                // Example: total 5000 and 2000 bytes kept gives "bytes=2000-5000", and writing
                // resumes at offset 2000.
                HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader(header);
                HttpResponse httpResponse = httpclient.execute(httpGet);
                InputStream inputStream = httpResponse.getEntity().getContent();

                if (inputStream == null) {
                    throw new RuntimeException("stream is null");
                }

                if (!file.exists()) {
                    file.createNewFile();
                }

                RandomAccessFile oSavedFile = new RandomAccessFile(file, "rw");
                // Seeking to the kept length appends the new bytes after the part saved by an
                // earlier attempt.
                oSavedFile.seek(start);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    oSavedFile.write(buffer, 0, len);
                }
                file.renameTo(new File(StoragePaths.biresDir + fileName));

                inputStream.close();
                oSavedFile.close();
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } finally {
                // Removing the url even after a failure lets a later play call start the download
                // again.
                pendingUrls.remove(url);
            }
            return null;
        }

    }

}
