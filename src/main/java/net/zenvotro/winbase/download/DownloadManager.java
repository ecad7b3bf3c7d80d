/*
 * Keeps the app's download tasks in memory and adapts the Object-typed hooks of
 * DownloadTaskManager to DownloadTask by casting each argument and forwarding it to a typed
 * method. Callers create or look up tasks by URL. Outcomes come back through the on*Result hooks,
 * which set the task's numeric state, write it to the database, start, pause or cancel a per-URL
 * ThumbnailDownloader and tell the listeners. downloadTasks, listeners, progressListeners and
 * taskWorkers are each guarded by locking on the collection itself, and every listener event runs
 * on a thread of its own. A finished task may be renamed to its record's replace name, logged as a
 * stat event and have its scheduled alarms cancelled.
 */
package net.zenvotro.winbase.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.CollectionUtils;

public class DownloadManager extends DownloadTaskManager {

    /**
     * Created once by getInstance and never reset in this class.
     */
    private static DownloadManager instance;

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * A task is held here from onCreate or onRecover until onFinish or onDestroy, and every access
     * locks this list.
     */
    private final List<DownloadTask> downloadTasks = new LinkedList<DownloadTask>();

    /**
     * State-event listeners. addListener refuses duplicates, and notifyStateChanged drops any
     * listener that throws.
     */
    private final List<DownloadListener> listeners = new LinkedList<DownloadListener>();

    /**
     * Keyed by task URL. The list for a URL is created on its first add and dropped whole by
     * removeProgressListeners; removeProgressListener takes one listener out of it.
     */
    private final Map<String, List<DownloadProgressListener>> progressListeners = new HashMap<String, List<DownloadProgressListener>>();

    /**
     * One callback shared by every ThumbnailDownloader; it turns thumbnail counts into state-10
     * events.
     */
    private final DownloadStateListener stateListener = new DownloadStateListener();

    /**
     * One thumbnail worker per task URL. It is kept across a pause and dropped on cancel or once
     * all of its thumbnails are done.
     */
    private final Map<String, ThumbnailDownloader> taskWorkers = new HashMap<String, ThumbnailDownloader>();

    /**
     * Registered in the constructor for connectivity, Wi-Fi pick and box-status broadcasts.
     */
    private final DownloadReceiver receiver = new DownloadReceiver();

    private Context appContext;

    /**
     * getInstance already passes an application context, so the receiver is not tied to an
     * activity.
     */
    private DownloadManager(Context context) {

        super(context);

        this.registerReceiver(context);

        this.appContext = context.getApplicationContext();

    }

    /**
     * The context matters only on the first call. restoreTasks runs once, under the class lock,
     * before the instance reaches any caller.
     */
    public synchronized static DownloadManager getInstance(Context context) {

        if (null == DownloadManager.instance) {

            DownloadManager.instance = new DownloadManager(context.getApplicationContext());

            DownloadManager.instance.restoreTasks();

        }

        return DownloadManager.instance;

    }

    /**
     * Both paths are canonicalised, so ".." segments and symlinks are resolved. A separator is
     * appended to the base, so /data/dl does not match /data/dl2/x. A null parent means the
     * current working directory, and any IOException gives false.
     */
    private static boolean isWithinDirectory(String parent, File file) {

        try {

            File base = parent != null ? new File(parent) : new File("").getAbsoluteFile();

            String basePath = base.getCanonicalPath();

            if (!basePath.endsWith(File.separator)) {

                basePath += File.separator;

            }

            return file.getCanonicalPath().startsWith(basePath);

        } catch (IOException e) {

            return false;

        }

    }

    /**
     * Deletes depth first, removing children before their directory, since File.delete fails on a
     * non-empty directory. The results of delete are not checked, so a failed delete leaves that
     * entry in place and the walk goes on.
     */
    private void deleteRecursively(File file) {

        if (file == null || !file.exists())
            return;

        if (file.isDirectory()) {

            for (File child : file.listFiles()) {

                if (child.isDirectory()) {

                    this.deleteRecursively(child);

                } else {

                    child.delete();

                }

            }

            file.delete();

        } else {

            file.delete();

        }

    }

