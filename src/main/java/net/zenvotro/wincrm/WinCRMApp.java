/*
 * Sets up the application process at start: onCreate fills the static context and global
 * preferences, then initApp runs configuration, cache folders, the version check, image loading,
 * logging and library setup in a fixed order before starting background services. checkVersion
 * records whether the installed version name differs from the stored one, and that flag drives the
 * one-off cache clearing that follows it. A receiver registered at the end of initApp handles
 * three in-app actions that open the debug and download screens or force a logout, and onTerminate
 * stops the services started here.
 */
package net.zenvotro.wincrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.bayercomsumer.WinBayerComsumerHelper;
import net.zenvotro.component.libadapter.hxhelper.ZenvotroHXReflectHelper;
import net.zenvotro.component.libadapter.winbeacon.WinBeaconHelper;
import net.zenvotro.component.libadapter.winchat.WinChatHelper;
import net.zenvotro.component.libadapter.winchat.WinPushHelper;
import net.zenvotro.component.libadapter.windebug.WinDebugHelper;
import net.zenvotro.component.libadapter.winretail.WinRetailHelper;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccount;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;
import net.zenvotro.winbase.log.FileLogger;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.db.NaviManager;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.frame.alarm.AlarmHelper;
import net.zenvotro.wincrm.frame.downloadui.DownloadActivityV2;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.FilmService;

public class WinCRMApp extends MultiDexApplication {

    /**
     * Set only by checkVersion; clearCachesOnUpgrade and clearImageDiskCacheIfNeeded read it
     * afterwards, so both must run after checkVersion in initApp.
     */
    private boolean versionChanged;
    private static WinCRMApp instance;

    /**
     * Stores this object in the static instance as soon as the framework constructs it, before
     * onCreate runs.
     */
    public WinCRMApp() {
        setInstance(this);
    }

