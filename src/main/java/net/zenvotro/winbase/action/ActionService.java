/*
 * Runs one stored action per intent on the IntentService worker thread. The intent's hash finds
 * the ActionModel in ActionDao, and once-only and time-window checks may then skip it, reschedule
 * it or retire it. The action code picks the path: 0 builds a server request or runs handlers, 1
 * uploads statistics or runs handlers, and 2 runs handlers grouped by type range. Handlers are the
 * ActionProcess classes the registry lists for a type. Afterwards an id "0" action is deleted, and
 * any other action except type 507 has its exe count raised.
 */
package net.zenvotro.winbase.action;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.download.DownloadPrefs;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.stat.uploader.EventUploader;
import net.zenvotro.winbase.sync.SyncHandler;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.TimeUtils;

public class ActionService extends IntentService {
    private static final String TAG = ActionService.class.getSimpleName();
    private RequestManager requestManager;
    private ChannelConfig channelConfig;
    /**
     * Static, so all instances of the service share one id; onCreate registers SyncHandler under
     * it each time the service is created.
     */
    private static int requestId = RequestManager.generateRequestId();
    private ActionProcessRegistry processRegistry;
    private ActionDao actionDao;

    public ActionService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestManager = RequestManager.getInstance(this);
        // The listener is registered before any intent is handled, so replies to requests sent
        // from onHandleIntent have a receiver.
        SyncHandler syncProcess = SyncHandler.getInstance(this);
        requestManager.registerListener(requestId, syncProcess);
        channelConfig = ChannelConfig.getInstance(this);
        actionDao = ActionDao.getInstance(getApplicationContext());
        processRegistry = ActionProcessRegistry.getInstance(this);
    }

    private ActionModel findActionByHash(String hash) {
        String selection = "hashcode=?";
        String[] selectionArgs = new String[] {
            hash
        };
        // Several rows may share a hash; the first one returned is used.
        List< ActionModel> actions = actionDao.loadActions(selection, selectionArgs, null, null, null, 0);
        ActionModel action = null;
        if (!CollectionUtils.isCollectionEmpty(actions)) {
            action = actions.get(0);
        }
        return action;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                Logger.timeTraceInMain();
                return;
            } else {
                int action = intent.getIntExtra("action", -1);
                int type = intent.getIntExtra("type", 0);
                String actionId = intent.getStringExtra("actionId");
                String hashcode = intent.getStringExtra("hash");
                // A missing hash, or no stored match, ends the call without changing any row.
                if (hashcode == null) {
                    Logger.timeTraceInMain();
                    return;
                }
                ActionModel actionModel = findActionByHash(hashcode);
                if (actionModel == null) {
                    Logger.timeTraceInMain();
                    return;
                }
                //only executed once
                if (!TextUtils.equals("0", actionId) && 398 != type &&
                        actionModel.executeFlag > 0) {
                    Logger.error(TAG, "this actionId:" + actionId + " type: " + type +
                            "has been executed once, won't execute any more.");
                    Logger.timeTraceInMain();
                    return;
                }
                String extra;
                String time = actionModel.extras.get("time");
                if (!TextUtils.isEmpty(time)) {
                    // The window is scheduleTime plus or minus distfac, both in milliseconds.
                    // Example: with time 10:00 and distfac 300000, the action is marked executed
                    // at 10:06, rescheduled at 9:50 and run at 9:57. A distfac that isn't a number
                    // throws NumberFormatException, which is caught below.
                    long scheduleTime = TimeUtils.parseTime(time);
                    extra = actionModel.extras.get("distfac");
                    long distfac = Long.parseLong(TextUtils.isEmpty(extra) ? "0" : extra);
                    long currentTime = System.currentTimeMillis();
                    long maxTime = scheduleTime + distfac;
                    // too late: mark as executed; too early: reschedule for the time
                    if (currentTime > maxTime) {
                        updateExecuteFlag(1, actionModel);
                        Logger.timeTraceInMain();
                        return;
                    } else if (currentTime < scheduleTime - distfac) {
                        actionModel.startTime = time;
                        ActionScheduler.schedule(getApplicationContext(), action, actionModel);
                        Logger.timeTraceInMain();
                        return;
                    }
                } else if (!TextUtils.isEmpty(actionModel.startTime)) {
                    // With no time extra, a startTime more than 30 minutes away in either
                    // direction retires the action; for example, one 45 minutes late is flagged
                    // and skipped. Debug builds skip this check.
                    long scheduledTime = TimeUtils.parseTime(actionModel.startTime);
                    long substrctTime = scheduledTime - System.currentTimeMillis();
                    // more than 30 minutes off the start time: skip it
                    if (!AppConfig.isDebug() && Math.abs(substrctTime) > 30 * 60 * 1000) {
                        updateExecuteFlag(1, actionModel);
                        Logger.timeTraceInMain();
                        return;
                    }
                }
                switch (action) {
                    case 0:
                        dispatchByType(type, actionModel);
                        break;
                    case 1:
                        dispatchStatOrProcess(type, actionModel);
                        break;
                    case 2:
                        processGrouped(type, actionModel);
                        break;
                    // An unknown action code, such as the default -1, runs nothing but still
                    // reaches the delete or flag step below.
                    default:
                        break;
                }
                // Id "0" actions are deleted by hash after running; type 507 is neither deleted
                // nor flagged, so it can run again.
                if (TextUtils.equals("0", actionId)) {
                    deleteActionByHash(hashcode);
                } else if (507 != type){
                    updateExecuteFlag(1, actionModel);
                }
            }
        } catch (NumberFormatException e) {
            Logger.timeTraceArgs(TAG,  e.getMessage());
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG,  e.getMessage());
        }
    
    }

    /**
     * Types 501 to 503 share the handlers listed for 501, and 504 to 506 those listed for 504; the
     * real type is still passed to each handler.
     */
    private void processGrouped(int type, ActionModel actionModel) {
        Logger.error(TAG, "this actionId:" + actionModel.actionId + " type: " + type + "will be processed !!!");
        switch (type) {
            case 501:
            case 502:
            case 503:
                runProcesses(processRegistry.getProcessClasses(501), type, actionModel, null);
            break;

            case 504:
            case 505:
            case 506:
                runProcesses(processRegistry.getProcessClasses(504), type, actionModel, null);    
                break;
            default:
                runProcesses(processRegistry.getProcessClasses(type), type, actionModel, null);
            break;
        }
    }

    private void dispatchByType(int type, ActionModel actionModel) {
        String url = null;
        // 302, 398 (the download list of the action's categories), 301 and 388 produce a server
        // URL; SyncHandler takes their answers. All other types go to local handlers.
        switch (type) {
            case 302:
                // Type 302 sends the action's time extra; 398 sends its category and the stored
                // download version.
                url = ActionUrlBuilder.buildTimedRequestUrl(actionModel.extras.get("time"));
                break;
            case 398:
                url = ActionUrlBuilder.buildDownloadParams(actionModel.extras.get("category"),
                        String.valueOf(DownloadPrefs.getVersion(this)), null, null);
                break;
            case 301:
            case 388:
                url = ActionUrlBuilder.buildRequestUrl();
                break;
            default:
                break;
        }
        if (url != null) {
            requestManager.sendRequest(requestId, type, channelConfig.getActionUrl(), url, true);
        } else {
            runProcesses(processRegistry.getProcessClasses(type), type, actionModel, null);
        }
    }

    private void dispatchStatOrProcess(int type, ActionModel actionModel) {
        // Types 432, 433 and 444 pass the raw JSON extras to EventUploader instead of to handlers.
        switch (type) {
            case 432:
            case 433:
            case 444:
                EventUploader.startUpload(this, type, actionModel.extrasJson);
                break;
            default:
                runProcesses(processRegistry.getProcessClasses(type), type, actionModel, null);
            break;
        }
    }

    /**
     * A new instance of each class is made in list order, and the first processAction returning
     * true ends the loop. Classes that can't be instantiated are logged and passed over; an
     * exception from processAction itself propagates to onHandleIntent, which then skips the flag
     * step.
     */
    private void runProcesses(List<Class<?>> processClasses, int actionType, ActionModel actionModel, Object result) {
        if (processClasses != null && processClasses.size() > 0) {
            for (Class<?> process : processClasses) {
                try {
                    ActionProcess instance = (ActionProcess) process.newInstance();
                    if (instance.processAction(actionType, actionModel, result)) {
                        break;
                    }
                } catch (InstantiationException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Stores the loaded exe count plus flag, so 0 becomes 1. The row is matched by hash, and if no
     * row changes, the update is retried by row id.
     */
    private void updateExecuteFlag(int flag, ActionModel actionModel) {
        String selection;
        String[] selectionArgs;
        ContentValues values = new ContentValues();
        values.put("exe", actionModel.executeFlag + flag);
        selection = "hashcode=?";
        selectionArgs = new String[] {
            actionModel.contentHash
        };
        long affected = actionDao.updateAction(values, selection, selectionArgs);
        if (affected == 0) {
            Logger.warn(TAG, "failed to update the exist action: " + actionModel.contentHash +
                    " id: " + actionModel.rowId + ". Try again");
    
            selection = "_id=?";
            selectionArgs = new String[] {
                    String.valueOf(actionModel.rowId)
            };
            affected = actionDao.updateAction(values, selection, selectionArgs);
            if (affected <= 0) {
                Logger.timeTraceInMain("not record affected");
            }
        }
    }

    private void deleteActionByHash(String hash) {
        String selection = "hashcode=?";
        String[] selectionArgs = new String[] {
            hash
        };
        // Deletes every row with this hash.
        actionDao.deleteAction(selection, selectionArgs);
    }
}
