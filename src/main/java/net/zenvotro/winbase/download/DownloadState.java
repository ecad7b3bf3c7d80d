package net.zenvotro.winbase.download;

/**
 * Mutable progress record for one download, with no synchronization.
 */
public class DownloadState
{
    public DownloadState(){
    }
    /**
     * Starts at 2 until setState is called.
     */
    private int state = 2;

    private boolean paused = false;

    private int speed = 0;

    private long totalBytes;

    private long downloadedBytes;

    private int blockCount;
    private int completedCount;

    private long startTime = 0l;
    /**
     * Both ends are -1 until setRange is called. getRange returns this same array, so writes
     * through it change this state.
     */
    private int[] range = {-1,-1};

    /**
     * Pause in ms between two chunks of a range download; 0 reads straight on.
     */
    private long delay = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRange(int start, int end){
        this.range[0] = start;
        this.range[1] = end;
    }

    public void setTotalBytes(long totalBytes){
        this.totalBytes = totalBytes;
    }
    public void setPaused(boolean paused){
        this.paused = paused;
    }

    public long getTotalBytes(){
        return this.totalBytes;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getDownloadedBytes(){
        return this.downloadedBytes;
    }
    public void setCompletedCount(int completedCount){
        this.completedCount = completedCount;
    }
    public void setStartTime(long startTime){
        this.startTime = startTime;
    }

    public int getBlockCount(){
        return this.blockCount;
    }

    public void setSpeed(int speed){
        this.speed = speed;
    }
    public boolean isPaused(){
        return paused;
    }
    public int getCompletedCount(){
        return completedCount;
    }
    public int getSpeed(){
        return this.speed;
    }
    public long getStartTime(){
        return this.startTime;
    }
    public int[] getRange(){
        return this.range;
    }
    public long getDelay(){
        return this.delay;
    }
}
