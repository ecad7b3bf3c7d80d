/*
 * Downloads one URL into a local file named localPath plus ".tmp" through one worker thread that
 * runs a RangeDownloadTask, and reports lifecycle and progress to registered DownloadCallback
 * listeners. The public start, pause, resume and cancel methods first check the integer state,
 * then call applyAction. applyAction coordinates with other jobs through the static url queues
 * keyed 0 to 4 and a fair semaphore sized by AppContext.getMaxConcurrentDownloads(), and passes a
 * DownloadState to the task. The task sends bytes back through chunkListener, which writes them
 * into a memory-mapped region of the file, advances offset and reports progress. start must come
 * first, because it opens the file and creates the worker that the other calls rely on.
 */
package net.zenvotro.winbase.download;

import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;

public class DownloadJob {

    private static final String TAG = DownloadJob.class.getSimpleName();

    private long                 taskId;
    private long                 totalSize;
    /**
     * Next file position to write. It starts at the resume point given to the constructor and
     * grows by the size of each accepted chunk; reaching totalSize means the download is complete.
     */
    private long                 offset;
    /**
     * Bytes received since the last start or resume, divided by elapsed seconds in getSpeed.
     */
    private long                 downloaded;
    private long                 startTime;
    /**
     * Bytes accepted since the last periodic progress report; reset to 0 after each report.
     */
    private long                 sinceSample;
    private DownloadInfo         config;
    /**
     * Integer lifecycle value: 2 after construction, 3 while start sets up, 4 while running, 5
     * after pause, 6 after cancel or finishWithState, 7 once offset reaches totalSize.
     */
    private int                  state;
    private List<DownloadCallback> listeners         = new LinkedList<DownloadCallback>();

    private RandomAccessFile     tempFile;
    /**
     * Selects which queue scheme applyAction uses (0, 1 or 2); start and resume overwrite it
     * unless they are passed -1.
     */
    private int                  mode                = 0;
    /**
     * Shared by every job; fairness hands out freed permits in arrival order. Only mode 0 of
     * applyAction takes a permit.
     */
    private static Semaphore     concurrencySlots    = new Semaphore(AppContext.getMaxConcurrentDownloads(), true);
    /**
     * The thread blocked in acquirePermit for this job, guarded by queuedUrls.
     */
    private Thread               permitWaiter        = null;
    /**
     * Static map from queue key (0 to 4) to url lists, shared by all jobs. Every helper except
     * hasQueuedUrls locks it, and the lock is reentrant, so the helpers can be nested inside
     * acquirePermit and cancel.
     */
    private static SparseArray<ArrayList<String>> queuedUrls = new SparseArray<ArrayList<String>>();
    /**
     * Maps file bytes from offset up to totalSize when start opens the file, so each put lands at
     * the next unwritten byte.
     */
    private MappedByteBuffer     mappedBuffer        = null;
    /**
     * Holds at most one Worker: start adds one only when the list is empty, and applyAction does
     * nothing unless the size is exactly 1.
     */
    List<Worker>                 workers             = new LinkedList<Worker>();
    private String               url;
    private String               fileName;
    private String               localPath;
    /**
     * Offset at the last onProgress call, so repeated events at the same offset do not report
     * progress again.
     */
    private long                 lastNotifiedOffset  = 0;

    /**
     * Pairs the task with the thread currently running it, plus the single DownloadState object
     * that applyAction refills and hands to the task on every action.
     */
    private static class Worker {

        private RangeDownloadTask task;
        private Thread            thread;
        DownloadState             info               = new DownloadState();

        public Worker(RangeDownloadTask task, Thread thread) {

            this.task   = task;
            this.thread = thread;
        }

        public RangeDownloadTask getTask() {
            return this.task;
        }

        public Thread getThread() {
            return this.thread;
        }

        public DownloadState getInfo() {
            return this.info;
        }
    }

