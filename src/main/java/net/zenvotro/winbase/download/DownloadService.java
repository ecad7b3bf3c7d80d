/*
 * Runs a background worker thread that receives download lists as local broadcasts, parses them
 * and reconciles each item against pendingTasks, the DownloadManager's own tasks and the
 * DownloadDatabase, then adds, resumes, refreshes or deletes tasks. Events from DownloadManager
 * come back through eventListener, which updates pendingTasks and sends each finished file, by its
 * file type, to unzipping, an APK update notification, patch-and-install, or a broadcast.
 * onStartCommand builds the scheduler, database, worker handler and receiver, and onDestroy
 * releases them. pendingTasks is keyed by URL and shared by the worker thread and the listener
 * callbacks, which synchronize on the map itself.
 */
package net.zenvotro.winbase.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.device.AppInfo;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.broadcast.CycleNotify.CycleAlarm;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.notification.ProgressNotifier;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.navi.model.DownloadListResponse;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.smartupdate.JniClientDspatch;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.CryptoUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PackageUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.SignatureUtils;
import net.zenvotro.winbase.util.ZipUtils;

/**
 * A started service: onBind returns null and onStartCommand returns START_STICKY, so the system
 * restarts it after killing it.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * The looper of the background HandlerThread. MSG_TOUCH_MODEL, MSG_DOWNLOAD_SUCCESS and
     * RetryTask runnables all run on it.
     */
    private Looper workerLooper;
    private Handler workerHandler;

    private DownloadManager downloadScheduler;
    private ProgressNotifier downloadNotifier;
    private BoxManager networkStatus;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Tasks this service tracks, keyed by download URL, with at most one task per URL. Every
     * access from the model handler and eventListener is made while holding this map's monitor.
     */
    private final Map<String, DownloadTask> pendingTasks = new HashMap<String, DownloadTask>();

    /**
     * Decoded in onStartCommand, handed to ProgressNotifier for notifications, and recycled in
     * onDestroy.
     */
    private Bitmap notifyIcon;

    /**
     * Null until onStartCommand runs, so no model message or download event may be handled before
     * the service has been started.
     */
    private DownloadDatabase downloadDao = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is driven only by start intents
        // and broadcasts.
        return null;
    }

    /**
     * Registered with LocalBroadcastManager, so it runs on the main thread. It only forwards the
     * "model" string extra to the worker thread, which keeps the parsing and database work off the
     * main thread.
     */
    private BroadcastReceiver modelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (DownloadActions.getDownloadServiceAction().equals(action)) {
                String strModel = intent.getStringExtra("model");
                workerHandler.sendMessage(workerHandler.obtainMessage(
                        MSG_TOUCH_MODEL, strModel));
            }
        }
    };

    /**
     * Message codes for messageCallback: 0 carries a raw model string, 1 carries a finished
     * DownloadTask.
     */
    private static final int MSG_TOUCH_MODEL = 0;
    private static final int MSG_DOWNLOAD_SUCCESS = 1;

    /**
     * Handles every message on the worker thread. Any exception is caught and logged, so one bad
     * model string does not end the looper, and it returns true so the Handler does nothing more
     * with the message.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            try {

                switch (msg.what) {

                case MSG_TOUCH_MODEL:

                    String strModel = (String)msg.obj;

                    DownloadListResponse resp = new DownloadListResponse();

                    resp.parse(strModel);

                    // An empty or missing download list leaves all existing tasks untouched.
                    if (CollectionUtils.isCollectionEmpty(resp.downloads)) {
                        break;
                    }

                    // Lists whose category contains "box_" are ignored here as a whole.
                    if (resp.category.contains("box_")) {
                        break;
                    }

                    // Read once per message so that every item in this list is filtered against
                    // the same box state.
                    boolean boxReady = networkStatus.isBoxReady();

                    // 是否过滤根据location_code
                    String locationCode = null;
                    boolean locationFilter = false;

                    // Only "menu" lists are filtered by location, and only while the box is not
                    // ready. The code comes from key_location_code, falling back to
                    // key_default_location_code; if both are empty, the whole menu list is
                    // dropped.
                    if (resp.category.equals("menu")) {

                        if (!boxReady) {

                            locationCode = Preferences.getString(getApplication(), "key_location_code");
                            if (TextUtils.isEmpty(locationCode)) {
                                locationCode = Preferences.getString(getApplication(), "key_default_location_code");
                            }

                            if (!TextUtils.isEmpty(locationCode)) {
                                locationFilter = true;
                            } else {
                                break;
                            }
                        }
                    }

                    // items not newer than the truncate version are skipped
                    long truncate = DownloadPrefs.getTruncate(DownloadService.this);
                    // The stored truncate value only moves upward, and a response value of 0
                    // leaves it as it is. Example: stored 5 and response 8 store 8, so items with
                    // version 8 or lower are skipped; stored 8 and response 3 keep 8.
                    if (0 != resp.truncate && truncate < resp.truncate) {
                        DownloadPrefs.setTruncate(DownloadService.this, resp.truncate);
                        truncate = resp.truncate;
                    }

                    // The whole reconciliation holds the lock, so eventListener cannot add,
                    // replace or remove entries while items are matched and updated.
                    synchronized (pendingTasks) {

                        for (DownloadItem item : resp.downloads) {
                            if (truncate >= item.version) {
                                continue;
                            }

                            // Check resource version
                            if ("resource".equals(item.category)
                                    && (item.version <= getCachedVersion())) {
                                Logger.debugIf(false, TAG, "the resource version is:" + item.version + " is less than current version:" + getCachedVersion());
                                continue;
                            }

                            // Ignore the item not in the local
                            if (false==WifiHelper.isBoxUrl(item.url) && boxReady) {
                                Logger.debugIf(false, TAG, "Not box download url: " + item.url + " and now connect to BOX: "
                                        + WifiHelper.getCurrentSsid(getApplicationContext()) + ". Will ignore this item");
                                continue;
                            }

                            // keep only items tagged with the current location code
                            if (locationFilter && !TextUtils.isEmpty(locationCode)
                                    && !boxReady) {

                                String tag = item.tag;

                                if (TextUtils.isEmpty(tag)) {
                                    continue;
                                }

                                // split takes a regex, so the pipe is escaped. Matching ignores
                                // case: tag "cn|US" with location code "us" keeps the item, while
                                // an empty tag always drops it.
                                String[] tags = tag.split("\\|");

                                boolean contains = false;
                                for(String s : tags) {
                                    if (locationCode.equalsIgnoreCase(s)) {
                                        contains = true;
                                        break;
                                    }
                                }

                                if (!contains) {
                                    continue;
                                }
                            }

                            // Get the holding task
                            DownloadTask local = pendingTasks.get(item.url);
                            boolean isFound = false;
                            if (null != local) {
                                isFound = true;
                                // A pending task whose URL no longer has a database row (id -1 or
                                // lower) is replaced by a fresh task built from the item, and its
                                // info is requested again. The continue skips the checks below
                                // because the new task is already stored.
                                if (-1 >= downloadDao.findIdByUrl(local.getUrl())) {
                                    pendingTasks.remove(item.url);
                                    local = new DownloadTask(item, null, item.type, item.fileType);
                                    downloadScheduler.getDownloadInfo(local);
                                    pendingTasks.put(item.url, local);
                                    continue;
                                }

                            } else {
                                // Not pending here, so the scheduler is asked. If it does not know
                                // the URL either, a new task is built and isFound stays false,
                                // which sends it to the add branch below.
                                local = downloadScheduler.findTask(item.url);
                                if (null != local) {
                                    isFound = true;
                                } else {
                                    local = new DownloadTask(item, null, item.type, item.fileType);
                                }
                            }

                            if (isFound) {

                                // check expire
                                if (item.isExpired() || local.getRecord().isExpired()) {
                                    downloadScheduler.stopTask(local);
                                    downloadDao.deleteItem(local.getRecord().validityTime);
                                    pendingTasks.remove(item.url);
                                    Intent intent = new Intent();
                                    intent.setAction(DownloadActions.getDelDownloadAction());
                                    intent.putExtra("path", local.getRecord().url);
                                    intent.putExtra("filepath", local.getFilePath());
                                    sendBroadcast(intent);
                                    continue;
                                }

                                // This item has been downloaded completely, just to update the
                                // flag whether the item is expired or not
                                boolean needDownload = false;
                                // When the download is complete and its file exists, only the tag
                                // and long-press columns are refreshed, matched by res_url, and
                                // the stat is reported. When the file is missing and "is_load"
                                // (default true) is false, the item is skipped and left as it was;
                                // otherwise the row is deleted and a fresh task is rebuilt.
                                // needDownload stays false in both cases, so no task state change
                                // follows.
                                if (downloadDao.isComplete(local.getRecord().validityTime)) {

                                    // file exists
                                    if (FileUtil.fileExists(local.getFilePath())) {
                                        String selection = "res_url=?";
                                        String[] sArg = new String[] {
                                            local.getUrl()
                                        };

                                        ContentValues values = new ContentValues();
                                        values.put("res_tag", item.tag);
                                        values.put("res_long_press", item.longPress);
                                        downloadDao.updateItems(selection, sArg, values);

                                        reportDownloadStat(local);

                                    } else {

                                        if (!Preferences.getBoolean(getApplicationContext(), "is_load", true)) {
                                            continue;
                                        }

                                        downloadDao.deleteItem(local.getRecord().validityTime);
                                        pendingTasks.remove(item.url);

                                        local = new DownloadTask(item, null, item.type, item.fileType);
                                        downloadScheduler.getDownloadInfo(local);
                                        pendingTasks.put(item.url, local);
                                    }
                                } else {

                                    // continue to download unfinished entity
                                    needDownload = true;
                                }

                                // Unfinished downloads are resumed. In the special flavor this
                                // happens for any task type but only when Wi-Fi is allowed;
                                // otherwise it happens only for task type 1.
                                if (needDownload) {
                                    if (CycleConfig.isSpecialFlavor()) {
                                        if (CycleConfig.isWifiAllowed()) {
                                            downloadScheduler.changeTaskState(local, false);
                                        }
                                    } else {
                                        switch (local.getType()) {
                                        case 1:
                                            downloadScheduler.changeTaskState(local, false);
                                            break;

                                        default:
                                            break;
                                        }
                                    }
                                }

                            } else {

                                // add new item
                                if (item.isExpired()) {
                                    continue;
                                }

                                // start the download task, then put it into the pending tasks
                                switch (item.type) {
                                case 0:
                                    downloadScheduler.addTask(local);
                                    break;

                                case 1:
                                case 2:
                                    downloadScheduler.getDownloadInfo(local);
                                    break;

                                default:
                                    break;
                                }
                            }

                            // Reached by every item that was not skipped, replacing any earlier
                            // entry for the same URL.
                            pendingTasks.put(item.url, local);
                        }
                    }

                    break;

                case MSG_DOWNLOAD_SUCCESS:
                {
                    // Posted by dispatchDownloadResult for file types it has no dedicated handler
                    // for. It broadcasts the finished file's path and URL.
                    DownloadTask task = (DownloadTask) msg.obj;

                    String filepath = task.getFilePath();

                    Intent intent = new Intent();
                    intent.setAction(DownloadActions.getDownloadDoneAction());
                    intent.putExtra("path", filepath);
                    intent.putExtra("url", task.getUrl());
                    sendBroadcast(intent);

                    break;
                }

                default:
                    break;
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            return true;
        }

    };

    /**
     * Attached only through runPostInstall, so it fires only for tasks whose record desc equals
     * this app's package name.
     */
    private DownloadProgressListener progressListener = new DownloadProgressListener() {

        @Override
        public void onProgress(DownloadTask task, long speed, long completed, long total, long other) {
            notifyProgress(task);
        }

    };

    /**
     * Receives task events from DownloadManager as a type code and a result code, and decides from
     * both whether the task goes on, is retried, is dispatched or is dropped.
     */
    private DownloadListener eventListener= new DownloadListener() {

        @Override
        public void onProgress(DownloadTask task, int type, int result) {

            Logger.debugIf(false, TAG, "received onReceiveDownloadEvent: " + task.toString() + " action: "
                        + type + " result:" + result);

            synchronized (pendingTasks) {

                // A known URL has its map entry replaced with the instance from the event before
                // the switch below runs. An unknown URL is adopted only for types 1 and 9; type 8
                // is dispatched without being tracked; every path for an unknown URL returns
                // early.
                if (pendingTasks.containsKey(task.getUrl())) {
                    pendingTasks.put(task.getUrl(), task);
                } else {
                    switch (type) {
                    case 1:
                    case 9:
                        pendingTasks.put(task.getUrl(), task);
                        break;

                    case 8:
                    {
                        int fileType = ApkInfoUtils.getFileType(getApplicationContext(), task.getFilePath());
                        // Same priority rule as the type 8 branch below: file types 0, 10 and 15
                        // get 32 and every other type gets 16.
                        int priority = 32;
                        switch(fileType) {
                        case 0:
                        case 10:
                        case 15:
                            break;

                        default:
                            priority = 16;
                            break;
                        }
                        dispatchDownloadResult(task, fileType, priority);
                        break;
                    }
                    default:
                        Logger.debugIf(false, TAG, "this request is not managed by the syncadapter: " + task.toString());
                        break;
                    }

                    return;
                }

                // execute the computing task
                switch (type) {
                case 1:
                {
                    // Result 0 continues the task through handleDownloadStatus and reports the
                    // stat. Result 4 is retried once, 500 ms later, on the worker thread. Any
                    // other result drops the task.
                    switch (result) {
                    case 0:
                        handleDownloadStatus(task, type, result);
                        reportDownloadStat(task);
                        break;

                    // retry later, depending on the network
                    case 4:
                    {
                        RetryTask retry = new RetryTask(DownloadService.this, task, type, result);
                        workerHandler.postDelayed(retry, 500);
                        break;
                    }

                    default:
                        discardTask(task);
                        break;
                    }
                    break;
                }

                case 2:
                case 3:
                case 5:
                {
                    // The file type is taken here from the URL, not the file path. Only types 0,
                    // 10 and 15 start the progress notification for this app's own package.
                    switch (ApkInfoUtils.getFileType(getApplicationContext(), task.getUrl())) {
                    case 0:
                    case 10:
                    case 15:
                        runPostInstall(task);
                        break;

                    default:
                        break;
                    }
                    break;
                }

                case 6:
                {
                    // For results 5 and 6, a task is dropped when the box is neither ready nor
                    // busy. Otherwise result 5 goes back through handleDownloadStatus and result 6
                    // requests the download info again. Other results are ignored.
                    switch (result) {
                    case 5:

                        if (!networkStatus.isBoxReady() && !networkStatus.isBoxBusy()) {

                            discardTask(task);

                        } else {

                            handleDownloadStatus(task, type, result);
                        }

                        break;

                    case 6:

                        if (!networkStatus.isBoxReady() && !networkStatus.isBoxBusy()) {

                            discardTask(task);

                        } else {

                            downloadScheduler.getDownloadInfo(task);
                        }

                        break;

                    default:
                        break;
                    }
                    break;
                }

                case 7:
                {
                    discardTask(task);
                    break;
                }

                case 8:
                {
                    int fileType = ApkInfoUtils.getFileType(getApplicationContext(), task.getFilePath());
                    // tickerId serves only as a flag here: file types outside the listed cases get
                    // 0, so they are discarded without being dispatched. Example: file type 3
                    // yields the image ticker and is dispatched with priority 16, while an
                    // unlisted type such as 16 is only discarded.
                    int tickerId;
                    int priority = 16;

                    switch (fileType) {
                    case 0:
                    case 10:
                    case 15:
                        tickerId = ResourceIds.StringIds.getDownloadAppTickerId();
                        priority = 32;
                        break;

                    case 1:
                        tickerId = ResourceIds.StringIds.getDownloadVideoTickerId();
                        break;

                    case 2:
                        tickerId = ResourceIds.StringIds.getDownloadAudioTickerId();
                        break;

                    case 3:
                        tickerId = ResourceIds.StringIds.getDownloadImgTickerId();
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 99:
                        tickerId = ResourceIds.StringIds.getDownloadOtherTickerId();
                        break;

                    default:
                        tickerId = 0;
                        break;
                    }

                    // Priority 99 is replaced by the file type before dispatch, because
                    // broadcastResourceReady sends task.getPriority() as the "type" extra.
                    if (99 == task.getPriority()) {
                        task.setPriority(fileType);
                    }

                    if (0 != tickerId) {
                        dispatchDownloadResult(task, fileType, priority);
                    }

                    // Runs whether or not the task was dispatched, so finished tasks always leave
                    // pendingTasks and lose their progress listeners.
                    discardTask(task);

                    break;
                }

                default:
                    break;
                }
            }
        }
    };

    /**
     * Holds the service and task only weakly, so a queued retry does not keep either alive. If
     * either has been collected when it runs, it does nothing; with a network it resumes the task
     * using the original type and result, and without one it discards the task.
     */
    class RetryTask implements Runnable {

        public RetryTask(DownloadService service, DownloadTask task, int type, int result) {
            mService = new WeakReference<DownloadService>(service);
            mType = type;
            mResult = result;

            mTask = new WeakReference<DownloadTask>(task);
        }

        @Override
        public void run() {

            DownloadService service = mService.get();

            DownloadTask task = mTask.get();

            if (null==service || null==task) {
                return;
            }

            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                service.handleDownloadStatus(task, mType, mResult);
            } else {
                service.discardTask(task);
            }
        }

        private WeakReference<DownloadService> mService;
        private int mType;
        private int mResult;
        private WeakReference<DownloadTask> mTask;
    }

    /**
     * Only logs. All setup is done in onStartCommand, which runs on every start request.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        Logger.debugIf(false, TAG, TAG + " onCreate");
    } // end of onCreate

    /**
     * Undoes the setup from onStartCommand: receiver, listener, worker thread, box manager,
     * notifications, bitmap and alarms.
     */
    @Override
    public void onDestroy()
    {
        // unregister the local broadcast
        localBroadcaster.unregisterReceiver(modelReceiver);

        // stop listening to the download manager
        downloadScheduler.removeListener(eventListener);

        // quit worker thread
        if (null != workerHandler) {

            // Drops queued model messages and pending RetryTask runnables before the looper quits,
            // so none of them runs against a destroyed service.
            workerHandler.removeCallbacksAndMessages(null);

            workerLooper.quit();

            // Cleared so that initWorkerHandler builds a new thread if the service is created
            // again.
            workerHandler = null;
        }

        networkStatus.release();

        // clear download status icons in the notification bar
        downloadNotifier.clearIcon();

        downloadScheduler.unregisterReceiver(getApplicationContext());

        // release all the stuff
        if (null != notifyIcon && !notifyIcon.isRecycled()) {
            // Recycling frees the pixel memory, and the isRecycled check keeps it from being
            // recycled twice.
            notifyIcon.recycle();
        }

        // stop the time alarm
        AppUtils.cancelBoxAlarm();

        // stop the cycle alarm
        if (CycleConfig.isColarMode()) {
            CycleAlarm.cancelCycle();
        }

        super.onDestroy();
    }

    /**
     * Idempotent: the HandlerThread is created and started only once, with background priority,
     * and repeated start commands reuse it.
     */
    private void initWorkerHandler() {

        if (null != workerHandler) {
            return;
        }

        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        workerLooper = thread.getLooper();

        workerHandler = new Handler(workerLooper, messageCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // Both the scheduler and the database are process-wide singletons, so repeated start
            // commands get the same instances back.
            downloadScheduler = DownloadManager.getInstance(getApplicationContext());
            downloadScheduler.addListener(eventListener);

            downloadDao = DownloadDatabase.getInstance(getApplicationContext());

            localBroadcaster = LocalBroadcastManager.getInstance(this);

            // intialize the handler of the worker thread
            initWorkerHandler();

            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadActions.getDownloadServiceAction());
            // Registered only after initWorkerHandler, because the receiver posts straight to
            // workerHandler.
            localBroadcaster.registerReceiver(modelReceiver, filter);

            // touch box
            networkStatus = BoxManager.getInstance(getApplicationContext());

            // download notification
            notifyIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.getLauncherIconId());
            downloadNotifier = ProgressNotifier.getInstance(getApplicationContext(), notifyIcon);

            // start the alarm
            AppUtils.startBoxAlarm();

            // start the cycle alarm
            if (CycleConfig.isColarMode()) {
                // Passes one sixth of cycleTimeoutMillis together with the full value; for
                // example, 60000 gives 10000 and 60000.
                CycleAlarm.scheduleCycle(CycleConfig.cycleTimeoutMillis / 6,
                        CycleConfig.cycleTimeoutMillis,
                        "net.zenvotro.component.usermgr.Box11433CallBackImpl");
            }

        } catch (SQLiteDiskIOException e) {

            // A disk I/O failure is logged and the user is shown a toast. The setup steps after
            // the failing one are skipped for this start.
            Logger.timeTraceError(e);

            ToastHelper.showMessage(DownloadService.this, "存储空间不足，程序无法正常运行");
        }

        return START_STICKY;
    }

    /**
     * Deletes the file only when it is of file type 15, the type dispatchDownloadResult sends to
     * patchAndInstall, so patchAndInstall uses it to remove its patch file after a failure. Empty
     * paths and other types are left alone.
     */
    private void deleteInstalledFile(String oldPath) {

        if (TextUtils.isEmpty(oldPath)) {
            return;
        }

        int fileType = ApkInfoUtils.getFileType(getApplicationContext(), oldPath);
        if (15 != fileType) {
            return;
        }

        File f = new File(oldPath);

        if (f.exists())
            f.delete();
    }

    /**
     * Acts only on file type 0, deleting the file and then the database row with the given id. For
     * any other type, or an empty path, both the file and the row stay.
     */
    private void removeCachedFile(String oldPath, long itemId) {

        if (TextUtils.isEmpty(oldPath)) {
            return;
        }

        int fileType = ApkInfoUtils.getFileType(getApplicationContext(), oldPath);
        if (0 != fileType) {
            return;
        }

        File f = new File(oldPath);

        if (f.exists()) {
            f.delete();
        }

        downloadDao.deleteItem(itemId);
    }

    /**
     * Extracts on a new thread so that dispatchDownloadResult, which is synchronized, returns at
     * once. The version is broadcast only when the extracted list contains exactly biresDir plus
     * "json1.txt", and unzip errors are only logged.
     */
    private void unzipResource(final DownloadTask task) {

        new Thread() {
            @Override
            public void run() {
                try {

                    List<String> list = ZipUtils.unzipFile(task.getFilePath(),
                            StoragePaths.biresDir);

                    // resource json
                    int ver = task.getRecord().version;
                    if (list.contains(StoragePaths.biresDir + "json1.txt")) {
                        Intent intent = new Intent();
                        intent.setAction(DownloadActions.getResDownloadedAction());
                        intent.putExtra("path", StoragePaths.biresDir + "json1.txt");
                        intent.putExtra("ver", ver);
                        intent.putExtra("url", task.getUrl());
                        sendBroadcast(intent);
                    }

                } catch (IOException e) {

                    Logger.error(TAG, "failed to unzip the resource pkg" + e.getMessage());

                } catch (Exception e) {

                    Logger.error(TAG, "failed to unzip the resource pkg" + e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Synchronized on the service, so two results are never routed at the same time. Records with
     * category "resource" are always unzipped, whatever their file type, and report no stat. All
     * others report the stat and are then routed: 0 and 10 to install, 11 to 14 to a broadcast, 15
     * to patching, and everything else to the worker's done broadcast.
     */
    private synchronized void dispatchDownloadResult(DownloadTask task, int fileType, int priority) {

        if ("resource".equals(task.getRecord().category)) {

            unzipResource(task);

            return;
        }

        reportDownloadStat(task);

        switch (fileType) {

        case 0:
        case 10:
        {
            installApkFile(task);

            break;
        }

        case 11:
        case 12:
        case 13:
        case 14:
        {
            broadcastResourceReady(task);
            break;
        }

        case 15:
        {
            patchAndInstall(task);
            break;
        }

        default:
        {
            workerHandler.sendMessage(workerHandler.obtainMessage(MSG_DOWNLOAD_SUCCESS, task));
            break;
        }
        }
    }

    /**
     * Only this app's own package, identified by the record's desc, gets the progress notification
     * and progressListener, which then drives notifyProgress.
     */
    private void runPostInstall(DownloadTask task) {

        String desc = task.getRecord().desc;
        if (getPackageName().equals(desc)) {

            downloadNotifier.showProgressNotification();
            downloadScheduler.addProgressListener(task, progressListener);
        }
    }

    /**
     * Both branches use the same per-type rules, and the special flavor only adds the Wi-Fi gate.
     * Type 0 restarts only on a non-zero status, type 1 always restarts with the task's trigger,
     * and type 2 goes to logDownloadUrl.
     */
    private void handleDownloadStatus(DownloadTask task, int type, int status) {

        int trigger = task.getTrigger();

        if (CycleConfig.isSpecialFlavor()) {
            if (CycleConfig.isWifiAllowed()) {

                switch (task.getType()) {

                case 0:
                {
                    if (0 != status) {
                        downloadScheduler.startTask(task, trigger);
                    }
                    break;
                }

                case 1:
                {
                    downloadScheduler.startTask(task, trigger);
                    break;
                }

                case 2:
                {
                    logDownloadUrl(task);
                    break;
                }

                default:
                    break;
                }

            }
        } else {

            switch (task.getType()) {

            case 0:
            {
                if (0 != status) {
                    downloadScheduler.startTask(task, trigger);
                }
                break;
            }

            case 1:
            {
                downloadScheduler.startTask(task, trigger);
                break;
            }

            case 2:
            {
                logDownloadUrl(task);
                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * The version of the cached resource json. Resource items with this version or lower are
     * skipped during reconciliation.
     */
    private int getCachedVersion() {
        return PreferenceStore.getInt(this, "json_cached");
    }

    /**
     * Updates the notification only for this app's own package, using the task's total and current
     * byte counts.
     */
    private void notifyProgress(DownloadTask task) {

        String desc = task.getRecord().desc;
        if (getPackageName().equals(desc)) {
            downloadNotifier.updateProgress(task.getTotalBytes(),
                    task.getCurrentBytes());
        }
    }

    /**
     * Rebuilds a full APK from the installed APK and a downloaded patch, then checks its version,
     * digest and signature before offering it. Each failure calls removeCachedFile on the output
     * path, which acts only if that file is of type 0, and deleteInstalledFile on the patch, then
     * returns.
     */
    private void patchAndInstall(DownloadTask task) {

        Logger.timeTraceInMain();

        if (null == task) {

            Logger.timeTraceInMain();

            return;
        }

        DownloadItem item = task.getRecord();
        if (null == item) {

            Logger.timeTraceInMain();

            return;
        }

        Logger.timeTraceInMain();

        String currentApkPkg = getPackageName();

        String patchApkPath = task.getFilePath();
        if (TextUtils.isEmpty(patchApkPath)) {

            Logger.timeTraceInMain();

            return;
        }

        // The output APK path is whatever getBaseName returns for the patch path, with ".apk"
        // appended.
        String originApkPath = ApkInfoUtils.getBaseName(patchApkPath);
        if (TextUtils.isEmpty(originApkPath)) {

            Logger.timeTraceInMain();

            return;
        }

        String finalApkPath = originApkPath + ".apk";
        // When this check is on, the installed versionName must parse to exactly item.version. If
        // the package lookup fails, "1.0.0" is parsed instead.
        if (AppConfig.isAlwaysDisabled()) {

            int serverVer = item.version;

            String existVer = "1.0.0";

            PackageManager manager = getPackageManager();

            if (null != manager) {

                try {

                    PackageInfo info = manager.getPackageInfo(currentApkPkg, 0);
                    if (null != info) {
                        existVer = info.versionName;
                    }
                }

                catch (PackageManager.NameNotFoundException e) {

                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            // the patch only applies to the installed version
            if (AppUtils.parseVersion(existVer) != serverVer) {

                Logger.timeTraceInMain();

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }
        }

        Logger.timeTraceInMain();

        // Set before patching and reset only on the success path, where the rebuilt APK's title
        // matches this package. Any failure leaves it true.
        PreferenceStore.putBoolean(this, "needDownloadAPK", true);

        // Without the installed APK's source path there is nothing to patch against, so the
        // attempt is abandoned.
        String currApkPath = PackageUtils.getSourcePath(this, currentApkPkg);

        if (TextUtils.isEmpty(currApkPath)) {

            Logger.timeTraceInMain();

            removeCachedFile(finalApkPath, task.getRecord().validityTime);
            deleteInstalledFile(patchApkPath);

            return;
        }

        Logger.timeTraceInMain();

        try {

            // build the full apk from the installed apk and the patch
            if (0 != JniClientDspatch.applyPatch(currApkPath, finalApkPath, patchApkPath)) {

                Logger.timeTraceInMain();

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }
        } catch (IOException e) {

            Logger.timeTraceError(e);

            removeCachedFile(finalApkPath, task.getRecord().validityTime);
            deleteInstalledFile(patchApkPath);

            return;
        }

        if (AppConfig.isAlwaysEnabled()) {

            Logger.timeTraceInMain();

            String md5 = item.md5;

            Logger.timeTraceInMain(md5);

            String final_md5;
            try {

                Logger.timeTraceInMain(finalApkPath);

                final_md5 = CryptoUtils.digestOfFile(new File(finalApkPath));

                Logger.timeTraceInMain(final_md5);

            } catch (IOException e) {

                Logger.timeTraceInMain(e.getMessage());

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }

            Logger.timeTraceInMain();

            // An empty expected md5 is also rejected, so the rebuilt file passes only when it
            // matches a non-empty digest.
            if (!TextUtils.equals(md5, final_md5) || TextUtils.isEmpty(md5)) {

                Logger.timeTraceInMain();

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }
        }

        Logger.timeTraceInMain();

        String final_sign = "";

        // the new apk must be signed like the installed one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                ArrayList<String> list = SignatureUtils.getApkCertificateHashes(new File(finalApkPath));

                if (null != list && list.size()>0) {
                    final_sign = list.get(0);
                }
            } catch (Exception e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }

            // 打印输出新版本的签名
            Logger.timeTraceInMain(final_sign);

            String original_sign = SignatureUtils.getInstalledSignature(this, currentApkPkg);

            Logger.timeTraceInMain(original_sign);

            if (TextUtils.isEmpty(final_sign) || !TextUtils.equals(final_sign, original_sign)) {

                Logger.timeTraceInMain();

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }
        } else {
            // Before Lollipop the APK signature comes from getApkSignature. Each checked exception
            // it can throw, and a NullPointerException, leads to the same cleanup and return.
            String original_sign;

            try {
                final_sign = SignatureUtils.getApkSignature(finalApkPath);

                Logger.timeTraceInMain(final_sign);

                original_sign = SignatureUtils.getInstalledSignature(this, currentApkPkg);

                Logger.timeTraceInMain(original_sign);

                if (TextUtils.isEmpty(final_sign) || !TextUtils.equals(final_sign, original_sign)) {

                    Logger.timeTraceInMain();

                    removeCachedFile(finalApkPath, task.getRecord().validityTime);
                    deleteInstalledFile(patchApkPath);

                    return;
                }
            } catch (NullPointerException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;

            } catch (NoSuchMethodException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;

            } catch (IllegalAccessException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;

            } catch (InstantiationException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;

            } catch (NoSuchFieldException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;

            } catch (InvocationTargetException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;

            } catch (ClassNotFoundException e) {

                Logger.timeTraceError(e);

                removeCachedFile(finalApkPath, task.getRecord().validityTime);
                deleteInstalledFile(patchApkPath);

                return;
            }
        }

        Logger.timeTraceArgs("patch success");

        Logger.timeTraceInMain();

        AppInfo apkInfo = null;
        try {
            apkInfo = ApkInfoUtils
                    .parseApkInfo(getApplicationContext(), new File(finalApkPath), null);
        } catch (Exception e) {
            Logger.warn(TAG, "this is not a valid application file: " + finalApkPath);
            removeCachedFile(finalApkPath, task.getRecord().validityTime);
            deleteInstalledFile(patchApkPath);
            Logger.timeTraceInMain();
            return;
        }

        Logger.timeTraceInMain();

        // The rebuilt APK is offered only when its parsed title equals this app's package name; a
        // null AppInfo never matches.
        String packageName =  apkInfo == null ? null : apkInfo.getTitle();

        Logger.timeTraceInMain();

        if (TextUtils.equals(getPackageName(), packageName)) {

            // remove the listener
            downloadScheduler.removeProgressListeners(task);

            // reset the update flag
            PreferenceStore.putBoolean(this, "needDownloadAPK", false);

            Logger.timeTraceInMain();

            // 发出安装消息
            downloadNotifier.showUpdateNotification(finalApkPath, packageName);
        }

        Logger.timeTraceInMain();
    }

    /**
     * Parses the downloaded file; if parsing fails, removeCachedFile deletes it and its row only
     * when it is of file type 0. For this app's own package it also detaches progress listeners
     * and clears needDownloadAPK. The update notification is shown whether or not the package
     * matches.
     */
    private void installApkFile(DownloadTask task) {
        Logger.timeTraceInMain();

        AppInfo apkInfo = null;
        try {
            apkInfo = ApkInfoUtils
                    .parseApkInfo(getApplicationContext(), new File(task.getFilePath()), null);
        } catch (Exception e) {
            Logger.warn(TAG, "this is not a valid application file: " + task.getFilePath());
            removeCachedFile(task.getFilePath(), task.getRecord().validityTime);
            return;
        }

        String packageName =  apkInfo == null ? null : apkInfo.getTitle();

        if (getPackageName().equals(packageName)) {

            // remove the listener
            downloadScheduler.removeProgressListeners(task);

            // reset the update flag
            PreferenceStore.putBoolean(AppContext.getContext(), "needDownloadAPK", false);
        }

        downloadNotifier.showUpdateNotification(task.getFilePath(), packageName);
    }

    /**
     * Runs only when the SUPPORT_387 property is "1" (default "0"). It sends a VoteListRequest for
     * the record id, shows a toast on error (a no-network string for -1, a mapped message
     * otherwise), and on success stores the returned votes and total in the database.
     */
    private void reportDownloadStat(final DownloadTask task) {

        if (!ConfigProperties.getInstance().getPropertyOrDefault("SUPPORT_387", "0").equals("1")) {
            return;
        }

        final VoteListRequest only_vote_req = new VoteListRequest(getApplicationContext(),
                task.getRecord().id, "1");
        only_vote_req.setListener(new ProtocolListener() {

            @Override
            public void onProtocolResult(int id, ResponseParser parser, String svrMsg) {
                if (0 != parser.error) {

                    // 无网络显示
                    if (-1 == parser.error) {
                        // The toast is skipped when the string resource id lookup returns 0.
                        int nwcStringId = net.zenvotro.winbase.util.ResourceIds.getStringId("load_acvt_no_nw");
                        if (nwcStringId != 0) {
                            ToastHelper.showMessage(DownloadService.this, nwcStringId);
                        }
                    }
                    else {
                        String strError = ErrorCodes.getErrorMessage(parser.error);
                        if (!TextUtils.isEmpty(strError)) {
                            ToastHelper.showMessage(DownloadService.this, strError);
                        }
                    }

                    return;
                }


                List<ErrorInfo> votes = only_vote_req.getVotes();
                int votesNum = only_vote_req.getTotalRecord();
                downloadDao.saveVotes(task.getRecord().id, task.getRecord().validityTime, votes, votesNum);
            }
        });

        only_vote_req.send(true);
    }

    /**
     * "type" carries the task priority, which the type 8 event branch replaces with the file type
     * when it was 99.
     */
    private void broadcastResourceReady(DownloadTask task) {
        Intent intent = new Intent();
        intent.setAction(DownloadActions.getUnzipPkgAction());
        intent.putExtra("path", task.getFilePath());
        intent.putExtra("ver", task.getRecord().version);
        intent.putExtra("type", task.getPriority());
        intent.putExtra("url", task.getUrl());
        sendBroadcast(intent);
    }

    private void logDownloadUrl(DownloadTask task) {

        Bundle b = new Bundle();
        b.putString("url", task.getUrl());
    }

    /**
     * Only stops tracking the task. It does not stop the download or touch its database row.
     */
    private void discardTask(DownloadTask task) {

        // remove the listener
        pendingTasks.remove(task.getUrl());
        downloadScheduler.removeProgressListeners(task);
    }
} // end of class DownloadService
