/*
 * Runs one sync pass per intent on the IntentService worker thread. On creation it registers the
 * shared SyncHandler with RequestManager under a new id, so that handler receives the navigation
 * replies. Each pass decides from login state, configuration and the intent's code whether to
 * sync. If it syncs, it sends a type -1 request to the NAVI_ADDRESS endpoint, arms the next alarm
 * and stores that time as next_sync.
 */
package net.zenvotro.winbase.sync;

import android.app.IntentService;
import android.content.Intent;

import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.TimeUtils;

public class SyncService extends IntentService
{
    private static final String TAG = SyncService.class.getSimpleName();

    private RequestManager dispatcher;
    private WinAccountManager accountManager;

    private SyncHandler syncHandler;
    private int handlerId;

    private ChannelConfig config;

    public SyncService()
    {
        super(TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        dispatcher = RequestManager.getInstance(getApplicationContext());
        handlerId = RequestManager.generateRequestId();
        syncHandler = SyncHandler.getInstance(getApplicationContext());
        // Each creation of the service registers the singleton handler again under a fresh id, and
        // the -1 request below is sent with that id.
        dispatcher.registerListener(handlerId, syncHandler);

        accountManager = WinAccountManager.getInstance(getApplicationContext());
        config = ChannelConfig.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Syncing needs a logged-in account and either a server URL or stored navigation items;
        // failing either check clears the flag.
        boolean shallSchedual = true;
        if(! accountManager.hasAccount(null))
        {// 当前没有登陆
            shallSchedual = false;
        }
        if((config.getServerUrl() == null) && (CollectionUtils.isCollectionEmpty(config.getNaviItems())))
        {// 当前没有初始化，也没有本地的同步列表
            shallSchedual = false;
        }

        // A missing extra defaults to 2, which falls to the default branch; the receiver sends 0
        // or 1, and only codes 1 and 3 can change the decision.
        int action = intent.getIntExtra(SyncAction.getSyncAction(), 2);
        switch (action)
        {
        case 1:// 对应着网络切换
            String lastScheduleSyncTimeString = Preferences.getString(getApplicationContext(), "next_sync");
            if(lastScheduleSyncTimeString != null){
            	try{
            		long pendingScheduleTime = Long.valueOf(lastScheduleSyncTimeString);
            		// Syncs now only when the stored alarm time passed more than 500 ms ago, for
            		// example 2000 ms late; otherwise the alarm is re-armed for that same time and
            		// this pass does not sync.
            		if(System.currentTimeMillis() - pendingScheduleTime > 500){// 证明跟预定的时间差不多，需要同步
            			FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ": network change and trigger a sync\r\n", StoragePaths.appRootDir, "log.txt", true);
            		}else{// 需要重新排定一下
            			shallSchedual = false;
            			SyncAlarm.scheduleNextSync(getApplicationContext(), pendingScheduleTime);
            			FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ": network change and re-schedual a sync at " + TimeUtils.formatTime(pendingScheduleTime) + "\r\n", StoragePaths.appRootDir, "log.txt", true);
            		}
            	}catch(NumberFormatException e){
            		// A non-numeric next_sync is only logged, and the flag keeps its value from
            		// the checks above.
            		Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            	}
            }
            break;
        case 3:
            // Code 3 overrides the login and configuration checks and always syncs.
            shallSchedual = true;
            break;
        default:
            break;
        }

        if (shallSchedual)
        {
            dispatcher.sendRequest(handlerId, -1, ConfigProperties.getInstance().getProperty("NAVI_ADDRESS"), null, false);
            // The interval is multiplied by 1000, so an interval of 3600 puts the next alarm
            // 3,600,000 ms ahead.
            long nextSchedule = System.currentTimeMillis() + (config.getSyncInterval() * 1000L);
            Logger.debug(TAG, "next sync time is:" + TimeUtils.formatTime(nextSchedule));
            SyncAlarm.scheduleNextSync(getApplicationContext(), nextSchedule);
            // Saved so that a later connectivity-triggered pass can compare the current time with
            // this alarm time.
            Preferences.putString(getApplicationContext(), "next_sync", String.valueOf(nextSchedule));
        }
    }
}