    /**
     * A nonzero offset resumes a partial file; the initial state 2 is one of the two states that
     * start accepts.
     */
    public DownloadJob(long id, String url, long totalSize, long offset,
                       String localPath, String fileName, DownloadInfo config) {

        this.taskId      = id;
        this.url         = url;
        this.totalSize   = totalSize;
        this.offset      = offset;
        this.localPath   = localPath;
        this.fileName    = fileName;
        this.downloaded  = 0;
        this.state       = 2;
        this.sinceSample = 0;
        this.config      = config;
    }

    /**
     * Messages 8 and 9 go straight to onResult with another job's url. Any other message first
     * sends onProgress if the job is in state 4 or 7 and offset has moved. lastNotifiedOffset is
     * updated inside the loop, so for one offset only the first listener in the list receives
     * onProgress.
     */
    private void notifyListeners(int message, int resultCode, String url) {
        synchronized (listeners) {
            for (DownloadCallback l : listeners) {
                switch(message) {
                    case 8:
                    case 9:
                        break;
                    default: {
                        // report progress only while running or completed and when the offset moved
                        if ((4 == state
                                || 7 == state)
                                && getOffset() != lastNotifiedOffset) {
                            Logger.debugIf(true, TAG, "Url:" + this.url + " progress:" + getOffset() + " total:" + getTotalSize());
                            l.onProgress(taskId, getTotalSize(),
                                            getOffset(),
                                            getSpeed(),
                                            getRemainingTime(),
                                            true);
                            lastNotifiedOffset = getOffset();
                        }
                        break;
                    }
                }
                // Every listener gets onResult for every message, after any progress call for that
                // pass.
                l.onResult(taskId, message, resultCode, url);
            }
        }
    }

    /**
     * Receives every ChunkBuffer from the task on the worker thread. The return value tells
     * readSegment whether to keep reading: true only after a chunk is stored and the file is still
     * incomplete.
     */
    private DownloadFilter chunkListener = new DownloadFilter(){

        @Override
        public boolean accept(ChunkBuffer chunkBuffer) {
            boolean ret = false;

            // Position 0 carries data; 1 and 2 come from task read or network failures, and 3 from
            // run when canRunNow holds.
            switch (chunkBuffer.getPosition()) {
                case 0:
                    // A chunk that arrives outside state 4 is dropped, and ret stays false, so
                    // readSegment stops.
                    if (4 == state) {
                        RandomAccessFile file = tempFile;
                        if (null != file) {
                            // Locking the file keeps this write from overlapping a close in
                            // finishWithState or cancel, which lock the same object.
                            synchronized (file) {
                                try {
                                    // put writes at the buffer's current position, so correctness
                                    // depends on chunks arriving in stream order.
                                    mappedBuffer.put(chunkBuffer.getData(), 0, chunkBuffer.getCount());
                                }
                                catch (Exception e) {
                                    Logger.timeTraceArgs(TAG, e.getMessage());
                                    applyAction(4);
                                    finishWithState(2, null);
                                    onFinished();
                                    // This break leaves the switch with ret false, so the task
                                    // stops reading after the job is finished with result 2.
                                    break;
                                }
                            }

                            downloaded += chunkBuffer.getCount();
                            offset += chunkBuffer.getCount();
                            sinceSample += chunkBuffer.getCount();
                            // With 65536-byte chunks, sinceSample passes 524288 after the ninth
                            // chunk (589824), so progress goes out about every nine chunks, plus
                            // once more when the file is complete.
                            if (totalSize > offset
                                && sinceSample > 524288L) {
                                notifyListeners(4, 0, null);
                                sinceSample = 0;
                            } else if (totalSize <= offset){
                                notifyListeners(4, 0, null);
                                sinceSample = 0;
                            }

                            ret = true;
                            // Completion: action 4 releases queue entries and any permit and sets
                            // the task's state to 4. Returning false ends readSegment, and run's
                            // next waitUntilRunnable then reads state 4 and exits.
                            if (totalSize <= offset) {
                                applyAction(4);
                                synchronized (file) {
                                    try {
                                        file.close();
                                        tempFile = null;
                                    }
                                    catch (IOException e) {
                                        Logger.timeTraceArgs(TAG, e.getMessage());
                                        tempFile = null;
                                    }
                                }
                                onFinished();
                                ret = false;
                                state = 7;
                                // This event reports no progress, because the final progress event
                                // already set lastNotifiedOffset to this offset.
                                notifyListeners(7, 0, null);
                            }
                        }
                        else {
                            applyAction(4);
                        }
                    }
                    break;

                // Failure positions end the job with result 1, after action 4 clears this url from
                // the queues.
                case 1:
                case 2:
                    applyAction(4);
                    finishWithState(1, null);
                    onFinished();
                    break;
                // Position 3 ends the job with result 4 without writing anything.
                case 3:
                    applyAction(4);
                    finishWithState(4, null);
                    onFinished();
                    break;
            }

            return ret;
        }
    };

