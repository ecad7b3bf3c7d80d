/*
 * Receives a tag's new state and code when a download status changes.
 */
package net.zenvotro.winbase.download;

public interface DownloadStatusListener {
    void onStatusChanged(String tag, int state, int code);
}
