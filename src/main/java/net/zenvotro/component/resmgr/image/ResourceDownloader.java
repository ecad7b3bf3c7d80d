/*
 * Fetches a batch of remote resources into local files and reports each result, and the end of the
 * batch, through a Callback on the main thread. download first records every URL as downloading in
 * a new TaskGroup. Then, for each URL, it reports a file already on disk, reports that there is no
 * network, or starts a DownloadThread. Each finished task goes through markSuccess or markFailed,
 * which update the group's record and post the callback. The finish status is sent once every
 * record has failed or succeeded, and currentGroup is read by the caller's thread, the download
 * threads and the main thread.
 */
package net.zenvotro.component.resmgr.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.winbase.util.NetworkUtils;

public class ResourceDownloader {
    public static final String TAG = ResourceDownloader.class.getSimpleName();

    /**
     * Declaration order matters: allFinished treats every state ordered before failed as still
     * pending.
     */
    private enum DownloadState {
        base,
        downloading,
        failed,
        sucess
    }

    public Context context;
    private HashMap<String, TaskGroup> taskGroups;
    private int taskCounter;
    private TaskGroup currentGroup;
    private Callback callback;
    /**
     * Timeouts are in milliseconds and are read when each DownloadThread is built, so a change
     * applies only to threads built afterwards.
     */
    public int connectTimeout = 10000;
    public int readTimeout = 30000;

    public ResourceDownloader(Context context) {
        this.context = context;
        this.taskCounter = 0;
        this.taskGroups = new HashMap<String, TaskGroup>();
    }

    /**
     * Ids count up from "1" for each downloader, and each download call takes the next one as its
     * group key.
     */
    private String nextTaskId() {
        taskCounter++;
        return String.valueOf(taskCounter);
    }

    public void download(ArrayList<String> downloadUrls) {
        // The group must hold every URL before any task starts. Otherwise a result that comes back
        // early could find all recorded tasks finished and send finish too soon.
        createGroup(downloadUrls);
        for (int i = 0; i < downloadUrls.size(); i++) {
            String url = downloadUrls.get(i);
            startDownload(url);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void startDownload(String url) {
        String imgPath = ResourcePaths.findLocalFile(url);
        if (TextUtils.isEmpty(imgPath)) {
            if (!NetworkUtils.isNetworkAvailable(context.getApplicationContext())) {
                if (callback != null)
                    callback.onStatus(ResultStatus.nonetwork);
                // Dropping the group means later results from this batch update no record and no
                // finish status is sent. The loop in download still goes on with the remaining
                // URLs.
                currentGroup = null;
                return;
            }
            new DownloadThread(url).start();
        } else {
            markSuccess(url);
        }
    }

    private void markFailed(final String url) {
        if (currentGroup != null) {
            currentGroup.updateTask(url, DownloadState.failed, null);
        }

        // The record is updated on the calling thread. The callback and the finish check run on
        // the main thread through a Handler bound to the main Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(url, ResourcePaths.getDownloadPath(url));
                }
                if ((currentGroup != null) && currentGroup.allFinished()) {
                    if (callback != null) {
                        callback.onStatus(ResultStatus.finish);
                    }
                    // Once the group is cleared, runnables posted later skip the finish check, so
                    // finish is sent only once per batch.
                    currentGroup = null;
                }
            }

        });

    }

    private void markSuccess(final String url) {
        if (currentGroup != null) {
            currentGroup.updateTask(url, DownloadState.sucess, ResourcePaths.getDownloadPath(url));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(url, ResourcePaths.getDownloadPath(url));
                }
                if ((currentGroup != null) && currentGroup.allFinished()) {
                    if (callback != null) {
                        callback.onStatus(ResultStatus.finish);
                    }
                    currentGroup = null;
                }

            }

        });

    }

    public class DownloadThread extends Thread {

        private String url;
        private com.nostra13.universalimageloader.core.download.BaseImageDownloader downloader;

        public DownloadThread(String url) {
            this.url = url;
            this.downloader = new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, connectTimeout, readTimeout);
        }

        @Override
        public void run() {
            // Any exception, including a null path from ResourcePaths, ends in markFailed and
            // deletes a partly written file; both streams are closed either way.
            InputStream inputStream = null;
            OutputStream fos = null;
            File file = null;
            try {
                inputStream = downloader.getStream(url, null);
                file = new File(ResourcePaths.getDownloadPath(url));
                fos = new FileOutputStream(file);
                // Copies the stream to the file in 4096-byte chunks until read returns -1 at the
                // end of the stream.
                final byte[] bytes = new byte[4096];
                int n = 0;
                while ((n = inputStream.read(bytes)) != -1) {
                    fos.write(bytes, 0, n);
                }
                fos.flush();
                Logger.debugObjects(TAG, "save file: " + ResourcePaths.getDownloadPath(url) + " success !!");
                markSuccess(url);
            } catch (Exception e) {
                if (fos != null && file != null) {
                    IoUtils.closeOutputStream(fos);
                    file.delete();
                }
                markFailed(url);
                Logger.timeTraceArgs(TAG, e.toString());
            } finally {
                IoUtils.closeOutputStream(fos);
                IoUtils.closeInputStream(inputStream);
            }

        }
    }

    /**
     * This replaces currentGroup, and every group also stays in taskGroups. Results still arriving
     * from an earlier batch update the new group only if their key is in it.
     */
    private boolean createGroup(ArrayList<String> items) {
        String taskId = nextTaskId();
        TaskGroup newGroup = new TaskGroup(taskId);
        currentGroup = newGroup;
        for (int i = 0; i < items.size(); i++) {
            newGroup.addTask(items.get(i));
        }
        this.taskGroups.put(taskId, newGroup);
        return true;
    }

    public class TaskGroup {
        private HashMap<String, DownloadRecord> tasks;

        public TaskGroup(String taskId) {
            tasks = new HashMap<String, DownloadRecord>();
        }

        public void addTask(String url) {
            // Records are keyed by FileUtil.getFileName of the URL. Two URLs with the same key
            // share one record, and the later addTask resets it.
            String key = FileUtil.getFileName(url);
            DownloadRecord record = new DownloadRecord();
            record.setState(DownloadState.downloading);
            Logger.debugObjects(TAG, "add record for key: " + key);
            tasks.put(key, record);
        }

        public void updateTask(String url, DownloadState state, String localUrl) {
            String key = FileUtil.getFileName(url);
            // A URL with no record in this group is ignored.
            if (tasks.containsKey(key)) {
                DownloadRecord record = tasks.get(key);
                record.setState(state);
                if (state == DownloadState.sucess) {
                    record.setPath(localUrl);
                }
            }
        }

        public boolean allFinished() {
            for (String taskKey : tasks.keySet()) {
                DownloadState state = tasks.get(taskKey).getState();
                // With the enum order base, downloading, failed, sucess, a compareTo below zero
                // means base or downloading. An empty group counts as finished.
                if (state.compareTo(DownloadState.failed) < 0) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class DownloadRecord {
        private String path;// 图片的保存路径
        private DownloadState state;

        public DownloadState getState() {
            return state;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setState(DownloadState state) {
            this.state = state;
        }

    }

    public interface Callback {

        public void onStatus(ResultStatus status);

        public void onResult(String imgUrl, String dbUrl);

    }

    public enum ResultStatus {
        /**
         * This class sends only nonetwork and finish.
         */
        nonetwork, finish, failed, success
    }

}