    /**
     * progress is the task's state number and result is the operation code. The states are 1
     * create, 2 start, 4 pause, 5 resume, 6 stop, 7 destroy, 8 finish, 9 recover and 10
     * thumbnails. The database write happens on the caller's thread, keyed by record.validityTime,
     * which holds the row id. The listeners are then called on a new thread.
     */
    private void notifyStateChanged(final DownloadTask task, final int progress, final int result) {

        Logger.timeTraceInMain();

        // state 10 comes from the thumbnail downloader and is not persisted
        if (10 != progress) {

            Logger.timeTraceInMain();

            boolean statusUpdate = this.database.updateState(task.getRecord().validityTime, progress);

            Logger.debugIf(true, TAG, "update state " + progress + " for: " + task.getRecord().replace + " " + statusUpdate);

        }

        // Each event gets a new thread, so two events for the same task may reach the listeners in
        // either order.
        new Thread(
            new Runnable() {

                @Override
                public void run() {

                    Logger.timeTraceInMain();

                    List<DownloadListener> deadListeners = new ArrayList<DownloadListener>();

                    // The lock is held for the whole loop, so addListener and removeListener wait
                    // until every listener has been called for this event.
                    synchronized (DownloadManager.this.listeners) {

                        for (DownloadListener listener : DownloadManager.this.listeners) {

                            Logger.timeTraceInMain();

                            try {

                                Logger.timeTraceInMain();

                                listener.onProgress(task, progress, result);

                            } catch (Exception e) {

                                // A listener that throws is collected here and removed after the
                                // loop, because removing it inside the for-each would throw
                                // ConcurrentModificationException.
                                deadListeners.add(listener);

                                Logger.timeTraceArgs(TAG, e.getMessage());

                            }

                        }

                        if (!CollectionUtils.isCollectionEmpty(deadListeners)) {

                            DownloadManager.this.listeners.removeAll(deadListeners);

                        }

                    }

                }

            }
        ).start();

    }

    /**
     * Delivers byte progress only to the listeners registered for this task's URL, on a new
     * thread. If the URL has no entry, nothing is called.
     */
    private void notifyProgress(final DownloadTask task, final long current, final long total,
                                final long changed, final long progress) {

        new Thread(
            new Runnable() {

                @Override
                public void run() {

                    synchronized (DownloadManager.this.progressListeners) {

                        if (DownloadManager.this.progressListeners.containsKey(task.getUrl())) {

                            for (DownloadProgressListener listener : DownloadManager.this.progressListeners
                                    .get(task.getUrl())) {

                                listener.onProgress(task, current, total, changed, progress);

                            }

                        }

                    }

                }

            }
        ).start();

    }

    /**
     * Always stores the record's tag under its id in DownloadStatusManager. With forceAlert it
     * also broadcasts the new-download action with the file path and may raise the stored version.
     */
    private void notifyDownloadComplete(DownloadTask task, boolean forceAlert) {

        DownloadStatusManager
                .getInstance(this.appContext)
                .setAlertTag(task.getRecord().id, task.getRecord().tag);

        if (forceAlert) {

            Intent intent = new Intent();

            intent.setAction(DownloadActions.getNewDownloadAction());

            intent.putExtra("path", task.getFilePath());

            this.appContext.sendBroadcast(intent);

            // update the version
            int version = task.getRecord().version;

            int fileType = task.getRecord().fileType;

            // The stored version only grows: a record version of 3 against a stored 5 leaves 5. A
            // record with fileType 15 never changes it.
            if (version > DownloadPrefs.getVersion(this.appContext) && fileType != 15) {

                DownloadPrefs.setVersion(this.appContext, version);

            }

        }

    }

    private void registerReceiver(Context context) {

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        intentFilter.addAction(BoxActions.boxStatusAction());

        context.registerReceiver(this.receiver, intentFilter);

    }

    /**
     * Handles the thumbnail side of starting a task; the download itself is started by the
     * two-argument startTask inherited from DownloadTaskManager. Without thumbnails nothing
     * happens. Otherwise a worker is made once per URL and reused, and downloadMissing runs on
     * every call, all while taskWorkers is locked.
     */
    private void startTask(DownloadTask task) {

        DownloadItem record = task.getRecord();

        Logger.timeTraceInMain();

        if (record.thumbnails.size() > 0) {

            synchronized (this.taskWorkers) {

                Logger.timeTraceInMain();

                ThumbnailDownloader worker = this.taskWorkers.get(task.getUrl());

                if (worker == null) {

                    Logger.timeTraceInMain();

                    worker =
                            new ThumbnailDownloader(
                                    task.getUrl(), record.thumbnails, this.database
                            );

                    worker.setListener(this.stateListener);

                    Logger.timeTraceInMain();

                    this.taskWorkers.put(task.getUrl(), worker);

                }

                Logger.timeTraceInMain();

                worker.downloadMissing();

            }

        }

    }

    /**
     * Cancels the worker's downloads but keeps the worker in taskWorkers, so the next startTask
     * reuses it.
     */
    private void pauseTask(DownloadTask task) {

        synchronized (this.taskWorkers) {

            ThumbnailDownloader worker = this.taskWorkers.get(task.getUrl());

            if (worker != null) {

                worker.cancelAll();

            }

        }

    }

