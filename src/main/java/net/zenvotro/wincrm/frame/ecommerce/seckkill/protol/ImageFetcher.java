/*
 * Downloads the image for each URL once, even when several callers ask for it together, and hands
 * the saved file to every caller that was waiting. loadBitmap decodes a file already on disk at
 * once. Otherwise it tracks the URL in a static map, locking on that map, queues the caller's
 * listener, and starts a background task only if none is running for that URL. The task writes to
 * a ".tmp" sibling, renames it onto the local file and marks the record done or failed. Back on
 * the foreground it sends the file, or null, to all queued listeners.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.winbase.task.DefaultTask;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.HttpUtil;
import net.zenvotro.winbase.util.StreamUtils;

public class ImageFetcher {
    /**
     * Keyed by URL. Entries are never removed, so a record outlives its download and is reused by
     * later requests for the same URL.
     */
    private static Map<String, DownloadRecord> records = new HashMap<String, DownloadRecord>();

    private static class DownloadRecord {
        // 0: waiting, 1: started, 2: done, -1: failed
        private int state = 0;
        private final List<DownloadListener> listeners = new ArrayList<DownloadListener>();

        /**
         * The list is copied and cleared before any callback runs, so each listener hears about a
         * download once. A listener that calls loadBitmap again from onDownloaded adds to the
         * cleared list, not to the copy being iterated.
         */
        public void dispatch(String url, File file) {
            List<DownloadListener> listenersCopy = new ArrayList<DownloadListener>();
            listenersCopy.addAll(listeners);
            listeners.clear();
            for (DownloadListener listener : listenersCopy) {
                listener.onDownloaded(url, file);
            }
        }

        public void addListener(DownloadListener listener) {
            // Duplicates are judged by equals. ImageLoader builds a new anonymous listener per
            // call, so repeated calls all get queued.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public boolean isDone() {
            return state == 2;
        }

        public boolean isStarted() {
            return state == 1;
        }

        public void markDone() {
            state = 2;
        }

        public void markStarted() {
            state = 1;
        }

        public void markFailed() {
            state = -1;
        }

    }

    public static interface DownloadListener {
        public File resolveLocalFile(String url);

        public void onDownloaded(String url, File file);
    }

    /**
     * Returns a bitmap only when the file already exists, decoded through BitmapUtils with 600 and
     * 800. Otherwise it returns null and reports later through listener.onDownloaded. listener
     * must not be null, because resolveLocalFile is called on it before any check.
     */
    public static Bitmap loadBitmap(final String url, final DownloadListener listener) {
        if (url == null) {
            return null;
        }
        final File localFile = listener.resolveLocalFile(url);
        if (localFile == null) {
            return null;
        }

        if (localFile.exists()) {
            return BitmapUtils.decodeSampledFile(localFile, 600, 800);
        }

        // Record cases: none means create it as started; started means just queue the listener and
        // return; done with the file gone, failed (-1) or waiting (0) all restart. Example: two
        // calls for one URL before the download ends. The first creates the record and starts the
        // task, the second finds it started and only queues. Both listeners are then notified by
        // one dispatch.
        synchronized (records) {
            DownloadRecord record = records.get(url);
            if (record == null) {
                record = new DownloadRecord();
                record.markStarted();
                record.addListener(listener);
                records.put(url, record);
            } else {
                if (record.isDone()) {
                    // Checked again under the lock, because the task may have renamed the file
                    // since the unlocked check above.
                    if (localFile.exists()) {
                        return BitmapUtils.decodeSampledFile(localFile, 600, 800);
                    } else {
                        record.markStarted();
                        record.addListener(listener);
                    }
                } else if (record.isStarted()) {
                    record.addListener(listener);
                    return null;
                } else {
                    record.markStarted();
                    record.addListener(listener);
                }
            }
        }

        // Reached only when this call has just set the record to started, so at most one task runs
        // per URL.
        new DefaultTask() {
            private boolean renamed = false;

            @Override
            public void onForeground() {
                DownloadRecord relatedRecord = records.get(url);
                // renamed stays false on every failure path, so listeners then receive a null
                // file.
                relatedRecord.dispatch(url, renamed ? localFile : null);
            }

            @Override
            public void onBackground() {
                InputStream is = HttpUtil.fetchStream(url);
                if (is != null) {
                    // Writing to a temp file and renaming it means localFile never holds a partial
                    // download, which the exists() checks above would otherwise decode.
                    File tempFile = new File(localFile.getAbsolutePath() + ".tmp");
                    boolean done = StreamUtils.copyToFile(is, tempFile);
                    if (done) {
                        if (localFile.exists()) {
                            localFile.delete();
                        }
                        // The rename and markDone happen under one lock. A concurrent loadBitmap
                        // therefore sees either no file with a started record, or the file with a
                        // done record.
                        synchronized (records) {
                            renamed = tempFile.renameTo(localFile);
                            if (renamed) {
                                DownloadRecord relatedRecord = records.get(url);
                                relatedRecord.markDone();
                                return;
                            }
                        }
                    }
                }
                // Reached when the stream is null, the copy fails or the rename fails; the record
                // then restarts on the next request.
                synchronized (records) {
                    DownloadRecord relatedRecord = records.get(url);
                    relatedRecord.markFailed();
                }
            }
        }.start();
        return null;
    }
}