    /**
     * Returns CollectionUtils.isCollectionEmpty for the list unnegated, unlike isQueued. The
     * branches in applyAction follow this value as it stands.
     */
    private boolean hasQueuedUrls(int schedule) {
        return CollectionUtils.isCollectionEmpty(queuedUrls.get(schedule));
    }

    /**
     * Returns the live list held in the map, so later addToQueue and removeFromQueue calls change
     * what a caller is iterating.
     */
    private List<String> getQueue(int schedule) {
        synchronized (queuedUrls) {
            return queuedUrls.get(schedule);
        }
    }

    private void clearQueue(int schedule) {
        synchronized (queuedUrls) {
            queuedUrls.remove(schedule);
        }
    }

    /**
     * Creates the list for a key on first use; adding a url that is already present does nothing.
     */
    private void addToQueue(int schedule, String url) {
        synchronized (queuedUrls) {
            ArrayList<String> urls = queuedUrls.get(schedule);
            if (null == urls) {
                urls = new ArrayList<String>();
                queuedUrls.put(schedule, urls);
            }
            if (!urls.contains(url)) {
                urls.add(url);
            }
            Logger.debugIf(true, TAG, "insert what:" + schedule + " url:" + url);
        }
    }

    /**
     * Missing and empty lists both give false.
     */
    private boolean isQueued(int schedule, String url) {
        synchronized (queuedUrls) {
            ArrayList<String> urls = queuedUrls.get(schedule);
            return !CollectionUtils.isCollectionEmpty(urls) ? urls.contains(url) : false;
        }
    }

    /**
     * The emptied list stays in the map under its key; only clearQueue removes the key.
     */
    private void removeFromQueue(int schedule, String url) {
        synchronized (queuedUrls) {
            ArrayList<String> urls = queuedUrls.get(schedule);
            if (!CollectionUtils.isCollectionEmpty(urls)) {
                urls.remove(url);
                Logger.debugIf(true, TAG, "delete what:" + schedule + " url:" + url);
            }
        }
    }

    /**
     * Blocks on the shared semaphore while the url sits in queue 0, publishing the waiting thread
     * so that cancel can interrupt it. Throws InterruptedException if the url is not in queue 0,
     * or if cancel interrupts the wait.
     */
    private void acquirePermit(String url) throws InterruptedException {
        Logger.debugIf(true, TAG, "download url: " + url + " try to get semaphore!!!");
        synchronized (queuedUrls) {
            // cancel may have removed the url between applyAction adding it and this check.
            if (!isQueued(0, url)) {
                throw new InterruptedException("not in wait: " + url);
            }
            permitWaiter = Thread.currentThread();
        }
        try {
            concurrencySlots.acquire();
        } finally {
            synchronized (queuedUrls) {
                permitWaiter = null;
                if (!isQueued(0, url)) {
                    // If cancel removed the url while the thread was blocked, any pending
                    // interrupt flag is cleared here. The caller then sees the url missing from
                    // queue 0 and gives back a permit it obtained.
                    Thread.interrupted();
                }
            }
        }
        Logger.debugIf(true, TAG, "download url: " + url + " get semaphore!!!");
    }

