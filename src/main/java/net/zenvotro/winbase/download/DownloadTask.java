/*
 * Holds one download's record, destination path and runtime status. The constructor builds the
 * path from a directory and a file name, either of which may come from the record's URL, and
 * copies url and state from the record once. Byte counts, state, trigger and the status fields are
 * then set by DownloadManager's callbacks.
 */
package net.zenvotro.winbase.download;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.apk.ApkInfoUtils;

public class DownloadTask {

    public static final String DEFAULT_DIR = StoragePaths.appRootDir;

    private String filePath;

    private final DownloadItem record;

    private String url;

    /**
     * Starts at 1, but the constructor always overwrites it.
     */
    private int type = 1;

    /**
     * Holds the priority argument, or the detected file type when no filename is given.
     */
    private int priority = 99;

    private float progress = -1;

    private long totalBytes;

    private long currentBytes;

    private int state = 0;

    private int trigger = 0;

    private int category;

    private int lastStatus;

    public DownloadTask(
            DownloadItem record, String filename, int type, int priority,
            String unzipdir
    ) {

        this.record = record;

        // With no filename, the directory comes from the file type ApkInfoUtils finds for the URL,
        // and that type replaces priority.
        if (filename == null) {

            int fileType = ApkInfoUtils.getFileType(AppContext.getContext(), Uri.parse(this.getRecord().url));

            if (fileType != priority) priority = fileType;

            filename = ApkInfoUtils.toDirPath(priority);

        }

        this.type = type;
        this.priority = priority;

        // With no unzipdir, the last path part is the file name FileUtil takes from the URL.
        if (unzipdir == null) {

            unzipdir = FileUtil.getFileName(this.getRecord().url);

        }

        // Joins with exactly one separator: /sd/app/ and /sd/app both give /sd/app/a.zip for
        // a.zip.
        if (filename.endsWith(File.separator)) {
            this.filePath = filename + unzipdir;
        } else {
            this.filePath = filename + File.separator + unzipdir;
        }
        // The URL is copied once, so a later change to record.url does not change getUrl. findTask
        // matches record.url, while taskWorkers, progressListeners and fetchSizeWithUrlConnection
        // use this copy.
        this.url = this.getRecord().url;

        // The initial state is taken from the record's state field.
        this.state = this.getRecord().state;

    }

    public DownloadTask(DownloadItem record, String filename, int type, int priority) {

        this(record, filename, type, priority, null);

    }

    public String getUrl() {

        return this.url;

    }

    public void setLastStatus(int status) {

        this.lastStatus = status;

    }

    public void setCurrentBytes(long bytes) {

        this.currentBytes = bytes;

    }

    public void setFilePath(String path) {

        this.filePath = path;

    }

    public int getLastStatus() {

        return this.lastStatus;

    }

    public void setCategory(int category) {

        this.category = category;

    }

    public void setTotalBytes(long bytes) {

        this.totalBytes = bytes;

    }

    public long getCurrentBytes() {

        return this.currentBytes;

    }

    public void setPriority(int priority) {

        this.priority = priority;

    }

    public int getCategory() {

        return this.category;

    }

    public void setState(int state) {

        this.state = state;

    }

    public long getTotalBytes() {

        return this.totalBytes;

    }

    public void setTrigger(int status) {

        this.trigger = status;

    }

    public String getFilePath() {

        return this.filePath;

    }

    public synchronized DownloadItem getRecord() {

        return this.record;

    }

    public int getType() {

        return this.type;

    }

    public int getPriority() {

        return this.priority;

    }

    public int getTrigger() {

        return this.trigger;

    }

    public int getState() {

        return this.state;

    }

    /**
     * Debug text showing the download URL and the hash code in hex between banner lines.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(String.format(
                Locale.ENGLISH, "ActualDownloadURL: %s\n",

                this.url
        ));

        StringBuilder output = new StringBuilder();

        output.append(String.format(
                Locale.ENGLISH, "**********************************\n%s======================================\n@%s",

                builder.toString(),

                Integer.toHexString(this.hashCode())
        ));

        return output.toString();

    }

}
