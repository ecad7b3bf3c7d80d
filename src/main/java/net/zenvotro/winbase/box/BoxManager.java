/*
 * Singleton that follows Wi-Fi and connectivity broadcasts, queries the box through four request
 * objects, and turns the results into status broadcasts, time-out alarms, toasts, dialogs or
 * notifications. When Wi-Fi connects, onNetworkChanged sends a box info request; on success it
 * starts a hotspot scan, refreshes the status and broadcasts status 0. A status of 2 with a
 * nonzero time schedules an alarm that later delivers the time-out action back to the same
 * receiver, which clears the busy flag and, five seconds later, may alert the user. Download
 * completion and the try/can-disable broadcasts share the static canDisBox flag, which decides
 * whether the box network may be disabled or swapped for another box that is both in the box's
 * list and in the phone's scan results.
 */
package net.zenvotro.winbase.box;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.box.WifiAutoConnector.ConnectionListener;
import net.zenvotro.winbase.box2.BoxInfoRequest;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.box2.BoxRequest.ResponseListener;
import net.zenvotro.winbase.box2.BoxStatusRequest;
import net.zenvotro.winbase.box2.ContentRequest;
import net.zenvotro.winbase.box2.HotspotRequest;
import net.zenvotro.winbase.box2.HotspotRequest.WifiEntry;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadBoxService;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.notify.NotificationHelper;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.sync.SyncAction;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.FileUtil;

/**
 * Manages box network status (current connected box, remaining time for online)
 */
public class BoxManager {
    /**
     *  Context
     */
    private Context context;

    /**
     * Box network
     */
    private BoxInfoRequest boxNetwork;
    
    /**
     * Fetches the box's hotspot list; findMatchingBoxes later reads it through getWifis.
     */
    private HotspotRequest boxScanner;
    
    /**
     * Status query whose time feeds scheduleNetworkTimeout and the fallback in getRemainingTime.
     */
    private BoxStatusRequest boxTimer;
    
    /**
     * Re-sent every ten seconds by retryBoxRequest until a response with result 0 arrives.
     */
    private ContentRequest boxRetryer;
    
    /**
     * Singleton instance
     */
    private static BoxManager instance;
    
    private ConnectivityManager connectivityManager;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Set by the time-out broadcast and cleared by each scheduleNetworkTimeout. While it is set,
     * BoxCheckTask picks showNoBoxAlert over showBoxPrompt for status 2.
     */
    private boolean timeoutPending = false;
    
    /**
     * One receiver serves both the context registration and the local broadcast manager
     * registration. Work that probes the network is posted to the queue handler instead of running
     * in onReceive.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // wifi connection changed
                onNetworkChanged(context, intent);

            } else if (BoxActions.networkTimeoutAction().equals(action)) {
                // get network time-out broadcast
                timeoutPending = true;
                // A time-out clears the busy flag. If no download is running, disable permission
                // is granted at once. The user alert waits five seconds in BoxTimeoutTask, which
                // checks downloads again before alerting.
                setBoxBusy(false);
                if (!DownloadManager.getInstance(BoxManager.this.context).hasActiveTasks()) {
            		broadcastCanDisBox();
            	}
                BoxTimeoutTask task = new BoxTimeoutTask(BoxManager.this, BoxManager.this.context);
                // If either weak reference has been cleared by the time the task runs, it does
                // nothing.
                UtilsThread.getQueueHandler().postDelayed(task, 5000);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                
            	try {
                    // check internet access off the main thread
            		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            		// A missing or disconnected active network means no internet, so busy is
            		// cleared right away. A connected one is probed with checkInternetAccess on
            		// the queue handler rather than in the receiver.
            		if (activeNetworkInfo != null) {
                        if (activeNetworkInfo.isConnected()) {
                            UtilsThread.getQueueHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    setBoxBusy(WifiHelper.checkInternetAccess(AppContext.getContext()));
                                }
                            
                            });
                            
                        } else {
                            setBoxBusy(false);
                        }
            		} else {
                        setBoxBusy(false);
            		}
            		
                } catch (Exception e) {
                	// Any failure while reading connectivity is treated as no access.
                	setBoxBusy(false);
                    Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                }
            } else if (BoxActions.actionTryDisBox.equals(action)) {
            	// While downloads are active, this replies with can=false. This receiver also
            	// listens for that reply, so the branch below sets canDisBox back to false. With
            	// no active tasks nothing is sent, and canDisBox keeps the true set by
            	// broadcastCanDisBox.
            	if (DownloadManager.getInstance(BoxManager.this.context).hasActiveTasks()) {
	            	Intent intentTmp = new Intent();
	            	intentTmp.setAction(BoxActions.actionCanDisBox);
	            	intentTmp.putExtra("can", false);
	            	BoxManager.this.context.sendBroadcast(intentTmp);
            	}
            } else if (BoxActions.actionCanDisBox.equals(action)) {
            	// A broadcast without the "can" extra counts as permission to disable.
            	canDisBox = intent.getBooleanExtra("can", true);
            } else if (DownloadActions.getDownloadDoneAction().equals(action)) {
                onDownloadComplete();
            }
        }
    };
    
    /**
     * Stays -1 until a successful box info response records the current Wi-Fi network id. After
     * switching to another box, showBoxChooser removes the network with this id.
     */
    private int networkId = -1;
    