    /**
     * Must match a permit obtained in acquirePermit; applyAction calls it when a mode 0 job leaves
     * queue 1 or fails its recheck.
     */
    private void releasePermit(String url) {
        concurrencySlots.release();
        Logger.debugIf(true, TAG, "download url: " + url + " release semaphore!!!");
    }

    // Updates the shared url queues for the current mode and hands the action to the worker.
    // Returns false when the job may not run now.
    private boolean applyAction(int action) {
        boolean blRet = true;
        boolean blResult = false;

        // With zero workers, for example before the first start, no queue changes and false is
        // returned.
        synchronized (workers) {

            if (1 == workers.size()) {
                switch(action) {
                    case 1:
                    case 3:
                        switch (mode) {
                            case 0:
                                // Mode 0 takes a semaphore permit only on this branch; otherwise
                                // the url goes to queue 4 and the job is refused.
                                if (hasQueuedUrls(3)) {
                                    try {
                                    	addToQueue(0, this.url);
                                        // May block the caller's thread, usually the one inside
                                        // start or resume, until another job releases a permit.
                                        acquirePermit(this.url);
                                        // Rechecks after the wait, because cancel or another job
                                        // may have changed the queues while this thread was
                                        // blocked.
                                        if (isQueued(0, this.url)
                                                && hasQueuedUrls(3)){
                                            addToQueue(1, this.url);
                                            blResult = true;
                                        }
                                        else {
                                            Logger.debugIf(true, TAG, "not in wait, release semaphore:" + url);
                                            releasePermit(this.url);
                                            if (!hasQueuedUrls(3)) {
                                                addToQueue(4, this.url);
                                            }
                                        }
                                    } catch (InterruptedException e) {
                                        Logger.timeTraceArgs(TAG, e.getMessage());
                                    } finally {
                                        // The url leaves queue 0 whether the permit was taken,
                                        // refused or interrupted; on success it stays in queue 1.
                                        removeFromQueue(0, this.url);
                                    }
                                    blRet = blResult;
                                }
                                else {
                                    addToQueue(4, this.url);
                                    blRet = false;
                                }
                                break;
                            case 1:
                                // Mode 1 uses no permit: queue 2 on success, queue 4 and refusal
                                // otherwise.
                                if (!hasQueuedUrls(3)) {
                                    addToQueue(4, this.url);
                                    blRet = false;
                                } else {
                                    addToQueue(2, this.url);
                                }
                                break;
                            case 2:
                                // Mode 2 empties keys 3 down to 0, except that queue 1 keeps its
                                // list. It moves every other url to queue 4 and sends message 8 to
                                // each, then records this url as the only entry in queue 3.
                                for (int what = 3; what >= 0; what--) {
                                    List<String> urls = getQueue(what);
                                    if (!CollectionUtils.isCollectionEmpty(urls)) {
                                        if (what != 1) {
                                            clearQueue(what);
                                        }
                                        for (String u : urls) {
                                            if (!this.url.equals(u)) {
                                            	addToQueue(4, u);
                                                Logger.debugIf(true, TAG, "to pause: " + u);
                                                notifyListeners(8, 0, u);
                                            }
                                        }
                                    }
                                }
                                addToQueue(3, this.url);
                                break;
                        }
                        break;
                    case 2:
                    case 4:
                        switch (mode) {
                            case 0:
                                Logger.debugIf(true, TAG, "stop: " + this.url);
                                // A stop in mode 0 gives back the permit only if the url got as
                                // far as queue 1; a url still in queue 0 holds none.
                                if (isQueued(0, this.url)) {
                                    removeFromQueue(0, this.url);
                                }
                                else if (isQueued(1, this.url)) {
                                    removeFromQueue(1, this.url);
                                    releasePermit(this.url);
                                }
                                break;
                            case 1:
                                if (isQueued(2, this.url)) {
                                    removeFromQueue(2, this.url);
                                }
                                break;
                            case 2:
                                // When the queue 3 job stops, every url in queue 4 gets message 9,
                                // and queue 4 is emptied.
                                if (isQueued(3, this.url)) {
                                    removeFromQueue(3, this.url);
                                    List<String> urls = getQueue(4);
                                    if (!CollectionUtils.isCollectionEmpty(urls)) {
                                        for (String u : urls) {
                                            Logger.debugIf(true, TAG, "to restore: " + u);
                                            notifyListeners(9, 0, u);
                                        }
                                    }
                                    clearQueue(4);
                                }
                                break;
                        }
                        break;
                }
                // The DownloadState is refilled for every action, including refused ones, but only
                // reaches the task when blRet is true.
                Worker worker = workers.get(0);
                DownloadState info = worker.getInfo();
                info.setState(action);
                // With totalSize 1000 and offset 400, setOffset gets 400 and
                // setLength gets 600.
                info.setOffset(this.offset);
                info.setBlockCount(getPendingCount());
                info.setLength(this.totalSize - this.offset);
                // Schedule settings from config are copied only in mode 0 with a config present.
                if (null != config && mode == 0) {
                    info.setScheduled(true);
                    info.setScheduleMode(config.mode);
                    info.setStartTime(config.activeTime);
                    info.setRange(config.rangeStart, config.rangeEnd);
                    info.setNetworkType(config.networkType);
                }
                else {
                    info.setScheduled(false);
                }
                if (blRet) {
                    Logger.debugIf(true, TAG, "set job: " + this.url + " action:" + action);
                    worker.getTask().applySchedule(info);
                }
                blResult = blRet;
            }
            // Equals blRet when there is exactly one worker, false otherwise.
            return blResult;
        }
    }

