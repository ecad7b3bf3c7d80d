/*
 * Plain mutable holder for one download's status, position, scheduling and timing values, exposed
 * through getters and setters that store and return fields as given, with no validation or
 * coupling between fields.
 */
package net.zenvotro.winbase.download;

public class DownloadState
{
    public DownloadState(){
    }
    /**
     * Starts at 2, not 0, so a new object reports that code from getState until setState is
     * called.
     */
    private int state = 2;

    private boolean scheduled = false;

    private int networkType = 0;

    private long offset;

    private long length;

    private int blockCount;
    private int scheduleMode;

    private long startTime = 0l;
    /**
     * Both ends are -1 until setRange runs; setRange overwrites this same array in place rather
     * than replacing it.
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

    public void setOffset(long offset){
        this.offset = offset;
    }
    public void setScheduled(boolean scheduled){
        this.scheduled = scheduled;
    }

    public long getOffset(){
        return this.offset;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength(){
        return this.length;
    }
    public void setScheduleMode(int scheduleMode){
        this.scheduleMode = scheduleMode;
    }
    public void setStartTime(long startTime){
        this.startTime = startTime;
    }

    public int getBlockCount(){
        return this.blockCount;
    }

    public void setNetworkType(int networkType){
        this.networkType = networkType;
    }
    public boolean isScheduled(){
        return scheduled;
    }
    public int getScheduleMode(){
        return scheduleMode;
    }
    public int getNetworkType(){
        return this.networkType;
    }
    public long getStartTime(){
        return this.startTime;
    }
    /**
     * Returns the internal array itself, so a caller that writes into it changes this object's
     * range, and a later setRange is visible through an array fetched earlier.
     */
    public int[] getRange(){
        return this.range;
    }
    public long getDelay(){
        return this.delay;
    }
}
