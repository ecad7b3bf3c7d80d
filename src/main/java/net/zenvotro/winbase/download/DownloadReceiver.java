/*
 * Reacts to system and app broadcasts by adjusting download tasks and starting the two download
 * services. Connectivity changes restore tasks and then stop, pause or change them according to
 * the active network type. The init-done action records the current app version in Preferences and
 * starts both services. Later Wi-Fi connections and box status 0 start the box service only when
 * that stored version matches the running version. Any exception in onReceive is caught and
 * logged.
 */
package net.zenvotro.winbase.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.List;

import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.NetworkUtils;

public class DownloadReceiver extends BroadcastReceiver
{
	private static final String TAG = DownloadReceiver.class.getSimpleName();

	/**
	 * Setting enabled before the start makes the next syncBoxState call under isColarEnabled begin
	 * in phase 1 and send a fresh request.
	 */
	private void startBoxDownload(Context context) {
        BoxActions.enabled = true;
        Intent serviceIntent = new Intent(context, DownloadBoxService.class);
        context.startService(serviceIntent);
    }

	private void startPrebuildDownload(Context context) {
        // start the prebuild download
        Intent serviceIntent = new Intent(context, DownloadPrebuildService.class);
        context.startService(serviceIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    Logger.debug(TAG, "received action:" + action);

	    try {
	        DownloadManager downloadManager = DownloadManager.getInstance(context.getApplicationContext());

	        // Every task is logged first. Tasks are restored only when there is an active network,
	        // and the network type then decides which task types are stopped, paused or changed.
	        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Logger.debug(TAG, "received connection action: " + action);

                List<DownloadTask> tasks = downloadManager.getAllTasks2();

                if (tasks.size() > 0) {
                    for (DownloadTask task : tasks) {
                        Logger.debug(TAG, "current maintained request: " + task.toString());
                    }
                }

                // 当前改变的网络
                NetworkInfo changedNetwork = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != changedNetwork) {
                    Logger.debug(TAG, "changed network:" + changedNetwork.toString());
                }

                // 当前激活的网络
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo curNetwork = cm.getActiveNetworkInfo();

                if (null == curNetwork) {
                    Logger.debug(TAG, "no active network...");
                } else {
                    Logger.debug(TAG, "active network:" + curNetwork.toString());
                    downloadManager.restoreTasks2();

                    switch (curNetwork.getType()) {
                        // modem
                        case ConnectivityManager.TYPE_MOBILE:
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            boolean useDataFlow = NetworkUtils.isFastNetworkType(telephonyManager.getNetworkType());
                            if (useDataFlow) {
                            }
                            // On mobile data, tasks of type 1 are stopped and type 0 are paused.
                            // The fast-network check has no effect on this.
                            downloadManager.stopTasksOfType(1);
                            downloadManager.pauseTasksOfType(0);
                            break;

                        case ConnectivityManager.TYPE_WIFI:
                        	downloadManager.pauseTasksOfType(1);
                            downloadManager.pauseTasksOfType(0);

                            // Box downloads start on Wi-Fi only after the init-done action has
                            // stored the current version name. Before that, or after an upgrade,
                            // the stored value does not match.
                            String initVersion = Preferences.getString(context, "init_done");

                            if (AppUtils.getVersionName(context).equals(initVersion)) {
                                startBoxDownload(context);
                            }
                            break;

                        case ConnectivityManager.TYPE_ETHERNET:
                            downloadManager.changeAllTaskStates(false);
                            break;

                        default:
                            break;
                    }
                }
            } else if (WifiManager.ACTION_PICK_WIFI_NETWORK.equals(action)) {
                Logger.debug(TAG, "The user has pick a wifi pot to connect.");
            }

	        else if (DownloadActions.getTimeDownloadAction().equals(action)) {

                boolean enabled = intent.getBooleanExtra("extra_enable", false);
                String fileUrl = intent.getStringExtra("extra_download_url");

                if (fileUrl != null) {
                    DownloadTask task = downloadManager.findTask(fileUrl);
                    if(true == enabled){
                        downloadManager.changeTaskState(task, false);
                    }else {
                        downloadManager.stopTask(task);
                    }
                }
            }
	        else if (ActionNames.getInitDoneAction().equals(action)) {
	            // The version is stored before the services start, so later Wi-Fi and box-status
	            // broadcasts pass the version check.
	            Logger.timeTraceInMain(new String[0]);
	            Preferences.putString(context, "init_done", AppUtils.getVersionName(context));

	            // start the box download
	            startBoxDownload(context);

	            // start the prebuild download
	            startPrebuildDownload(context);

	            Logger.timeTraceInMain(new String[0]);
	        } else if (action.equals(BoxActions.boxStatusAction())) {
                // A missing status extra defaults to 1, so only an explicit 0 can start the box
                // download, and only after init is done for this version.
                int boxState = intent.getIntExtra(BoxActions.extraStatus, 1);

                if (boxState == 0) {
                    String initVersion = Preferences.getString(context, "init_done");

                    if (AppUtils.getVersionName(context).equals(initVersion)) {
                        startBoxDownload(context);
                    }
                }
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        }
    }
}
