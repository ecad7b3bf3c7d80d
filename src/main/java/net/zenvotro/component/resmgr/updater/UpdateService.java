package net.zenvotro.component.resmgr.updater;

import android.app.IntentService;
import android.content.Intent;

import net.zenvotro.winbase.log.Logger;

public class UpdateService extends IntentService {

    private static final String TAG = UpdateService.class.getSimpleName();

    public UpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The work runs on the service's worker thread, so intents are handled one at a time.
        UpdateManager manager = UpdateManager.getInstance(UpdateService.this);
        // Only the head task is considered. A successful task removes itself in finish, so
        // the next peek sees the following task. A failed task stays at the head and runs again
        // when the service is next started.
        UpdateTask task = manager.peekTask();
        if (task != null) {
            if (task.canRun()) {
                boolean done = task.execute();
                UpdateTask nextTask = manager.peekTask();
                if (nextTask != null && done) {
                    nextTask.schedule();
                } else if (nextTask == null) {
                    manager.clearTasks(done);
                }
            } else {
                Logger.debugObjects(TAG, "not ready to run the task,just wait...");
                task.schedule();
            }
        }
    }

}