    /**
     * Unlike pauseTask, this removes the worker, so a later startTask builds a fresh one.
     */
    private void cancelTask(DownloadTask task) {

        if (this.taskWorkers != null) {

            synchronized (this.taskWorkers) {

                ThumbnailDownloader worker = this.taskWorkers.get(task.getUrl());

                if (worker != null) {

                    worker.cancelAll();

                    this.taskWorkers.remove(task.getUrl());

                }

            }

        }

    }

    /**
     * Returns the new row id, which saveRecord also stores on the record.
     */
    @Override
    protected long insertTaskRecord(Object obj, String path, int networkType) {

        return saveRecord((DownloadTask) obj, path, networkType);

    }

    /**
     * record.validityTime receives the inserted row id, and notifyStateChanged uses that field to
     * find the row to update.
     */
    protected long saveRecord(DownloadTask task, String path, int networkType) {

        long id = this.database.insertItem(task.getRecord(), path, networkType);

        task.getRecord().validityTime = id;

        return id;

    }

    /**
     * Returns the thumbnail paths stored for the given row id and key.
     */
    public List<String> queryUrls(long id, String key) {

        return this.database.getThumbnailPaths(id, key);

    }

    /**
     * Looks in memory first, then at the first database row with the same res_url. A task rebuilt
     * from the database is a new object and is not added to downloadTasks. url must not be null.
     */
    public DownloadTask findTask(String url) {

        synchronized (this.downloadTasks) {

            // The match is exact String equality on record.url.
            for (DownloadTask infoInList : this.downloadTasks) {

                if (url.equals(infoInList.getRecord().url)) {

                    return infoInList;

                }

            }

        }

        DownloadTask ret = null;

        Cursor cursor = this.database.queryWhere(
                "res_url=?",

                new String[]{
                        url
                }
        );

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                ret = this.database.toInfo(cursor);

            }

