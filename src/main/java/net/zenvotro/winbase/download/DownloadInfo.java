/*
 * Plain holder of one task's scheduling settings, filled by DownloadManager.getDownloadInfo from
 * the task's record.
 */
package net.zenvotro.winbase.download;

public class DownloadInfo {

    public int mode = 0;

    public long activeTime = 0L;

    public int rangeStart = -1;
    public int rangeEnd = -1;

    public int networkType = 0;

}