	/**
	 * Guards boxBusy, which the receiver, queue-handler runnables and isBoxBusy callers reach from
	 * different threads.
	 */
	private Object lock = new Object();
	
    /**
     * Set from internet access checks on the box network
     */
    private static boolean boxBusy = false;
    
    /**
     * Log tag
     */
    private static final String TAG = BoxManager.class.getSimpleName();
    
    /**
     * whether the box network may be disabled right now
     */
    private static boolean canDisBox = false;
    
    /**
     * Alert dialog
     */
    private AlertDialog alertDialog = null;
    
    /**
     * Alert message
     */
    private String lastAlertMessage = null;

    /**
     * Stays -1 until the first notification is posted. Later notifications reuse the id so they
     * replace the earlier one rather than stacking.
     */
    private int notificationId = -1;
    
    /**
     * Holds the box-switch progress dialog; canShowDialog refuses new alerts while it is showing.
     */
    private ProgressDialog progressDialog = null;
    
    private Bitmap notificationIcon;
    
    /**
     * When false, toasts, alert dialogs, notifications and the switch progress dialog are all
     * suppressed. Because the connector starts from the progress dialog's show listener, box
     * switching does not start either.
     */
    private boolean alertEnabled = true;
    
    /**
     * Private constructor
     */
    private BoxManager(Context context){
        this.context = context;
        // initComponents registers the receivers here, so the singleton starts listening as soon
        // as it is first requested.
        initComponents();
    }
    
