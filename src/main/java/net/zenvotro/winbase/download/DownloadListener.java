/*
 * Callback for reporting a task's completed and total progress.
 */
package net.zenvotro.winbase.download;

public interface DownloadListener {
	public void onProgress(DownloadTask task, int completed, int total);
}
