/*
 * Callback for a download's progress updates and its final result, keyed by id.
 */
package net.zenvotro.winbase.download;

public interface DownloadCallback {
    void onProgress(long id, long total, long current, int status, int percent, boolean done);

    void onResult(long id, int status, int code, String message);
}