    /**
     * Get singleton instance (lazy-initialize)
     * @param context
     * @return
     */
    public static synchronized BoxManager getInstance(Context context){
        if (instance == null) {
            // Stores the application context, so the singleton never keeps a caller's activity
            // alive.
            instance = new BoxManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Broadcast current box status
     * @param status
     */
    private void broadcastStatus(int status) {
        // Sent as a global broadcast with the status under extraStatus; any status other than 2
        // only broadcasts.
        Intent intent = new Intent();
        intent.setAction(BoxActions.boxStatusAction());
        intent.putExtra(BoxActions.extraStatus, status);
        context.sendBroadcast(intent);
        
        // request sync for status 2
        if (2 == status) {
            // requestSync sends its broadcast only when no channel code is configured.
            requestSync();
        }
    }
    
    /**
     * show remaining time of online-service 
     * @param time in second
     */
    private void showRemainingTime(final long time){
        // Posted to the main thread because it shows toasts. The time is in seconds, and
        // Long.MAX_VALUE / 1000 is the value scheduleNetworkTimeout substitutes for noTimeout.
        UtilsThread.getMainHandler().post(new Runnable(){

            @Override
            public void run() {
                // Unlimited time shows the connected message every time. It skips the per-BSSID
                // throttle and does not broadcast status 2.
                if (time == Long.MAX_VALUE / 1000) {
                    // unlimited time
                    String msg = String.format(context.getString(
                            ResourceIds.StringIds.getBoxConnMsg1Id()), 
                            WifiHelper.getCurrentSsid(context));
                    showToast(msg);
                } else {
                    // Integer division makes any time under 60 seconds give zero minutes, so
                    // nothing is shown or broadcast; for example, 150 seconds gives mins 2.
                    long mins = time / 60;
                    if (mins != 0){
                        // check if show the message in this bssid or not
                        boolean show = false;
                        
                        String curBssid = WifiHelper.getCurrentBssid(context);
                        
                        // Each BSSID key stores the wall-clock time its last announced period
                        // ends, and the toast repeats only after that moment. For example, 600
                        // seconds announced at time T suppresses further toasts for that BSSID
                        // until T + 600000 ms.
                        SharedPreferences sp = context.getSharedPreferences(
                                    "box_time_alert", 0);
                        
                        if (!TextUtils.isEmpty(curBssid)){
                            
                            long value = sp.getLong(curBssid, 0);
                            if (0 == value) {
                                show = true;
                            } else {
                                if (value <= System.currentTimeMillis()) {
                                    show = true;
                                }
                            }
                            
                        } else {
                            // Without a BSSID there is nothing to throttle by, so the message is
                            // shown.
                            show = true;
                        }

                        if (show) {
                            String msg = String.format(
                                    context.getString(
                                            ResourceIds.StringIds.getBoxConnMsgId()), 
                                    WifiHelper.getCurrentSsid(context),
                                    mins);
                            
                            showToast(msg);
                            
                            // save 
                            sp.edit()
                                .putLong(curBssid, System.currentTimeMillis() + time * 1000)
                                .commit();
                        }
                        
                        // Status 2 is broadcast, which may request a sync, whenever mins is
                        // nonzero, even if the toast was throttled.
                        broadcastStatus(2);
                    }
                }
            }
            
        });
    }
    
    /**
     * On wifi network connection changed
     * @param context
     * @param intent
     */
    private void onNetworkChanged(Context context, Intent intent){
        // The network info comes from the NETWORK_STATE_CHANGED extra. Only a connected state
        // starts box queries; the other cases report status 1.
        NetworkInfo networkInfo = intent
                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
            	
	            // Both requests are reset before this connection's query is sent.
	            boxNetwork.reset();
	            boxScanner.reset();
	            
                // send box info request
                boxNetwork.setListener(new BoxRequest.ResponseListener(){
                    
                    @Override
                    public void onResult(int interfaces, int result,
                            String desc){
                        if (result == 0) {
                            // start box scanner
                            startBoxScan();
                            
                            // start box timer query independent of box info request 
                            if (isBoxConnected()) {
                                // With doSync true, the status result also runs handleBoxStatus.
                                // For status 2 it re-sends boxNetwork under a listener that
                                // schedules the time-out.
                                refreshBoxStatus(true);
                            }
                            
                            networkId = WifiHelper.getCurrentNetworkId(BoxManager.this.context);
                            broadcastStatus(0);
                        } else {
                            // error happend, notify disconnected status
                            broadcastStatus(1);
                        }
                    }
                });
                boxNetwork.sendAsync();
                
            	// for debugging purpose //
                String bssid;
				// Only logs the BSSID and connection info; any exception here is caught and logged
				// after the request has already been sent.
				try {
					bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
	                Logger.debug(TAG, "connected to bssid: " + bssid);
	                
	                // print connection info
	                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	                WifiInfo wi = wm.getConnectionInfo();
	                if (wi != null) {
	                    Logger.debug(TAG, "connected to:" + wi.toString());
	                }
				} catch (Exception e) {
				     Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
				}
            } else {
                // fail to connect, expire the internet access
                boxNetwork.setBoxType(-1);
                // broadcast disconnected status
                broadcastStatus(1);
            }
            
        } else {
            // fail to connect, expire the internet access
            boxNetwork.setBoxType(-1);
            // broadcast disconnected status
            broadcastStatus(1);
            
            setBoxBusy(false);
        }
    }
    
    /**
     * Every toast from this manager goes through here or through the alertEnabled checks in
     * showBoxChooser.
     */
    private void showToast(final String msg) {
        if (alertEnabled) {
            ToastHelper.showMessage(context, msg);
        }
    }
    
