/*
 * Checks an update list for the running app's package and, when it offers a newer version, either
 * announces an already downloaded, valid package or starts or resumes its download. run() reads
 * the installed version and picks the matching entry. It tries a patch file first when smart
 * update is on and an md5 is given, then falls back to the full package. Valid local files go to
 * notifyDownloaded and missing ones go to enqueueDownload with the task found by url. A static
 * lock keeps runs from overlapping, and preference keys such as needDownloadAPK and update_ntf_id
 * carry state between runs.
 */
package net.zenvotro.winbase.download.notification;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;

import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.ResourceIds.DrawableIds;
import net.zenvotro.winbase.ResourceIds.StringIds;
import net.zenvotro.winbase.device.AppInfo;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadPrefs;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.navi.model.UpdateInfo;
import net.zenvotro.winbase.navi.model.UpdateInfo.UpdateEntry;
import net.zenvotro.winbase.notify.NotificationHelper;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.PreferenceStore;

public class DownloadUpdateThread extends Thread {
    private static final String TAG = DownloadUpdateThread.class.getSimpleName();
    /**
     * Static, so the run() of every instance shares it and two update checks never interleave.
     */
    private static final Object lock = new Object();
    /**
     * Static and reassigned by each constructor, so all instances use the same manager.
     */
    private static DownloadManager mgr;
    private boolean alert;
    private Bitmap icon;
    private UpdateInfo ui;

    public DownloadUpdateThread(UpdateInfo ui, boolean alert) {
        this.ui = ui;
        this.alert = alert;
        mgr = DownloadManager.getInstance(AppContext.getContext().getApplicationContext());
        // Decoded on every construction and used as the large icon of the downloaded notification.
        this.icon = BitmapFactory.decodeResource(AppContext.getContext().getResources(), DrawableIds.getLauncherIconId());
    }

    /**
     * Returns without notifying when APP_DOWNLOADED_ALERT is "0" and this path is already recorded
     * as the alerted file; the XOR with true and the outer negation cancel out. Otherwise it
     * replaces any earlier update notification (a stored id of -1 means none) and clears
     * needDownloadAPK. It then records the new id, the file path and both force values for later
     * reads.
     */
    private synchronized void notifyDownloaded(File path, String force, String forceVer) {
        NotificationHelper nhClient;
        if (!("0".equals(ConfigProperties.getInstance().getProperty("APP_DOWNLOADED_ALERT")) ^ true) && path.getAbsolutePath().equals(DownloadPrefs.getAlert(AppContext.getContext()))) {
            return;
        }
        nhClient = NotificationHelper.getInstance(AppContext.getContext());
        Intent intent = ApkInfoUtils.getInstallIntent(AppContext.getContext(), path.getAbsolutePath());
        Notification ntf = nhClient.buildSimpleNotification(this.icon, DrawableIds.getLauncherIconId(), AppContext.getContext().getString(StringIds.getDownloadAppTickerId()), 100, AppContext.getAppName(), AppContext.getContext().getString(StringIds.getDownloadAppTickerId()), intent, Notification.FLAG_AUTO_CANCEL);
        int ntfId = Preferences.getInt(AppContext.getContext(), "update_ntf_id");
        if (-1 != ntfId) {
            nhClient.cancel(ntfId);
        }
        int id = nhClient.showNew(ntf);
        PreferenceStore.putBoolean(AppContext.getContext(), "needDownloadAPK", false);
        Preferences.putInt(AppContext.getContext(), "update_ntf_id", id);
        DownloadPrefs.setUpgrade(AppContext.getContext(), path.getAbsolutePath());
        DownloadPrefs.setForce(AppContext.getContext(), force);
        DownloadPrefs.setForceVersion(AppContext.getContext(), forceVer);
        Logger.timeTraceInMain(new String[0]);
    }

    /**
     * With no existing task it builds a new item. The type is 0 when this thread alerts or the
     * entry's download type is "1", otherwise 1; the network type is always 1 and appTitle becomes
     * the description. With an existing task, it asks the manager to change the task's state
     * unless that state is 2, 3 or 5.
     */
    private void enqueueDownload(UpdateEntry entry, DownloadTask task, String appTitle, int fileType, String url, String md5) {
        Logger.timeTraceInMain(new String[0]);
        String updateType = entry.downloadType;
        if (task == null) {
            DownloadItem item;
            Logger.timeTraceInMain(new String[0]);
            item = new DownloadItem();
            item.url = url;
            item.fileType = fileType;
            item.md5 = md5;
            if (this.alert || "1".equals(updateType)) {
                item.type = 0;
            } else {
                item.type = 1;
            }
            item.networkType = 1;
            item.desc = appTitle;
            DownloadTask currentTask = new DownloadTask(item, null, item.type, item.fileType);
            mgr.createTask(currentTask);
            return;
        }
        Logger.timeTraceInMain(new String[0]);
        // Once set, alert stays true for this thread, so later calls still pass true.
        this.alert |= "1".equals(updateType);
        Logger.timeTraceInMain(new String[]{task.getState() + ""});
        if (task.getState() != 2 && task.getState() != 3 && task.getState() != 5) {
            mgr.changeTaskState(task, this.alert);
        }
    }

