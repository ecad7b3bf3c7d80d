/*
 * One resource update job that decides whether it may run and schedules itself by starting
 * UpdateService or by setting a wake-up alarm. When executed, it rebuilds the stored resource tree
 * from a JSON file if its target version is newer than the cached one or the stored config is
 * invalid. execute marks the task current, reports progress 10, 80 and 100, and records the new
 * version and time. finish then clears the current task and, on success, removes it from the
 * queue. A progress dialog appears only when restartOnFinish is set.
 */
package net.zenvotro.component.resmgr.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.component.R;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.ResourceTreeCache;
import net.zenvotro.component.resmgr.updater.UpdateManager.JobType;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.StringUtils;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONObject;

public class UpdateTask {

	private static final String TAG = UpdateTask.class.getSimpleName();

	private int targetVersion;
	private JobType type;
	private String url;
	/**
	 * Retry delay in milliseconds, used only by the alarm path of schedule.
	 */
	private long delay;
	private Context context;
	private UpdateManager manager;
	private TaskCallback callback;
	private ProgressDialog2 progressDialog;

    private boolean restartOnFinish = false;

	/**
	 * Forwards progress and completion to the outside callback and updates the dialog on the main
	 * thread. After finishing, it relaunches the app when restartOnFinish is set.
	 */
	private TaskCallback progressCallback = new TaskCallback() {

		@Override
		public void onProgress(final int progress) {
			Logger.timeTraceInMain();
			if (callback != null) {
				callback.onProgress(progress);
			}
			// The dialog is touched only on the main thread, because execute runs on
			// UpdateService's worker thread.
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setProgress(progress);
					}
				}
			});
		}

		@Override
		public void onFinished(boolean result) {
			Logger.timeTraceInMain();
			if (callback != null) {
				callback.onFinished(result);
			}

            if (restartOnFinish) {
                Intent intent = AppUtils.getLaunchIntent();
                AppContext.getContext().startActivity(intent);
            }
		}
	};

	public UpdateTask(int version, JobType type, String dataFile, UpdateManager manager) {
		this.targetVersion = version;
		this.type = type;
		this.url = dataFile;
		this.delay = 10000l;
		this.manager = manager;
		this.context = manager.getContext();
	}

	private void showProgressDialog() {
		Logger.timeTraceInMain();
		
		// Without restartOnFinish no dialog is created, so dismissProgressDialog then has nothing
		// to close.
		if (restartOnFinish) {
    		UtilsThread.getMainHandler().post(new Runnable() {

    			@Override
    			public void run() {
    				progressDialog = new ProgressDialog2(AppContext.getContext().getApplicationContext());
    				progressDialog.setMessage(R.string.res_update_now);
    				progressDialog.getWindow().setType(2003);
    				progressDialog.setProgress(0);
    				progressDialog.show();
    			}
    		});
		}
	}

	private void dismissProgressDialog() {
		Logger.timeTraceInMain();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}

	public void setRestartOnFinish(boolean restart) {
		this.restartOnFinish = restart;
	}
	
	public boolean canRun() {
		// An init task may always run. Other types wait while any task is current, and
		// atonce_onready also waits while the app is in the foreground.
		boolean result = true;
		if (type != JobType.init) {
			if (manager.getCurrentTask() != null) {
				result = false;
			} else if (type != JobType.atonce && AppUtils.isAppForeground(context)) {
				result = false;
			}
		}
		return result;
	}
	
	public void schedule() {
		Logger.timeTraceInMain();
		if (canRun()) {
			context.startService(new Intent(context, UpdateService.class));
		} else {
			Intent intent = new Intent("net.zenvotro.action.RESOURCE_UPDATE");
			// The same action, request code and FLAG_UPDATE_CURRENT give the same PendingIntent
			// each time, so cancelling it first leaves at most one pending alarm shared by all
			// tasks.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// Example: with the 10000 ms delay, the broadcast fires 10050 ms from now and wakes
			// the device if needed.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay + 50l, pendingIntent);
		}
	}
	
	public void finish(boolean result) {
		Logger.timeTraceInMain();
		// The current task is cleared before the callbacks, so any canRun check after this sees no
		// running task.
		manager.setCurrentTask(null);
		if (progressCallback != null) {
			progressCallback.onFinished(result);
		}
		if (result) {
			// The task leaves the queue only on success; a failed task stays at the head.
			manager.removeTask(this);
			if (type != JobType.init) {
				// A successful non-init task ends the whole process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	public boolean execute() {
		boolean result = true;

		Logger.debugObjects(TAG, "Run parser task now!!");
				
		manager.setCurrentTask(this);
		
		if (type != JobType.init) {
			showProgressDialog();
		}

        int version = PreferenceStore.getInt(context, "json_cached");
		Logger.debugObjects(TAG, "currrent version is: " + version + " and target version is: " + this.targetVersion);
		
		// Work runs only when the target is newer than the cached version or
		// ResourceBase.isConfigValid fails. Otherwise the task finishes at once with success.
		if (this.targetVersion > version || !ResourceBase.isConfigValid()) {
			try {
                String jsonStr = FileUtil.readTextFile(context, this.url, "UTF-8");
                if (progressCallback != null) {
                	progressCallback.onProgress(10);
                }

				Logger.timeTraceInMain();
                // The file text is unescaped by StringUtils before it is parsed as JSON.
                JSONObject jsonObj = new JSONObject(StringUtils.unescape(jsonStr));

				Logger.timeTraceInMain();
                if (progressCallback != null) {
                	progressCallback.onProgress(80);
                }

                // ResourceTreeCache.save parses and writes the whole tree. The version is recorded
                // only after save returns, so a failure leaves the old version in place.
                new ResourceTreeCache(context, jsonObj).save();
                Logger.timeTraceInMain();
                if (progressCallback != null) {
                	progressCallback.onProgress(100);
                }
                PreferenceStore.putInt(context, "json_cached", this.targetVersion);
                PreferenceStore.putString(context, "json_cached_time", String.valueOf(System.currentTimeMillis()));
            } catch (Exception e) {
            	// Any failure while reading, parsing or saving sets the result to false.
            	Logger.timeTraceArgs(TAG, e.toString());
                result = false;
            }
		}
		
		dismissProgressDialog();
		finish(result);
		
		return result;
	}
	
	public interface TaskCallback {
		public void onProgress(int progress);
		public void onFinished(boolean result);
	}
}