    /**
     * Returns early when alerts are off or the alert_box_message preference, which defaults to
     * true, is false. In the foreground the user gets a confirm/cancel dialog; in the background a
     * notification opening the launch intent is posted.
     */
    private void notifyBoxChange(String title, final String msg) {
        if (!alertEnabled || !Preferences.getBoolean(context.getApplicationContext(), 
                "alert_box_message", true)) {
            return;
        }
        
        // app in foreground?
        if (AppUtils.isAppForeground(context.getApplicationContext())) {
            
            // ask the user
            showDialog(context.getString(ResourceIds.StringIds.getAlertTitleId()), 
                msg, new Runnable(){

                    @Override
                    public void run() {
                        // show box chooser
                        List<HotspotRequest.WifiEntry> entries = findMatchingBoxes();
                        // On confirm, if no box from the box list is in range, the box network is
                        // disabled when canDisBox allows it; otherwise the chooser is offered.
                        if (null == entries || entries.isEmpty()) {
                            // broadcast to disable box
                            tryDisBox();
                        } else {
                            showBoxChooser(entries);
                        }
                    }
                }, 
                new Runnable(){

                    @Override
                    public void run() {
                        // do nothing
                    }
                });
        } else {
            // show notifications
            NotificationHelper notifyHelper = NotificationHelper
                    .getInstance(context.getApplicationContext());
            Intent intent = AppUtils.getLaunchIntent();
            
            Notification notification = notifyHelper
                    .buildSimpleNotification(notificationIcon, 
                            ResourceIds.DrawableIds.getLauncherIconId(), 
                            msg, 100, 
                            context.getString(ResourceIds.StringIds.getAlertTitleId()), 
                            msg, 
                            intent, 
                            Notification.FLAG_AUTO_CANCEL 
                            | Notification.FLAG_ONLY_ALERT_ONCE);

            // The first notification gets a new id and later ones overwrite it, so at most one box
            // notification is visible.
            if (-1 == notificationId) {
                notificationId = notifyHelper.showNew(notification);
            } else {
                notifyHelper.show(notificationId, notification);
            }
        }
    }
    
    /**
     * The dialog is built on the application context with a system-alert window type, so it can
     * appear outside any activity. It is shown only when canShowDialog allows it.
     */
    private final void showDialog(String title, 
            String msg, 
            final Runnable confirmed, 
            final Runnable canceled) {
        if (canShowDialog(msg)) {
        	
	        AlertDialog.Builder builder = new AlertDialog.Builder(
	                context.getApplicationContext());
	        
	        builder.setTitle(title);
	        builder.setMessage(msg);
	        // Remembered so canShowDialog can tell a repeat of the same message from a new one.
	        lastAlertMessage = msg;
	        
	        if (confirmed != null) {
	        	builder.setPositiveButton(ResourceIds.StringIds.getConfirmId(),
	                    new DialogInterface.OnClickListener(){
	
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                            // The callbacks are posted rather than run inline, so they run
	                            // after the dialog is dismissed.
	                            UtilsThread.getMainHandler().post(confirmed);
	                        }
	                        
	                    });
	        }
	
	        if (canceled != null) {
	        	builder.setNegativeButton(ResourceIds.StringIds.getCancelId(), 
	                    new DialogInterface.OnClickListener(){
	
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                            UtilsThread.getMainHandler().post(canceled);
	                        }
	                        
	                    });
	        }
	        