    private static Context appContext;
    public static SharedPreferences preferences;
    /**
     * Must run before initApp, because initApp, initConfig and the receiver all read appContext
     * through the static field or getAppContext.
     */
    private static void initGlobals(WinCRMApp app) {
        // WinCRMApp 的 context
        appContext = app.getApplicationContext();
        // 全局SharedPreferences
        preferences = app.getSharedPreferences("globalsp", Context.MODE_PRIVATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Order matters here: initConfig sets up AppContext before anything reads it, checkVersion
     * sets versionChanged before the upgrade cleanups, and initImageLoader must come before
     * clearImageDiskCacheIfNeeded, which does nothing unless the loader is initialised.
     */
    private void initApp() {
        initConfig();

        // A failure to create the cache folders is logged and shown as a toast but does not stop
        // startup.
        try {
            CacheDirs.createCacheDirs();
        } catch (Exception e) {
            Logger.timeTraceArgs("WinCRMApp", e.getMessage());
            ToastHelper.showMessage(appContext, "create dir failed, please reboot your phone.");
        }

        checkVersion();
        clearCachesOnUpgrade();
        PreferenceStore.setSrcName(appContext.getString(R.string.src_name));

        WinAccountManager.getInstance(this.getApplicationContext());

        initImageLoader();
        clearImageDiskCacheIfNeeded();
        initStorage();
        
        WinLibInitHelper.initLibSDK(appContext);
        
        ChannelConfig.init(this.getApplicationContext());
        RequestManager.init(this.getApplicationContext());
        UserManager.getInstance(this.getApplicationContext());

        AlarmHelper.init(appContext);

        // Putting the literal first keeps this null-safe: a null or any value other than "1"
        // leaves chat and push uninitialised.
        if ("1".equals(AppConfig.getEnablePush())) {
            WinChatHelper.init(getAppContext());
        }

        startDownloadService(getApplicationContext());

        if(ChannelChecks.usesFilmService()) {
            PreferenceStore.getCityCode();
            startFilmService(getApplicationContext());
        }
        // 隐藏持续盒子的Toast提示
        if ("1".equals(AppConfig.getHideBoxToast())) {
            BoxManager.getInstance(this).setAlertEnabled(false);
        }
        
        // 初始化环信
        ZenvotroHXReflectHelper.init(this);
        
        // 注册WinCRMApp内部广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.zenvotro.action.START_DEBUG_ACTIVITY");
        intentFilter.addAction("net.zenvotro.action.START_DOWNLOAD_ACTIVITY");
        intentFilter.addAction("net.zenvotro.action.ACTION_FORCE_LOGOUT");
        
        // On API 33 and later a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which is all the three
        // in-app actions need.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(actionReceiver, intentFilter);
        }
    }

    /**
     * Each action is tested with its own if, and since the three strings differ at most one branch
     * runs per broadcast. Activities are started from the application context, which has no
     * activity task of its own, so FLAG_ACTIVITY_NEW_TASK is required.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("net.zenvotro.action.START_DEBUG_ACTIVITY", action)) {
                // The debug catalogue class may be absent, in which case this broadcast is
                // ignored.
                Class<?> cls = WinDebugHelper.getDebugCatalogActivity();
                if (cls != null) {
                    Intent activityIntent = new Intent(appContext, cls);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(activityIntent);
                }
            }
            if (TextUtils.equals("net.zenvotro.action.START_DOWNLOAD_ACTIVITY", action)) {
                Intent activityIntent = new Intent(appContext, DownloadActivityV2.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(activityIntent);
            }
            // A forced logout only clears channel-specific state: the push contact id when the
            // channel uses it, the brand dealer data for retail salers, and the chat login for
            // retail dealers and salers when one is active.
            if (TextUtils.equals("net.zenvotro.action.ACTION_FORCE_LOGOUT", action)) {
            	// 强制退出登录
            	if (ChannelChecks.usesPushContact()) {
            		WinPushHelper.clearContactId(appContext);
            	}
                if (ChannelChecks.isRetailSaler()) {
                    WinRetailHelper.BrandDealerManager_clear();
                }
                if (ChannelChecks.isRetailDealer() || ChannelChecks.isRetailSaler()) {
                    if (ZenvotroHXReflectHelper.isLogined()) {
                        ZenvotroHXReflectHelper.logout(true);
                    }
                }
            }
        }
    };
    
    /**
     * Public and static so other code can start the download service with any context; onTerminate
     * stops the same service by class.
     */
    public static void startDownloadService(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }
    
    private static void setInstance(WinCRMApp instance) {
        WinCRMApp.instance = instance;
    }
    
    private void startFilmService(Context context) {
        Intent intent = new Intent(context, FilmService.class);
        context.startService(intent);
    }

    private void stopFilmService(Context context) {
        Intent intent = new Intent(context, FilmService.class);
        context.stopService(intent);
    }
    /**
     * Runs only when checkVersion found a different or missing stored version, so an ordinary
     * restart keeps all of these caches.
     */
    private void clearCachesOnUpgrade() {
        if (this.versionChanged) {
            // 清除身份切换接口的缓存
            final String[] params = { String.valueOf(301) };
            ActionDao.getInstance(this).deleteInfo("type=?", params);

            // 清除provider中Navi表的request和task缓存
            NaviManager.getInstance(this).delete(null, null);

            // 清除首页的apk文件是否需要下载的配置，设置为false
            PreferenceStore.putBoolean(this, "needDownloadAPK", false);

            // 清除app缓存
            CacheDirs.deleteFolderByPath(StoragePaths.appsDir);
            // 清除广告缓存
            CacheDirs.deleteFolderByPath(StoragePaths.adDir);
        }
    }

    /**
     * Release builds upload the existing logs folder through WinStatUtils while debug builds turn
     * CycleConfig on instead; smart-update builds turn it on too, so it ends up enabled when
     * either debug or smart update is set. FileLogger is initialised on the same folder last.
     */
    private void initStorage() {
        final File logsDir = new File(StoragePaths.logsDir);
        if (!AppConfig.isDebug()) {
            WinStatUtils.uploadFile(this.getApplicationContext(), logsDir);
        } else {
            CycleConfig.setCycleEnabled(true);
        }

        if (AppConfig.isSmartUpdate()) {
            CycleConfig.setCycleEnabled(true);
        }

        FileLogger.getInstance().init(logsDir);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ErrorCodeManager.getInstance().init(this);
        initGlobals(this);
        // 强制初始化AsyncTask
        try {
            // Loading the class here runs its static initialisation on the thread that calls
            // onCreate; a failure is only logged and startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (Exception e) {
            Logger.timeTraceArgs("WinCRMApp", e.getMessage());
        }

        initApp();

        // 网络连接后自动更新积分
        MsgCenter.addListener(MsgType.MSG_NETWORK_CONNECTED, new MsgListener() {
			@Override
			public void onMessage(Object sender, MsgType msgId, Object... params) {
				// Runs on every MSG_NETWORK_CONNECTED because the listener is never removed; a
				// failing points sync is only logged, so the glucose upload below still runs.
				if(ChannelChecks.isPointsChannel() || ChannelChecks.isMemberPointsChannel()) {
					try {
						UserPointSync.syncPoints(null, appContext);
					} catch (Exception e) {
						Logger.timeTraceArgs("WinCRMApp", e.getMessage());
					}
				}
				// 自动上传尿糖记录
				if (ChannelChecks.isGlucoseChannel()) {
				    WinBayerComsumerHelper.uploadAllGlucose(null, appContext);
				}
			}
		});

        // 百度定位
        BaiduMapHelper.initBdLocationService();
    }

  /**
   * Stops what startup began: the film service when the channel uses it, the beacon services and
   * the download service.
   */
  @Override
  public void onTerminate() {
      super.onTerminate();
      if (ChannelChecks.usesFilmService()) {
          stopFilmService(this.getApplicationContext());
      }
      
      // 停beacon
      WinBeaconHelper.stopServices(this.getApplicationContext());
      
      // 停download
      Intent intent = new Intent(this.getApplicationContext(), DownloadService.class);
      this.getApplicationContext().stopService(intent);
  }

    /**
     * Loads the configuration properties, then publishes app name, platform, source and group
     * codes into AppContext. The source comes from the "src" preference and falls back to the
     * src_name resource only when that preference is null, so an empty stored string is kept as it
     * is.
     */
    private void initConfig() {
        ConfigProperties.getInstance().load(null);

        AppContext.init(this.getAppContext());

        String platformName = WinCRMApp.getAppContext().getString(R.string.platform_name);		

        String src = Preferences.getString(this, "src");
        if (null == src) {
            src = getString(R.string.src_name);
        }String groupRsrcCode = this.getString(R.string.group_name);
        AppContext.setAppInfo(this.getString(R.string.app_name), platformName, src, groupRsrcCode);
        AppContext
                .setSmsInfo(this.getString(R.string.sms_content), this.getString(R.string.app_name), (String[]) null);

        WinAccount.setAccountType(this.getString(R.string.account_type));
        CycleConfig.applyColarLimit();
        CycleConfig.applyColarBufferSize();

    }

    /**
     * A missing stored version makes equalsIgnoreCase(null) false, so a first launch also counts
     * as changed. Example: stored "2.1.0", installed "2.2.0": versionChanged becomes true and
     * "2.2.0" is stored, so the next start of the same install sees no change. If the package
     * lookup fails the version is taken as "1.0.0".
     */
    private void checkVersion() {
        String currVersion;
        String tag = "WinCRMApp_version";

        String storeVersion = PreferenceStore.getString(getAppContext(), tag);
        PackageManager packageManager = getPackageManager();

        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(getPackageName(), 0);
            currVersion = pkgInfo.versionName;// 获取版本号
        } catch (PackageManager.NameNotFoundException e) {
            Logger.timeTraceError(e);
            currVersion = "1.0.0";
        }

        if (!currVersion.equalsIgnoreCase(storeVersion)) {
            this.versionChanged = true;
            PreferenceStore.putString(getAppContext(), tag, currVersion);
        }
    }

    private void clearImageDiskCacheIfNeeded() {
        // isInited keeps clearDiskCache from being called on a loader that initImageLoader did not
        // set up.
        if (this.versionChanged && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearDiskCache();
        }
    }

    /**
     * Both caches limit decoded images to the screen size in pixels;
     * denyCacheImageMultipleSizesInMemory keeps one size per image in memory, disk files are named
     * by the hash code of the image URI, and two threads load images. Channels that need full
     * colour get ARGB_8888 at four bytes per pixel, the others RGB_565 at two, which halves memory
     * per image.
     */
    private void initImageLoader() {
        int scaleWidth = getResources().getDisplayMetrics().widthPixels;
        int scaleHeight = getResources().getDisplayMetrics().heightPixels;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(ChannelChecks.usesArgb8888Images() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565)
        .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
        .resetViewBeforeLoading(true)
        .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .memoryCacheExtraOptions(scaleWidth, scaleHeight)
        .denyCacheImageMultipleSizesInMemory().diskCacheExtraOptions(scaleWidth, scaleHeight, null)
        .defaultDisplayImageOptions(options)
        .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
        .threadPoolSize(2);

        ImageLoader.getInstance().init(builder.build());
    }

}