    /**
     * The parameter is the result code passed to listeners; the field always becomes 6. Callers
     * pass 1 for task failures, 2 for file errors and 4 for refused or stopped runs.
     */
    private void finishWithState(int state, String url) {
        RandomAccessFile file = tempFile;
        if (null != file) {
            synchronized (file) {
                try {
                    file.close();
                    tempFile = null;
                }
                catch (IOException e) {
                    Logger.timeTraceError(e);
                    tempFile = null;
                }
            }
        }
        this.state = 6;
        notifyListeners(6, state, url);
    }

    /**
     * Accepts state 2 or 6. It opens and maps the file, starts the worker thread, then asks
     * applyAction for a slot. The thread waits in waitUntilRunnable until applyAction hands the
     * task a schedule.
     */
    public void start(int mode) {
        if (2 == this.state
            || 6 == this.state) {

            // Nothing is left to fetch, for example offset 1000 of 1000, so the job completes at
            // once without a file or a thread.
            if (totalSize == offset) {
                this.state = 7;
                notifyListeners(7, 0, null);
                return;
            }
    
            sinceSample = 0;
            try {
                if (null == tempFile) {
                    // "rws" makes each write to the file contents and metadata synchronous on the
                    // storage device.
                    tempFile = new RandomAccessFile(localPath + ".tmp", "rws");
                    // Maps only the remaining region. For example, offset 400 and totalSize 1000
                    // map 600 bytes starting at file position 400.
                    mappedBuffer = tempFile.getChannel().map(FileChannel.MapMode.READ_WRITE, offset, totalSize - offset);
                }

                // First start creates the worker. A later start reuses the same task with state 1
                // on a new thread, because a Thread cannot be started twice.
                if (0 == workers.size()) {
                    RangeDownloadTask task = new RangeDownloadTask(chunkListener, url, ActionNames.bufferSize);
                    Thread downloadThread = new Thread(task);
                    downloadThread.setPriority(Thread.NORM_PRIORITY - 1);
                    Worker worker = new Worker(task, downloadThread);
                    synchronized (workers) {
                        workers.add(worker);
                        worker.getThread().start();
                    }
                }
                else {
                    synchronized (workers) {
                        Worker worker = workers.get(0);
                        RangeDownloadTask task = worker.getTask();
                        task.schedule.setState(1);
                        Thread downloadThread = new Thread(task);
                        downloadThread.setPriority(Thread.NORM_PRIORITY - 1);
                        worker.thread = downloadThread;
                        downloadThread.start();
                    }
                }
                notifyListeners(1, 0, null);
                this.state = 3;
                if (-1 != mode) {
                    this.mode = mode;
                }
                // On success the speed counters restart and listeners get message 2; on refusal
                // the job ends with result 4.
                if (applyAction(1)) {
                    this.startTime = System.currentTimeMillis();
                    this.downloaded = 0;
                    this.state = 4;
                    notifyListeners(2, 0, null);
                } else {
                    finishWithState(4, null);
                }
            }
            catch (FileNotFoundException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                finishWithState(2, null);
            }
            catch (IOException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                finishWithState(2, null);
            }
        } else {
            // Result code 3 tells listeners that start was ignored in the current state.
            notifyListeners(1, 3, null);
        }
    }

