/*
 * Byte-progress callback, registered per task URL and called on a new background thread.
 */
package net.zenvotro.winbase.download;

public interface DownloadProgressListener {
	
	void onProgress(DownloadTask info, long category, long total, long progress, long source);
	
}