    public static boolean isNewerVersion(String oldVersion, String newVersion) {
        // part by part: parseVersion packs the parts into one number, where a part of 10 or more
        // runs into the part before it ("1.10.0" packs like "2.0.0"); a missing part counts as 0
        String[] olds = TextUtils.isEmpty(oldVersion) ? new String[0] : oldVersion.split("\\.");
        String[] news = TextUtils.isEmpty(newVersion) ? new String[0] : newVersion.split("\\.");
        // Equal parts move on and the first differing part decides. If every part matches,
        // including missing parts counted as 0, the result is false, so equal versions are never
        // newer. Empty or null strings give no parts.
        for (int i = 0; i < olds.length || i < news.length; i++) {
            int oldPart = i < olds.length ? AppUtils.parseVersion(olds[i]) : 0;
            int newPart = i < news.length ? AppUtils.parseVersion(news[i]) : 0;
            if (oldPart != newPart) {
                return oldPart < newPart;
            }
        }
        return false;
    }

    public void run() {
        Logger.timeTraceInMain(new String[0]);
        synchronized (lock) {
            String pkgName = AppContext.getContext().getPackageName();
            PackageManager pm = AppContext.getContext().getPackageManager();
            // Fallback used only when the package lookup throws.
            String version = "1.0.0";
            try {
                version = pm.getPackageInfo(pkgName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            }
            Logger.timeTraceInMain(new String[]{version});
            UpdateEntry current = null;
            Iterator<UpdateEntry> iterator = this.ui.items.iterator();
            while (iterator.hasNext()) {
                UpdateEntry ue = iterator.next();
                // Only the first entry whose package name matches is used.
                if (ue.packageName.equals(pkgName)) {
                    Logger.timeTraceInMain(new String[]{ue.version.trim()});
                    current = ue;
                    break;
                }
            }
            if (current == null) {
                Logger.timeTraceInMain(new String[0]);
                return;
            } else if (isNewerVersion(version, current.version.trim())) {
                Logger.timeTraceInMain(new String[0]);
                String force = current.force;
                String forceVer = current.forceVersion;
                String appFN = FileUtil.getFileName(current.url);
                String patchFN = FileUtil.getFileName(current.patchUrl);
                String md5 = current.md5;
                Logger.timeTraceInMain(new String[]{current.md5 + ":" + md5});
                // With neither a full nor a patch file name there is nothing to download or check.
                if (TextUtils.isEmpty(appFN) && TextUtils.isEmpty(patchFN)) {
                    Logger.timeTraceInMain(new String[0]);
                    return;
                }
                Logger.timeTraceInMain(new String[0]);
                boolean smartUpdate = AppConfig.isSmartUpdate();
                // needDownloadAPK is set after a patch fails validation; it forces the full
                // package, but only while AppConfig.isNeverEnabled() is true.
                boolean appOnly = PreferenceStore.getBooleanOr(AppContext.getContext(), "needDownloadAPK", false);
                if (!AppConfig.isNeverEnabled()) {
                    Logger.timeTraceInMain(new String[0]);
                    appOnly = false;
                }
                Logger.timeTraceInMain(new String[0]);
                if (smartUpdate) {
                    Logger.timeTraceInMain(new String[0]);
                }
                if (TextUtils.isEmpty(patchFN)) {
                    Logger.timeTraceInMain(new String[0]);
                }
                if (TextUtils.isEmpty(md5)) {
                    Logger.timeTraceInMain(new String[]{"md5 is empty"});
                }
                DownloadTask task;
                File apkPath;
                // The patch route needs smart update, no forced full package, a patch file name
                // and an md5.
                if (smartUpdate && !appOnly && !TextUtils.isEmpty(patchFN) && !TextUtils.isEmpty(md5)) {
                    Logger.timeTraceInMain(new String[0]);
                    task = mgr.findTask(current.patchUrl);
                    // The local patch file is the base name of the patch file name plus .apk, in
                    // the apps directory.
                    String md5PatchFile = ApkInfoUtils.getBaseName(patchFN) + ".apk";
                    Logger.timeTraceInMain(new String[]{md5PatchFile});
                    File patchPath = new File(StoragePaths.appsDir, md5PatchFile);
                    if (!patchPath.exists()) {
                        // A task in state 8, or in state 9 without its .tmp file, is destroyed and
                        // treated as absent, so enqueueDownload creates a new one. A task in any
                        // other state is kept and passed on.
                        if (task != null) {
                            Logger.timeTraceInMain(new String[]{task.getState() + ""});
                            switch (task.getState()) {
                                case 8:
                                    mgr.destroyTaskByUrl(current.patchUrl);
                                    Logger.timeTraceInMain(new String[0]);
                                    task = null;
                                    break;
                                case 9:
                                    if (!new File(StoragePaths.appsDir, md5PatchFile + ".tmp").exists()) {
                                        mgr.destroyTaskByUrl(current.patchUrl);
                                        Logger.timeTraceInMain(new String[0]);
                                        task = null;
                                        break;
                                    }
                                    break;
                            }
                        }
                        Logger.timeTraceInMain(new String[0]);
                        // File type 15 marks the patch download; this route returns without trying
                        // the full package.
                        enqueueDownload(current, task, pkgName, 15, current.patchUrl, md5);
                        return;
                    }
                    try {
                        AppInfo ai = ApkInfoUtils.parseApkInfo(AppContext.getContext(), patchPath, "net.zenvotro.wincrm");
                        // The patch counts as valid only when parsing succeeds and the parsed
                        // title equals this package name. Otherwise, or on an exception, the file
                        // and its task are removed.
                        if (ai != null && ai.getTitle().equals(pkgName)) {
                            notifyDownloaded(patchPath, current.force, current.forceVersion);
                            Logger.timeTraceInMain(new String[0]);
                            return;
                        }
                        Logger.timeTraceInMain(new String[0]);
                    } catch (Exception e) {
                        Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                    }
                    patchPath.delete();
                    mgr.destroyTaskByUrl(current.patchUrl);
                    // Makes the next run skip the patch route while isNeverEnabled holds; this run
                    // goes on to the full package.
                    PreferenceStore.putBoolean(AppContext.getContext(), "needDownloadAPK", true);
                }
                Logger.timeTraceInMain(new String[0]);
                task = mgr.findTask(current.url);
                if (!TextUtils.isEmpty(appFN)) {
                    // The full package file sits in the apps directory under the url's file name;
                    // if it exists it is validated the same way as the patch.
                    apkPath = new File(StoragePaths.appsDir, appFN);
                    if (apkPath.exists()) {
                        try {
                            AppInfo ai2 = ApkInfoUtils.parseApkInfo(AppContext.getContext(), apkPath, "net.zenvotro.wincrm");
                            if (ai2 != null && TextUtils.equals(ai2.getTitle(), pkgName)) {
                                Logger.timeTraceInMain(new String[0]);
                                notifyDownloaded(apkPath, force, forceVer);
                                return;
                            }
                        } catch (Exception e) {
                            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                        }
                        apkPath.delete();
                        mgr.destroyTaskByUrl(current.url);
                        Logger.timeTraceInMain(new String[0]);
                    } else {
                        // Same state 8 and 9 rules as the patch route, using appFN plus .tmp.
                        if (task != null) {
                            Logger.timeTraceInMain(new String[]{task.getState() + ""});
                            switch (task.getState()) {
                                case 8:
                                    mgr.destroyTaskByUrl(current.url);
                                    Logger.timeTraceInMain(new String[0]);
                                    task = null;
                                    break;
                                case 9:
                                    if (!new File(StoragePaths.appsDir, appFN + ".tmp").exists()) {
                                        mgr.destroyTaskByUrl(current.url);
                                        Logger.timeTraceInMain(new String[0]);
                                        task = null;
                                        break;
                                    }
                                    break;
                            }
                        }
                        Logger.timeTraceInMain(new String[0]);
                    }
                    // File type 10 with no md5 for the full package; reached both when the file is
                    // missing and after an invalid one was deleted.
                    enqueueDownload(current, task, pkgName, 10, current.url, null);
                }
                Logger.timeTraceInMain(new String[0]);
                return;
            } else {
                Logger.timeTraceInMain(new String[0]);
                return;
            }
        }
    }
}