	        alertDialog = builder.create();
	        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	        
	        alertDialog.show();
        }
    }
    
    /**
     * Takes a time in seconds, where noTimeout means unlimited. First it cancels the earlier
     * alarm; with request code 0 and FLAG_UPDATE_CURRENT the PendingIntent matches the one set
     * before. A positive time sets an RTC_WAKEUP alarm, and zero sends the time-out at once. For
     * example, 1800 seconds sets the alarm 1800000 ms from now.
     */
    private void scheduleNetworkTimeout(final long time) {
        long timeout = time;
        
        if (BoxActions.noTimeout == time) {
            timeout = Long.MAX_VALUE / 1000;
        }
        
        // Each new schedule clears a pending time-out until the new alarm or immediate broadcast
        // fires.
        timeoutPending = false;
        
        // broadcast network time-out when the time is up
        Intent intentTimeout = new Intent(BoxActions.networkTimeoutAction());
        PendingIntent pintentTimeout = PendingIntent.getBroadcast(context, 0, 
                intentTimeout, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(pintentTimeout);
        if (BoxActions.noTimeout == time) {
            // unlimited time, no time-out alarm
        } else if (0 != timeout) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, 
                    System.currentTimeMillis() + timeout * 1000,
                    pintentTimeout);
        } else {
            // Zero remaining time sends the time-out straight to the receiver instead of through
            // the alarm.
            context.sendBroadcast(intentTimeout);
        }
        
        // Unlimited time reaches showRemainingTime as Long.MAX_VALUE / 1000, the value it checks
        // for.
        showRemainingTime(timeout);
    }

    /**
     * A showing alert with a different message is dismissed and replaced, but the same message
     * already on screen is not shown twice. When no alert is showing, a visible progress dialog
     * blocks new alerts.
     */
    private boolean canShowDialog(String msg) {
        boolean ok = true;
        
        if (alertDialog != null && alertDialog.isShowing()) {
            if (!msg.equals(lastAlertMessage)) {
                alertDialog.dismiss();
                alertDialog = null;
            } else {
                // alert exists
                ok = false;
            }
        } else {
            alertDialog = null;
            
            if (progressDialog != null && progressDialog.isShowing()) {
                // progress dialog exists
                ok = false;
            }
        }
        
        return ok;
    }
    
    /**
     * Every write to boxBusy goes through this lock, which isBoxBusy also takes.
     */
    private void setBoxBusy(boolean busy) {
        synchronized (lock) {
        	boxBusy = busy;
        }
    }

    /**
     * Posted to the main thread. It acts only for status 2, and the message depends on whether any
     * listed box is in range: timeout message 3 if one is, message 1 with the current SSID if none
     * is.
     */
    private void showNoBoxAlert(final boolean alert) {
        UtilsThread.getMainHandler().post(new Runnable(){

            @Override
            public void run() {
                if (alert) {
                    final BoxManager manager = BoxManager.getInstance(context.getApplicationContext());
                    int status = manager.getBoxStatus();
                    
                    if (status == 2) {
                        
                        String msg = null;
                        
                        // check if it is in the box list
                        List<HotspotRequest.WifiEntry> list = findMatchingBoxes();
                        if (list == null || list.isEmpty()) {
                            msg = String.format(context.getString(
                                    ResourceIds.StringIds.getTimeoutMsg1Id()),
                                    WifiHelper.getCurrentSsid(context.getApplicationContext()));
                        } else {
                            msg = context.getString(ResourceIds.StringIds.getTimeoutMsg3Id());
                        }
                        
                        notifyBoxChange(context.getString(
                                ResourceIds.StringIds.getAlertTitleId()), msg);
                    }
                }
            }
        });
    }

    /**
     * Posted to the main thread. Status 1 always prompts, with the message chosen by whether a
     * listed box is in range. Status 2 prompts only when one is. Any other status, including 0,
     * returns without a prompt.
     */
    private void showBoxPrompt(final boolean show) {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    final BoxManager manager = BoxManager.getInstance(context.getApplicationContext());
                    int boxType = manager.getBoxStatus();
                    String msg = null;
                    if (boxType == 1) {
                        // check if it is in the box list
                        final List<HotspotRequest.WifiEntry> list = findMatchingBoxes();
                        if (null == list || list.isEmpty()) {
                            msg = context.getString(
                                ResourceIds.StringIds.getDisBoxMsg1Id(),
                                AppContext.getPhoneNumber(),
                                WifiHelper.getCurrentSsid(context.getApplicationContext()));
                        } else {
                            msg = context.getString(ResourceIds.StringIds.getDisBoxMsg3Id());
                        }
                    } else if (boxType == 2) {
                        // check if ssid in the list
                        final List<WifiEntry> list = findMatchingBoxes();
                        if (null == list || list.isEmpty()) {
                            // do nothing
                            return;
                        } else {
                            msg = context.getString(ResourceIds.StringIds.getDisBoxMsg4Id());
                        }
                    } else {
                        return;
                    }
                    notifyBoxChange(context.getString(
                            ResourceIds.StringIds.getAlertTitleId()), msg);
                }
            }
        });
    }
    
    /**
     * Creates the four request objects, then registers the receiver for six actions globally. The
     * time-out action is also registered with the local broadcast manager, so it arrives whichever
     * way it is sent; release undoes both registrations.
     */
    private void initComponents() {
        boxScanner = new HotspotRequest(context);
        
        // instantiate box network
        boxNetwork = new BoxInfoRequest(context);
        
        boxTimer = new BoxStatusRequest(context);
        
        boxRetryer = new ContentRequest(context);
        
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        
        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BoxActions.networkTimeoutAction());
        intentFilter.addAction(DownloadActions.getDownloadDoneAction());
        intentFilter.addAction(BoxActions.actionTryDisBox);
        intentFilter.addAction(BoxActions.actionCanDisBox);
        context.registerReceiver(stateReceiver, intentFilter);
        
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(BoxActions.networkTimeoutAction());
        localBroadcastManager.registerReceiver(stateReceiver, localIntentFilter);
        
        // Decoded once and reused as the large icon of every box notification.
        notificationIcon = BitmapFactory.decodeResource(context.getResources(), 
                ResourceIds.DrawableIds.getLauncherIconId());
    }
    
    /**
     * The scan listener ignores the result, and findMatchingBoxes reads boxScanner.getWifis()
     * later instead.
     */
    private void startBoxScan() {
        boxScanner.setListener(new ResponseListener(){

            @Override
            public void onResult(int interfaces, int result, String desc) {
                // do nothing
            }
        });

        boxScanner.sendAsync();
    }
    
    /**
     * Any status other than -1, including 0, counts as connected.
     */
    private boolean isBoxConnected() {
        return (-1 != getBoxStatus());
    }
    
    /**
     * The sync broadcast carries the value 3 under a key equal to the action name itself.
     */
    private void requestSync() {
        ChannelConfig config = ChannelConfig.getInstance(context);
        if (TextUtils.isEmpty(config.getChannelCode())) {
            Intent intent = new Intent(SyncAction.getSyncAction());
            intent.putExtra(SyncAction.getSyncAction(), 3);
            context.sendBroadcast(intent);
        }
    }
    
    /**
     * Statuses 1 and 2 broadcast 0, and also start DownloadBoxService when init_done equals the
     * running version name. Statuses -1 and 0 broadcast 1. Any other value does nothing.
     */
    private void handleBoxStatus()
    {
        switch (getBoxStatus()) {
            case 1:
            case 2:
            broadcastStatus(0);
            String done = Preferences.getString(context, "init_done");
            String current = AppUtils.getVersionName(context);
            if (current.equals(done)) {
                Intent intentDownloadBox = new Intent(context, DownloadBoxService.class);
                context.startService(intentDownloadBox);
            }
            break;

            case -1:
            case 0:
            broadcastStatus(1);
            break;
        }
    }
    
    /**
     * Acts only while a box is connected and no other download is active. It grants disable
     * permission and schedules BoxCheckTask five seconds later. When CycleConfig's flag is on, it
     * also appends a log line and starts the retry loop.
     */
    private void onDownloadComplete()
    {        
        if (isBoxReady()) {
            if (!DownloadManager.getInstance(context).hasActiveTasks()) {
        	   broadcastCanDisBox();
        	   BoxCheckTask checkTask = new BoxCheckTask(this, context);
        	   UtilsThread.getQueueHandler().postDelayed(checkTask, 5000);
        	if (CycleConfig.isColarEnabled()) {
        	    FileUtil.writeTextFile(
                        TimeUtils.formatTime(System.currentTimeMillis()) + ":" + "Resource download complete,and notify box.\r\n",
                        StoragePaths.appRootDir, "log.txt", true);
                retryBoxRequest();
        	}
            }
        }
    }
    
    /**
     * Each attempt waits ten seconds, sets BoxActions.phase to 2 and sends the content request. A
     * nonzero result schedules another attempt, so this repeats until a result of 0 arrives.
     */
    private void retryBoxRequest() {
        boxRetryer.setListener(new ResponseListener(){

            @Override
            public void onResult(int interfaces, int result, String desc) {
                if (result != 0) {
                    retryBoxRequest();
                }
            }
            
        });
        
        UtilsThread.getQueueHandler().postDelayed(new Runnable(){

            @Override
            public void run() {
                BoxActions.phase = 2;
                boxRetryer.sendAsync();
            }
            
        }, 10 * 1000);
    }
    
    /**
     * Disables the box network only when canDisBox is true; otherwise it just logs.
     */
    private void tryDisBox() {
        if (canDisBox) {
            WifiHelper.disableBoxNetwork(context.getApplicationContext());
        } else {
            Logger.debug(TAG, "can't dis box now, there are active downloading now");
        }
    }
    
    /**
     * Sets canDisBox to true, then broadcasts actionTryDisBox. This manager's own receiver answers
     * with can=false if downloads are active, and that answer clears the flag again.
     */
    private void broadcastCanDisBox() {
        canDisBox = true;
        Intent intentTmp = new Intent();
        intentTmp.setAction(BoxActions.actionTryDisBox);
        context.sendBroadcast(intentTmp);
	}

    /**
     * Unregisters both receiver registrations. removeCallbacksAndMessages(null) clears every
     * pending runnable and message on the shared queue handler, including the delayed tasks and
     * retries posted here.
     */
    public void release() {
        localBroadcastManager.unregisterReceiver(stateReceiver);
        context.unregisterReceiver(stateReceiver);
        UtilsThread.getQueueHandler().removeCallbacksAndMessages(null);
    }

    /**
     * Posted to the main thread, and it proceeds only when disabling is allowed or the app is in
     * the foreground. The connector starts after the progress dialog shows and stops on cancel or
     * dismiss.
     */
    protected void showBoxChooser(final List<WifiEntry> wifiList) {
        UtilsThread.getMainHandler().post(new Runnable(){
            @Override
            public void run() {
                if (canDisBox || AppUtils.isAppForeground(context.getApplicationContext())) {
                    final WifiAutoConnector connector = new WifiAutoConnector(
                        context.getApplicationContext(), wifiList);
                    
                    progressDialog = new ProgressDialog(context.getApplicationContext());
                    progressDialog.setTitle(context.getString(ResourceIds.StringIds.getAlertTitleId()));
                    progressDialog.setMessage(context.getString(ResourceIds.StringIds.getBoxSwitchMsgId()));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    
                    connector.setListener(new ConnectionListener(){
                        @Override
                        public void onNoMatch() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            
                            if (alertEnabled) {
                                ToastHelper.showMessage(
                                    context.getApplicationContext(),
                                    context.getString(ResourceIds.StringIds.getBoxSwitchFailedMsgId()));
                            }
                        }
                        
                        @Override
                        public void onMatched(WifiEntry wifiEntry) {
                            // After a match, the box network recorded in networkId, if any, is
                            // removed from the Wi-Fi configuration.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            
                            if (alertEnabled) {
                                ToastHelper.showMessage(
                                    context.getApplicationContext(),
                                    context.getString(ResourceIds.StringIds.getBoxSwitchOkMsgId(),
                                        wifiEntry.getSsid()));
                            }
                            
                            // remove old network id
                            int id = getNetworkId();
                            if (-1 != id) {
                                WifiManager wifiManager = (WifiManager)context.getSystemService(
                                    Context.WIFI_SERVICE);
                                
                                if (null != wifiManager) {
                                    wifiManager.removeNetwork(id);
                                }
                            }
                        }
                    });
                    
                    progressDialog.setOnShowListener(new OnShowListener(){

                        @Override
                        public void onShow(DialogInterface dialog) {
                            // start the connection
                            connector.start();
                        }
                    });
                    
                    progressDialog.setOnCancelListener(new OnCancelListener(){

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog.dismiss();
                            
                            connector.stop();
                        }
                    });
                    
                    progressDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            connector.stop();
                        }
                        
                    });
                    
                    // With alerts off the dialog is never shown, so the show listener never starts
                    // the connector.
                    if (alertEnabled) {
                        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        
                        progressDialog.show();
                    }
                } else {
                    Logger.debug(TAG, "can't change box now, there are active downloading now");
                }
            }
        });
    }
    
    public void setAlertEnabled(boolean enabled) {
        alertEnabled = enabled;
    }

    /**
     * Returns boxNetwork's current box type.
     */
    public int getBoxStatus() {
        return boxNetwork.getBoxType();
    }

    /**
     * The status request is tagged 0 in the foreground and 1 in the background. On success, status
     * 2 with a nonzero time schedules the time-out; with doSync it also re-sends the box info
     * request and reschedules from that time unless it is noTimeout. Statuses 1 and 2 then check
     * internet access on the queue handler, and other statuses skip the check.
     */
    public void refreshBoxStatus(final boolean doSync) {
        // 0 in foreground, 1 in background
        int state = AppUtils.isAppForeground(context) ? 0 : 1;
        boxTimer.setBgState(state);
        boxTimer.setListener(new ResponseListener(){
            @Override
            public void onResult(int interfaces, int result, String desc) {
                if (result == 0) {
                    boolean checkAccess = true;
                    switch (getBoxStatus()) {
                        case 2:
                            // start network time-out timer
                            if (0 != boxTimer.getTime()){
                                long time = boxTimer.getTime();
                                // schedule network timeout
                                scheduleNetworkTimeout(time);
                            }
                            
                            if (doSync) {
                                // sync box info request
                                boxNetwork.setListener(new ResponseListener(){
                                    @Override
                                    public void onResult(int interfaces, int result, String desc){
                                        if (0 == result) {
                                            // network starting successed, start timer
                                            long time = boxNetwork.getTime();
                                            if (BoxActions.noTimeout != time) {
                                                scheduleNetworkTimeout(time);
                                            }
                                        }
                                    }
                                });
                                
                                boxNetwork.sendAsync();
                            }
                            
                            break;
                        
                        case 1:
                            // do nothing
                            break;
                        default:
                            checkAccess = false;
                            break;
                    }
                    
                    if (checkAccess) {
                        UtilsThread.getQueueHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                setBoxBusy(WifiHelper.checkInternetAccess(context));
                            }
                        });
                    }
                }
                
                // Runs whenever doSync is set, even if the status request failed.
                if (doSync) {
                    handleBoxStatus();
                }
            }
        });
        
        boxTimer.sendAsync();
    }
    
    public String getBoxName() {
        return boxNetwork.getBoxId();
    }
    
    /**
     * Prefers the box info time and falls back to the status request's time when that is 0. For
     * example, 0 and 900 give 900.
     */
    public long getRemainingTime() {
        return 0 != boxNetwork.getTime() ? boxNetwork.getTime() : boxTimer.getTime();
    }
    
    public boolean isTimeoutPending() {
        return timeoutPending;
    }
    
    public boolean isBoxReady() {
        return isBoxConnected();
    }

    public boolean isBoxBusy() {
        synchronized (lock) {
            return boxBusy;
        }
    }
    
    /**
     * Returns the listed hotspots whose SSID, after unquoting, appears in the phone's latest scan
     * results, kept in box-list order with each entry at most once. It returns null, not an empty
     * list, when the box list is null or the scan results are null or empty.
     */
    public List<WifiEntry> findMatchingBoxes() {
        List<WifiEntry> list = new ArrayList<WifiEntry>();
        
        List<WifiEntry> wifis = boxScanner.getWifis();
        if (null != wifis) {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            
            List<ScanResult> results = manager.getScanResults();
            if (null != results && !results.isEmpty()) {
                for (WifiEntry wifi : wifis) {
                    for (ScanResult result : results) {
                        if (WifiHelper.unquoteSsid(result.SSID).equals(wifi.getSsid())) {
                            list.add(wifi);
                            break;
                        }
                    }
                }
            } else {
                list = null;
            }
        } else {
            list = null;
        }
        
        return list;
    }
    
    /**
     * Runs five seconds after a completed download. If no download is active by then, statuses 0
     * and 1 call showBoxPrompt, and status 2 shows the time-out alert if one is pending, otherwise
     * the prompt.
     */
    static class BoxCheckTask implements Runnable {
        private WeakReference<BoxManager> managerRef;
        
        private WeakReference<Context> contextRef;

        public BoxCheckTask(BoxManager manager, Context context) {
            managerRef = new WeakReference<BoxManager>(manager);
            contextRef = new WeakReference<Context>(context);
        }
        
        @Override
        public void run() {
            BoxManager manager = managerRef.get();
            if (null != manager) {
                Context context = contextRef.get();
                if (null != context) {
                    // no active downloads
                    if (!DownloadManager.getInstance(context).hasActiveTasks()) {
                        // alert if necessary
                        switch (manager.getBoxStatus()) {
                            case 1:
                            case 0:
                                manager.showBoxPrompt(true);
                                break;
                            case 2:
                                if (manager.isTimeoutPending()) {
                                    manager.showNoBoxAlert(true);
                                } else {
                                    manager.showBoxPrompt(true);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs five seconds after the time-out broadcast and shows the time-out alert only if no
     * download is active by then.
     */
    static class BoxTimeoutTask implements Runnable {
        private WeakReference<BoxManager> managerRef;
        
        private WeakReference<Context> contextRef;

        public BoxTimeoutTask(BoxManager manager, Context context) {
            managerRef = new WeakReference<BoxManager>(manager);
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void run() {
            BoxManager manager = managerRef.get();
            if (null != manager) {
                Context context = contextRef.get();
                if (null != context) {
                    Logger.debug(BoxManager.TAG, "received box network time out action");
                    
                    if (!DownloadManager.getInstance(context).hasActiveTasks()) {
                        manager.showNoBoxAlert(true);
                    }
                }
            }
        }        
    }

    /**
     * Returns -1 until a successful box info response has recorded the network id.
     */
    public int getNetworkId() {
        return this.networkId;
    }
}