    /**
     * Only state 5 can resume. A refusal from applyAction ends the job with result 4 instead of
     * leaving it paused.
     */
    public void resume(int mode) {
        if (5 == this.state) {
            if (-1 != mode) {
                this.mode = mode;
            }
            if (applyAction(3)) {
                this.state = 4;
                notifyListeners(5, 0, null);
                this.startTime = System.currentTimeMillis();
                this.downloaded = 0;
                this.sinceSample = 0;
            } else {
                finishWithState(4, null);
            }
        } else {
            notifyListeners(5, 3, null);
        }
    }

    /**
     * Only state 4 can pause. Action 2 releases this url's queue entry and sends state 2 to the
     * task before state becomes 5.
     */
    public void pause() {
        if (4 == this.state) {
            applyAction(2);
            state = 5;
            notifyListeners(3, 0, null);
        } else {
            notifyListeners(3, 3, null);
        }
    }

    /**
     * Valid in states 3, 4 and 5. State 3 covers a start still blocked on the semaphore in another
     * thread.
     */
    public void cancel() {
        if (5 == this.state
            || 4 == this.state
            || 3 == this.state) {

            // Removing the url and interrupting the waiter under the same lock that acquirePermit
            // uses means the waiter wakes to find its url gone and gives up the slot.
            synchronized (queuedUrls) {
                if (isQueued(0, this.url)) {
                    removeFromQueue(0, this.url);
                    if (null != permitWaiter) {
                        permitWaiter.interrupt();
                    }
                }
            }
            // Action 4 releases queue entries and any permit, and tells the task to stop before
            // the file is closed.
            applyAction(4);
            this.state = 6;
            notifyListeners(6, 0, null);
            RandomAccessFile file = tempFile;
            if (null != file) {
                synchronized (file) {
                    try {
                        file.close();
                        tempFile = null;
                    }
                    catch (IOException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        tempFile = null;
                    }
                }
            }
            onFinished();
        }
        else {
            notifyListeners(6, 3, null);
        }
    }

    private int getPendingCount() {
        return 0;
    }

    /**
     * Returns whole bytes per second since startTime, and 0 outside state 4. For example, 1000000
     * bytes in 2500 ms becomes 2 whole seconds, giving 500000. Under one second, the interval is 0
     * and speed stays 0.
     */
    public int getSpeed() {
        int ret = 0;

        if (4 == this.state) {
            long interval = (System.currentTimeMillis() - startTime) / 1000;

            if (0.0 != interval) {
                ret = (int)(downloaded / interval);
            }
        }

        return ret;
    }

    /**
     * Remaining bytes divided by getSpeed, in seconds. For example, 3000000 bytes left at 500000
     * bytes per second gives 6. When speed is 0 the result is 0.
     */
    public int getRemainingTime() {
        int ret = 0;

        if (0 != getSpeed()) {
            ret = (int)((totalSize - offset) / getSpeed());
        }
        return ret;
    }
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Listeners are held in a linked list and called in the order they were added; the same
     * callback added twice is called twice.
     */
    public void addListener(DownloadCallback callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
    }

    public void removeListener(DownloadCallback callback) {
        synchronized (listeners) {
            listeners.remove(callback);
        }
    }

    public int getState() {
        return this.state;
    }

    public int getMode() {
        return this.mode;
    }

    public long getId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getOffset() {
        return offset;
    }

    private void onFinished() {}
}