            cursor.close();

        }

        return ret;

    }

    /**
     * Lookup and creation share the downloadTasks lock, so two callers with the same URL do not both
     * create. record.fileType receives networkType, and an existing task is returned without being
     * restarted.
     */
    public DownloadTask createTask(String url, int networkType, String filename) {

        synchronized (this.downloadTasks) {

            DownloadTask info = this.findTask(url);

            if (info == null) {

                DownloadItem record = new DownloadItem();

                record.fileType = networkType;

                record.url = url;

                // The task gets type 2, and networkType goes into the priority slot. A null
                // filename makes DownloadTask choose the directory from the file type it detects.
                info = new DownloadTask(record, filename, 2, networkType);

                // Inherited createTask. The onCreateResult override forwards to onCreate, which
                // adds the task to downloadTasks on success.
                this.createTask(info);

            }

            return info;

        }

    }

    /**
     * Like createTask, but it builds a type 0 task whose file sits at filename plus unzipdir. An
     * existing task is started again with trigger 0 rather than returned untouched.
     */
    public DownloadTask createTaskWithDst(String url, int networkType, String filename, String unzipdir) {

        synchronized (this.downloadTasks) {

            DownloadTask info = this.findTask(url);

            if (info == null) {

                DownloadItem record = new DownloadItem();

                record.type = 0;

                record.fileType = networkType;

                record.url = url;

                info = new DownloadTask(record, filename, 0, networkType, unzipdir);

                this.createTask(info);

            } else {

                this.startTask(info, 0);

            }

            return info;

        }

    }

    /**
     * Stops tasks of any type except 0 that are in states 2–5. This runs while holding downloadTasks, so
     * a stop callback that removes from downloadTasks during the loop would throw
     * ConcurrentModificationException; onStop does not remove.
     */
    public void ensureLooperAlive() {

        synchronized (this.downloadTasks) {

            for (DownloadTask task : this.downloadTasks) {

                if (task.getType() != 0) {

                    switch (task.getState()) {

                        case 2:
                        case 3:
                        case 4:
                        case 5:

                            // The cast selects the inherited stopTask(Object). Without it the call
                            // would resolve to stopTask(DownloadTask), the more specific overload.
                            this.stopTask((Object) task);

                            break;

                        default:

                            break;

                    }

                }

            }

        }

    }

    /**
     * The argument is compared with the task's type, not its state. Only tasks whose record
     * networkType is 1 are affected. Tasks in states 2, 3 and 5 are stopped; state 4 and every
     * other state are left alone.
     */
    public void stopTasksOfType(int state) {

        synchronized (this.downloadTasks) {

            for (DownloadTask task : this.downloadTasks) {

                if (1 == task.getRecord().networkType && state == task.getType()) {

                    switch (task.getState()) {

                        case 2:
                        case 3:

                            this.stopTask((Object) task);

                            break;

                        case 5:

                            this.stopTask((Object) task);

                            break;

                        default:

                            break;

                    }

                }

            }

        }

    }

    @Override
    protected void setRowId(Long id, Object obj) {

        this.insertRecord(id, (DownloadTask) obj);

    }

    /**
     * Stores the id on the record, rewrites the whole row from the record's values, then adds one
     * thumbnail entry per thumbnail URL for that row id.
     */
    protected void insertRecord(Long id, DownloadTask task) {

        String where = "_id=" + id;

        task.getRecord().validityTime = id;

        this.database.updateItems(where, null, this.database.toValues(task.getRecord()));

        if (task.getRecord().thumbnails.size() > 0) {

            for (String url : task.getRecord().thumbnails) {

                this.database.updateThumbnailUrl(id, url);

            }

        }

    }

    @Override
    protected void prepareRecord(Object obj) {

        this.deleteRecords((DownloadTask) obj);

    }

    /**
     * The changed action becomes the task's trigger, which onCreate and onRecover pass on when
     * they start the download.
     */
    @Override
    protected void onTaskActionChanged(Object obj, int changed) {

        this.setStatus((DownloadTask) obj, changed);

    }

    @Override
    protected void onProgress(Object obj, int ret, long current, long total, int action, int progress) {

        this.onProgress((DownloadTask) obj, ret, current, total, action, progress);

    }

    /**
     * Drops every progress listener for the task's URL. A later addProgressListener starts a new
     * list.
     */
    public void removeProgressListeners(DownloadTask task) {

        synchronized (this.progressListeners) {

            this.progressListeners.remove(task.getUrl());

        }

    }

    /**
     * Removes one listener from the task's URL and leaves the others registered there.
     */
    public void removeProgressListener(DownloadTask task, DownloadProgressListener listener) {

        synchronized (this.progressListeners) {

            List<DownloadProgressListener> listeners = this.progressListeners.get(task.getUrl());

            if (listeners != null) {

                listeners.remove(listener);

            }

        }

    }

    /**
     * ret 0 means success. The task joins downloadTasks before thumbnails start, so worker callbacks that
     * call findTask find it in memory.
     */
    protected void onCreate(DownloadTask task, int ret) {

        super.onCreateResult(task, ret);

        Logger.timeTraceInMain();

        Logger.debugIf(true, TAG, "DownloadManager onCreate + " + ret);

        if (ret == 0) {

            Logger.timeTraceInMain();

            // lastStatus and category are read from the inherited getTask before the state becomes
            // 1.
            task.setLastStatus(this.getTask(task).getState());

            task.setCategory(this.getTask(task).getMode());

            task.setState(1);

            synchronized (this.downloadTasks) {

                this.downloadTasks.add(task);

            }

            Logger.timeTraceInMain();

            this.startTask(task);

            // Decides which new tasks start at once. In the special flavor, all tasks start when
            // Wi-Fi is allowed and otherwise only type 1 does. In other flavors only type 0
            // starts. The rest wait for a later start call.
            if (CycleConfig.isSpecialFlavor()) {

                if (CycleConfig.isWifiAllowed()) {

                    Logger.timeTraceInMain();

                    this.startTask(task, task.getTrigger());

                    // This early return skips both notifyDownloadComplete and the state-1
                    // notification below.
                    return;

                } else if (1 == task.getType()) {

                    Logger.timeTraceInMain();

                    this.startTask(task, task.getTrigger());

                }

            } else {

                if (task.getType() == 0) {

                    Logger.timeTraceInMain();

                    this.startTask(task, task.getTrigger());

                }

            }
            // Sent for every task created on this path, whether started or not, so the
            // new-download broadcast goes out at creation time.
            this.notifyDownloadComplete(task, true);

        }

        Logger.timeTraceInMain();

        this.notifyStateChanged(task, 1, ret);

    }

    /**
     * A nonzero ret still reaches the base class, but it neither changes the task nor reaches the
     * progress listeners.
     */
    protected void onProgress(DownloadTask task, int ret, long current, long total, int action, int progress) {

        super.onProgress(task, ret, current, total, action, progress);

        if (ret == 0) {

            task.setTotalBytes(current);

            task.setCurrentBytes(total);

            task.setLastStatus(action);

            task.setCategory(progress);

            // action reaches the listeners as the changed argument, and progress as the last
            // argument.
            this.notifyProgress(task, current, total, action, progress);

        }

    }

    /**
     * States 1, 6 and 9 are started and states 2 to 4 are resumed, with 1 when force is set and 0
     * otherwise. Any other state is left alone.
     */
    public void changeTaskState(DownloadTask info, boolean force) {

        switch (info.getState()) {

            case 1:
            case 6:
            case 9:

                if (force) {

                    this.startTask(info, 1);

                } else {

                    this.startTask(info, 0);

                }

                break;

            case 2:
            case 3:
            case 4:

                if (force) {

                    this.resumeTask(info, 1);

                } else {

                    this.resumeTask(info, 0);

                }

            // Cases 2 to 4 fall into default, which only breaks.
            default:

                break;

        }

    }

    /**
     * The lock is held across all state changes, so downloadTasks cannot change mid-loop from other
     * threads.
     */
    public void changeAllTaskStates(boolean force) {

        synchronized (this.downloadTasks) {

            for (DownloadTask info : this.downloadTasks) {

                this.changeTaskState(info, force);

            }

        }

    }

    /**
     * Returns true only when the listener is not null and was not already present. Presence
     * follows the listener's equals.
     */
    public boolean addListener(DownloadListener listener) {

        if (listener != null) {

            synchronized (this.listeners) {

                if (!this.listeners.contains(listener)) {

                    this.listeners.add(listener);

                    return true;

                }

            }

        }

        return false;

    }

    /**
     * Same rules as addListener, but per task URL. A null task returns false before its URL is
     * read.
     */
    public boolean addProgressListener(DownloadTask task, DownloadProgressListener listener) {

        if (task != null && null != listener) {

            synchronized (this.progressListeners) {

                if (this.progressListeners.containsKey(task.getUrl())) {

                    List<DownloadProgressListener> listeners = this.progressListeners.get(task.getUrl());

                    if (!listeners.contains(listener)) {

                        listeners.add(listener);

                        return true;

                    }

                } else {

                    List<DownloadProgressListener> listeners = new ArrayList<DownloadProgressListener>();

                    listeners.add(listener);

                    this.progressListeners.put(task.getUrl(), listeners);

                    return true;

                }

            }

        }

        return false;

    }

    @Override
    protected String getTaskKey(Object obj) {

        // The key is the record's md5 field, so a null md5 gives a null key.
        return getMd5((DownloadTask) obj);

    }

    /**
     * A copy made under the lock, so the caller can iterate it while tasks are added or removed.
     */
    public List<DownloadTask> getAllTasks2() {

        List<DownloadTask> ret = new LinkedList<DownloadTask>();

        synchronized (this.downloadTasks) {

            for (DownloadTask task : this.downloadTasks) {

                ret.add(task);

            }

        }

        return ret;

    }

    /**
     * Same two-step lookup as findTask, but the argument is matched against the record's md5 field
     * and the res_md5 column.
     */
    public DownloadTask findTaskByAltKey(String url) {

        synchronized (this.downloadTasks) {

            for (DownloadTask info : this.downloadTasks) {

                if (url.equals(info.getRecord().md5)) {

                    return info;

                }

            }

        }

        DownloadTask ret = null;

        Cursor cursor = this.database.queryWhere(
                "res_md5=?", new String[]{
                        url
                }
        );

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                ret = this.database.toInfo(cursor);

            }

            cursor.close();

        }

        return ret;

    }

    /**
     * type is passed as networkType and unzipdir as null, so the last path part is the file name
     * taken from the URL.
     */
    public DownloadTask getOrCreateTask(String url, int type, String dstname) {

        return this.createTaskWithDst(url, type, dstname, null);

    }

    @Override
    protected ExistResult checkTaskExistence(Object obj, int size) {

        return getFileStatus((DownloadTask) obj, size);

    }

    /**
     * Uses the same filter as stopTasksOfType: record networkType 1 and a type equal to the
     * argument. Here, tasks in states 0, 1 and 6 are started with trigger 0.
     */
    public void pauseTasksOfType(int state) {

        synchronized (this.downloadTasks) {

            for (DownloadTask task : this.downloadTasks) {

                if (1 == task.getRecord().networkType && state == task.getType()) {

                    switch (task.getState()) {

                        case 0:
                        case 1:

                            this.startTask(task, 0);

                            break;

                        case 6:

                            this.startTask(task, 0);

                            break;

                        default:

                            break;

                    }

                }

            }

        }

    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered on the given
     * context; the constructor registered it on the context that getInstance passed.
     */
    protected void unregisterReceiver(Context context) {

        context.unregisterReceiver(this.receiver);

    }

    /**
     * Only states 2 to 5 are passed on; for other states nothing happens. The cast picks the
     * inherited stopTask(Object), because without it this overload would call itself.
     */
    public void stopTask(DownloadTask info) {

        switch (info.getState()) {

            case 2:
            case 3:
            case 4:
            case 5:

                this.stopTask((Object) info);

                break;

            default:

                break;

        }

    }

    /**
     * The state becomes 2 and listeners are told whatever ret is. Thumbnails start only on
     * success.
     */
    protected void onStart(DownloadTask task, int ret) {

        super.onStartResult(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onStart + " + ret);

        if (ret == 0) {

            this.startTask(task);

        }

        task.setState(2);

        this.notifyStateChanged(task, 2, ret);

    }

    public boolean removeListener(DownloadListener listener) {

        if (listener != null) {

            synchronized (this.listeners) {

                if (this.listeners.contains(listener)) {

                    this.listeners.remove(listener);

                    return true;

                }

            }

        }

        return false;

    }

    @Override
    protected DownloadInfo getTaskPolicy(Object obj) {

        return getDownloadInfo((DownloadTask) obj);

    }

    /**
     * Builds a type 0 task with trigger 1 and no filename, so DownloadTask chooses the directory
     * from the detected file type. An existing task is started with trigger 1.
     */
    public DownloadTask createPendingTask(String url, int networkType, String unzipdir) {

        synchronized (this.downloadTasks) {

            DownloadTask info = this.findTask(url);

            if (info == null) {

                DownloadItem record = new DownloadItem();

                record.type = 0;

                record.fileType = networkType;

                record.url = url;

                info = new DownloadTask(record, null, 0, networkType, unzipdir);

                info.setTrigger(1);

                this.createTask(info);

            } else {

                this.startTask(info, 1);

            }

            return info;

        }

    }

    /**
     * Restarts thumbnail downloads for each URL that still has a worker, skipping URLs with no
     * task in memory or the database. startTask finds the existing worker and puts nothing, so the
     * key set does not change during iteration. Re-entering the taskWorkers lock is allowed for
     * Java monitors.
     */
    public void restoreTasks2() {

        synchronized (this.taskWorkers) {

            if (!this.taskWorkers.isEmpty()) {

                for (String url : this.taskWorkers.keySet()) {

                    DownloadTask info = this.findTask(url);

                    if (info != null) {

                        this.startTask(info);

                    }

                }

            }

        }

    }

    @Override
    protected void onAddResult(Object obj, int ret) {

        this.onRecover((DownloadTask) obj, ret);

    }

    /**
     * findTask may return a task rebuilt from the database that is not in downloadTasks, and that
     * task is destroyed all the same.
     */
    public void destroyTaskByUrl(String url) {

        DownloadTask info = this.findTask(url);

        if (info != null) {

            this.destroyTask(info);

        }

    }

    protected void addTask(DownloadTask task) {

        this.createTask(task);

    }

    /**
     * State 4 is set and reported whatever ret is. The thumbnail worker is paused only on success.
     */
    protected void onPause(DownloadTask task, int ret) {

        super.onPauseResult(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onPause + " + ret);

        if (ret == 0) {

            this.pauseTask(task);

        }

        task.setState(4);

        this.notifyStateChanged(task, 4, ret);

    }

    @Override
    protected String getTaskPath(Object obj) {

        return this.getFilePath((DownloadTask) obj);

    }

    protected String getUrl(DownloadTask task) {

        String ret = task.getUrl();

        return ret != null ? ret : null;

    }

    /**
     * The base class's task list comes from the rows listIncomplete returns, not from
     * downloadTasks.
     */
    @Override
    protected List<DownloadTask> getAllTasks() {

        return this.database.listIncomplete();

    }

    /**
     * Looks only in memory, matching on the task's url field, and returns null when nothing
     * matches without querying the database.
     */
    protected DownloadTask fetchSizeWithUrlConnection(String url) {

        synchronized (this.downloadTasks) {

            for (DownloadTask infoInList : this.downloadTasks) {

                if (infoInList.getUrl().equals(url)) {

                    return infoInList;

                }

            }

        }

        return null;

    }

    @Override
    protected void onTaskReady(Object obj, int size) {

        this.onFinish((DownloadTask) obj, size);

    }

    /**
     * Same pattern as onStart, but with state 5.
     */
    protected void onResume(DownloadTask task, int ret) {

        super.onResumeResult(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onResume + " + ret);

        if (ret == 0) {

            this.startTask(task);

        }

        task.setState(5);

        this.notifyStateChanged(task, 5, ret);

    }

    @Override
    protected Object getTaskByUrl(String url) {

        return this.fetchSizeWithUrlConnection(url);

    }

    @Override
    protected String getTaskUrl(Object obj) {

        return this.getUrl((DownloadTask) obj);

    }

    protected String getMd5(DownloadTask task) {

        return task.getRecord().md5;

    }

    @Override
    protected void onDestroyResult(Object obj, int ret) {

        this.onDestroy((DownloadTask) obj, ret);

    }

    /**
     * Stopping pauses the thumbnail worker rather than cancelling it, so the worker stays in
     * taskWorkers. State 6 is set whatever ret is.
     */
    protected void onStop(DownloadTask task, int ret) {

        super.onStopResult(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onStop + " + ret);

        if (ret == 0) {

            this.pauseTask(task);

        }

        task.setState(6);

        this.notifyStateChanged(task, 6, ret);

    }

    @Override
    protected int getExpectedSize(Object obj) {

        // The expected size is the record's size field, read through getErrorCode.
        return getErrorCode((DownloadTask) obj);

    }

    protected String getFilePath(DownloadTask task) {

        return task.getFilePath();

    }

    @Override
    protected void onStopResult(Object obj, int ret) {

        this.onStop((DownloadTask) obj, ret);

    }

    /**
     * Runs whatever ret is. It sets state 7, cancels and removes the worker, drops the task from
     * memory and deletes its file, all before listeners hear of state 7.
     */
    protected void onDestroy(DownloadTask task, int ret) {

        super.onDestroyResult(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onDestroy + " + ret);

        task.setState(7);

        this.cancelTask(task);

        synchronized (this.downloadTasks) {

            this.downloadTasks.remove(task);

            new File(task.getFilePath()).delete();


        }

        this.notifyStateChanged(task, 7, ret);

    }

    /**
     * record.type maps to mode, and startTime and endTime map to rangeStart and rangeEnd. onFinish
     * treats -1 in either bound as no time range.
     */
    protected DownloadInfo getDownloadInfo(DownloadTask info) {

        DownloadInfo def = new DownloadInfo();

        def.mode = info.getRecord().type;

        def.activeTime = info.getRecord().activeTime;

        def.rangeStart = info.getRecord().startTime;

        def.rangeEnd = info.getRecord().endTime;

        def.networkType = info.getRecord().networkType;

        return def;

    }

    @Override
    protected void onResumeResult(Object obj, int ret) {

        this.onResume((DownloadTask) obj, ret);

    }

    protected void onFinish(DownloadTask task, int ret) {

        super.onTaskReady(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onFinish + " + ret);

        // notify is false when the task was already in state 0 or 8, so a repeated finish sends no
        // completion alert. A task in state 5 gives true.
        boolean notify =
                task.getState() == 0
                        || 8 == task.getState() ? false : true;

        task.setState(8);

        String replace = task.getRecord().replace;

        String path = task.getFilePath();

        // The file is renamed only when replace keeps its extension. Path /d/a1.apk with replace
        // game.apk ends in .apk, so the file becomes /d/game.apk. A replace of game.zip leaves the
        // file alone.
        if (replace != null
                && path.lastIndexOf(".") >= 0
                && replace.endsWith(path.substring(path.lastIndexOf(".")))) {

            File file = new File(path);

            String parent = file.getParent();

            File replaced = new File(parent, replace);

            // The canonical check stops a replace such as ../x.apk from moving the file out of its
            // directory. If the rename fails, the path and the row stay unchanged.
            if (isWithinDirectory(parent, replaced) && true == file.renameTo(replaced)) {

                path = replaced.getPath();

                task.setFilePath(path);

                ContentValues values = new ContentValues();

                values.put("res_dst", path);

                // Every row with this URL gets the new res_dst, so later reads of that column see
                // the renamed file.
                this.database.updateItems(
                        "res_url=?",

                        new String[]{task.getUrl()},

                        values
                );

            }

        }

        // Tasks with category resource are not counted. Any other task logs its replace name if
        // set, and its path otherwise.
        if (!"resource".equals(task.getRecord().category)) {

            String target = replace != null ? replace : path;

            WinStatUtils.addDownloadEvent(this.appContext, target);

        }

        task.setCurrentBytes(task.getTotalBytes());

        synchronized (this.downloadTasks) {

            this.downloadTasks.remove(task);

        }

        // The row id is looked up again by URL, so notifyStateChanged writes state 8 to that row.
        task.getRecord().validityTime = this.database.findIdByUrl(task.getUrl());

        this.notifyStateChanged(task, 8, ret);

        // activeTime 0 means no single-time alarm. A set time range has two alarms, which differ
        // in the fourth argument, and both are cancelled.
        if (task.getRecord().activeTime != 0) {

            AlarmScheduler.cancelAlarm(
                    this.appContext,
                    DownloadActions.getTimeDownloadAction(),
                    task.getUrl(),
                    true,
                    false
            );

        }

        if (task.getRecord().startTime != -1 && task.getRecord().endTime != -1) {

            AlarmScheduler.cancelAlarm(
                    this.appContext,
                    DownloadActions.getTimeDownloadAction(),
                    task.getUrl(),
                    true,
                    true
            );

            AlarmScheduler.cancelAlarm(
                    this.appContext,
                    DownloadActions.getTimeDownloadAction(),
                    task.getUrl(),
                    false,
                    true
            );

        }

        // Thumbnails are started even after completion; startTask does nothing when the record has
        // none.
        this.startTask(task);

        if (notify) {

            // With forceAlert false, only the alert tag is stored and no broadcast is sent.
            this.notifyDownloadComplete(task, false);

        }

    }

    @Override
    protected void onPauseResult(Object obj, int ret) {

        this.onPause((DownloadTask) obj, ret);

    }

    /**
     * Deletes every row that shares this record's non-empty replace name, whatever URL the row
     * has, together with that row's unzip directory and destination file. An exception is logged
     * and ends the loop, and the cursor is closed in finally.
     */
    protected void deleteRecords(DownloadTask task) {

        if (!TextUtils.isEmpty(task.getRecord().replace)) {

            Cursor cursor = null;

            try {

                cursor =
                        this.database.queryWhere(
                                "res_replace=?",

                                new String[]{task.getRecord().replace}
                        );

                if (cursor != null && cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        String dir = cursor.getString(
                                cursor.getColumnIndex(
                                        "res_unzip_dir"
                                )
                        );

                        if (dir != null) {

                            this.deleteRecursively(new File(dir));

                        }

                        String path = cursor.getString(
                                cursor.getColumnIndex(
                                        "res_dst"
                                )
                        );

                        if (path != null) {

                            this.deleteRecursively(new File(path));

                        }

                        this.database.deleteItem(
                                cursor.getLong(
                                        cursor.getColumnIndex(
                                                "_id"
                                        )
                                )
                        );

                    }

                }

            } catch (Exception e) {

                Logger.error(TAG, "deleteRecord error: " + e.getMessage());

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

        }

    }

    /**
     * The task is added to downloadTasks and set to state 9 even when ret is non-zero. Only types 0 and 1
     * are restarted, with their saved trigger.
     */
    protected void onRecover(DownloadTask task, int ret) {

        super.onAddResult(task, ret);

        Logger.debugIf(true, TAG, "DownloadManager onRecover + " + ret);

        task.setLastStatus(this.getTask(task).getState());

        task.setState(9);

        this.notifyStateChanged(task, 9, ret);

        synchronized (this.downloadTasks) {

            this.downloadTasks.add(task);

        }

        if (ret == 0) {

            this.startTask(task);

            switch (task.getRecord().type) {

                case 0:
                case 1:

                    // Falls into default, which only breaks.
                    this.startTask(task, task.getTrigger());

                default:

                    break;

            }

        }

    }

    protected int getErrorCode(DownloadTask task) {

        return task.getRecord().size;

    }

    /**
     * Checks the planned path first, then the renamed file that onFinish would have made; finding
     * the renamed file also moves the task's path to it. A file length equal to size gives
     * EXACTLY_SAME (2048 bytes against a size of 2048, for example); any other length gives EXIST.
     * When neither file is found the result is NOT_EXIST.
     */
    protected ExistResult getFileStatus(DownloadTask task, int size) {

        ExistResult ret = ExistResult.NOT_EXIST;

        String path = task.getFilePath();

        File file = new File(path);

        if (file.exists()) {

            ret = file.length() == size ? ExistResult.EXACTLY_SAME : ExistResult.EXIST;

        } else if (task.getRecord().replace != null) {

            String parent = file.getParent();

            File reverse = new File(parent, task.getRecord().replace);

            if (isWithinDirectory(parent, reverse) && reverse.exists()) {

                task.setFilePath(reverse.getPath());

                ret = reverse.length() == size ? ExistResult.EXACTLY_SAME : ExistResult.EXIST;

            }

        }

        return ret;

    }

    @Override
    protected void onStartResult(Object obj, int ret) {

        this.onStart((DownloadTask) obj, ret);

    }

    @Override
    protected void onCreateResult(Object obj, int ret) {

        this.onCreate((DownloadTask) obj, ret);

    }

    protected void setStatus(DownloadTask task, int action) {

        task.setTrigger(action);

    }

    /**
     * Turns thumbnail counts into state-10 events and retires the worker once its count is
     * settled.
     */
    private class DownloadStateListener implements DownloadStatusListener {

        @Override
        public void onStatusChanged(String url, int count, int total) {

            // A count of 3 out of 5 is unfinished and reports result 0. A count of 5 out of 5, or
            // a count of 0, counts as finished, reports 5 and cancels the worker.
            boolean unfinished = count != 0 && total != count;

            DownloadTask task = DownloadManager.this.findTask(url);

            if (task != null) {

                DownloadManager.this.notifyStateChanged(
                        task, 10,

                        unfinished ? 0 : 5
                );

                if (!unfinished) {

                    DownloadManager.this.cancelTask(task);

                }

            }

        }

    }

}
