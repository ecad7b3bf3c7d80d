/*
 * Holds the process-wide queue of resource update tasks and the task now executing. scheduleUpdate
 * and addInitJob create an UpdateTask, enqueue it and ask it to schedule itself. UpdateService
 * later peeks the head of the queue. While running, a task marks itself current, and on success it
 * removes itself from the queue.
 */
package net.zenvotro.component.resmgr.updater;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AssetUtils;

import org.json.JSONObject;

public class UpdateManager {

    /**
     * UpdateTask.canRun reads these: init runs without conditions, atonce waits for no current
     * task, and atonce_onready also waits for the app to leave the foreground.
     */
    public enum JobType {
        init,
        atonce,
        atonce_onready,
    };
    
    private static final String TAG = UpdateManager.class.getSimpleName();

    private static UpdateManager instance;

    private ConcurrentLinkedQueue<UpdateTask> taskQueue = new ConcurrentLinkedQueue<UpdateTask>();

    private Context appContext;
    
    private UpdateTask currentTask;

    private UpdateManager(Context context) {
        // The application context is kept, so the long-lived singleton holds no activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * synchronized so concurrent first calls create only one instance; context arguments on later
     * calls are ignored.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }
    
    public Context getContext() {
        return this.appContext;
    }
    
    public void scheduleUpdate(int version, String dataFile) {
        UpdateTask task = new UpdateTask(version, JobType.atonce_onready, dataFile, this);
        taskQueue.add(task);
        task.schedule();
    }

    public void addInitJob(UpdateTask.TaskCallback callback) {
        Logger.debugObjects(TAG, "Run addInitJob...");

        try {
            // The version field of this asset sets the target. An empty file queues nothing, and a
            // read or parse failure is only logged.
            String versionInfo = AssetUtils.readAssetText(appContext, "bizres/version.txt", "UTF-8");
            
           if (!TextUtils.isEmpty(versionInfo)) {
               int version = new JSONObject(versionInfo).getInt("version");
               UpdateTask task = new UpdateTask(version, JobType.init, "/assets/bizres/json.txt", this);
               task.setCallback(callback);
               taskQueue.add(task);
               task.schedule();
           }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.toString());
        }
    }

    public void removeTask(UpdateTask task) {
        taskQueue.remove(task);
    }
    
    public void clearTasks(boolean remove) {
        taskQueue.clear();
    }
    
    public UpdateTask peekTask() {
        return taskQueue.peek();
    }
    
    public void setCurrentTask(UpdateTask task) {
        currentTask = task;
    }
    
    public UpdateTask getCurrentTask() {
        return currentTask;
    }
    
    public boolean hasPendingTask() {
        // True only when the queue is not empty and a task is marked current.
        if (!taskQueue.isEmpty() && getCurrentTask() != null) {
            return true;
        }
        return false;
    }

}
