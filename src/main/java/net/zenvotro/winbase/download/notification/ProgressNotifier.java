/*
 * Shows progress for the app's own download and notifications for downloaded files, from one
 * shared instance. Every public method posts its work to the main thread handler, so notification
 * objects are built and changed only there. buildProgressNotification creates a custom-layout
 * notification and stores its id under update_progress_id. updateProgress refreshes that same
 * notification and cancels it on completion. showUpdateNotification decides whether a finished
 * file gets an install notification, using the stored upgrade and alert file names to avoid
 * repeats.
 */
package net.zenvotro.winbase.download.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.ResourceIds.DrawableIds;
import net.zenvotro.winbase.ResourceIds.LayoutIds;
import net.zenvotro.winbase.ResourceIds.StringIds;
import net.zenvotro.winbase.ResourceIds.ViewIds;
import net.zenvotro.winbase.download.DownloadPrefs;
import net.zenvotro.winbase.notify.NotificationHelper;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.UtilsThread;

public class ProgressNotifier {
    private static ProgressNotifier instance;
    private final Context context = AppContext.getContext();
    /**
     * Large icon for install notifications, taken from the first getInstance call.
     */
    private Bitmap icon;
    private Notification notification;
    private RemoteViews remoteViews;

    private ProgressNotifier(Context context, Bitmap icon) {
        if (!(this.icon == null || this.icon.isRecycled())) {
            this.icon.recycle();
            this.icon = null;
        }
        this.icon = icon;
    }

    /**
     * Not synchronized; once the instance exists, the context and icon of later calls are ignored.
     */
    public static final ProgressNotifier getInstance(Context context, Bitmap icon) {
        if (instance == null) {
            instance = new ProgressNotifier(context, icon);
        }
        return instance;
    }

    /**
     * Cancels the previous progress notification recorded under update_progress_id (-1 means none)
     * before showing a new one, so only one is visible. The bar starts indeterminate at 0 of 100
     * with "0%" as its text.
     */
    private void buildProgressNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setSmallIcon(this.context.getApplicationInfo().icon);
        builder.setTicker(this.context.getString(StringIds.getDownloadAppNowId()));
        builder.setWhen(200 + System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        this.remoteViews = new RemoteViews(this.context.getPackageName(), LayoutIds.getDownloadProgressLayoutId());
        this.remoteViews.setImageViewResource(ViewIds.getIconId(), this.context.getApplicationInfo().icon);
        this.remoteViews.setTextViewText(ViewIds.getProgressTextId(), "0%");
        this.remoteViews.setProgressBar(ViewIds.getProgressId(), 100, 0, true);
        if (this.remoteViews != null) {
            builder.setContent(this.remoteViews);
        }
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
        int downloadNow = Preferences.getInt(this.context, "update_progress_id");
        if (-1 != downloadNow) {
            NotificationHelper.getInstance(this.context).cancel(downloadNow);
        }
        this.notification = builder.build();
        // Assigning flags replaces any flags the builder set, leaving auto-cancel alone.
        this.notification.flags = Notification.FLAG_AUTO_CANCEL;
        Preferences.putInt(this.context, "update_progress_id", NotificationHelper.getInstance(this.context).showNew(this.notification));
    }

    public void showProgressNotification() {
        UtilsThread.getMainHandler().post(new Runnable() {
            public void run() {
                ProgressNotifier.this.buildProgressNotification();
            }
        });
    }

    /**
     * Builds the notification on first use. The percent uses integer division, so 512 of 2048
     * gives 25%. The bar takes total as its maximum and downloaded as its progress.
     */
    public void updateProgress(final long total, final long downloaded) {
        UtilsThread.getMainHandler().post(new Runnable() {
            public void run() {
                if (ProgressNotifier.this.notification == null || ProgressNotifier.this.remoteViews == null) {
                    ProgressNotifier.this.buildProgressNotification();
                }
                int downloadNow = Preferences.getInt(ProgressNotifier.this.context, "update_progress_id");
                // Lights only, so updates do not repeat the sound and vibration of the first
                // showing.
                ProgressNotifier.this.notification.defaults = Notification.DEFAULT_LIGHTS;
                ProgressNotifier.this.remoteViews.setTextViewText(ViewIds.getProgressTextId(), (100 * downloaded) / total + "%");
                ProgressNotifier.this.remoteViews.setProgressBar(ViewIds.getProgressId(), (int) total, (int) downloaded, false);
                NotificationHelper.getInstance(ProgressNotifier.this.context).show(downloadNow, ProgressNotifier.this.notification);
                // On completion the progress notification is removed right after its last update.
                if (total == downloaded) {
                    NotificationHelper.getInstance(ProgressNotifier.this.context).cancel(downloadNow);
                }
            }
        });
    }

    /**
     * For this app's own package, it records the file as the upgrade and notifies only when the
     * file differs from the recorded one, replacing the earlier update notification and storing
     * the new id. Other packages get a notification only when AppDownloadedAlert is not "0".
     */
    public void showUpdateNotification(final String fileName, final String pkgName) {
        UtilsThread.getMainHandler().post(new Runnable() {
            public void run() {
                boolean autoNotify = false;
                boolean newDownloaded = true;
                boolean isSelf;
                // isSelf is true unless AppDownloadedAlert is "0".
                if ("0".equals(AppConfig.getAppDownloadedAlert())) {
                    isSelf = false;
                } else {
                    isSelf = true;
                }
                if (ProgressNotifier.this.context.getPackageName().equals(pkgName)) {
                    String upgradeFile = DownloadPrefs.getUpgrade(ProgressNotifier.this.context);
                    if (upgradeFile == null || !fileName.equals(upgradeFile)) {
                        DownloadPrefs.setUpgrade(ProgressNotifier.this.context, fileName);
                    } else {
                        newDownloaded = false;
                    }
                    autoNotify = true;
                } else if (isSelf) {
                    newDownloaded = true;
                } else {
                    newDownloaded = false;
                }
                if (newDownloaded) {
                    NotificationHelper nm = NotificationHelper.getInstance(ProgressNotifier.this.context);
                    Intent intent = ApkInfoUtils.getInstallIntent(ProgressNotifier.this.context, fileName);
                    // with alerts off, a file that was already announced is not announced again
                    if (!isSelf && fileName.equals(DownloadPrefs.getAlert(ProgressNotifier.this.context))) {
                        newDownloaded = false;
                    }
                    if (newDownloaded) {
                        if (autoNotify) {
                            int updateNtf = Preferences.getInt(ProgressNotifier.this.context, "update_ntf_id");
                            if (-1 != updateNtf) {
                                nm.cancel(updateNtf);
                            }
                        }
                        Notification notify = nm.buildSimpleNotification(ProgressNotifier.this.icon, DrawableIds.getLauncherIconId(), ProgressNotifier.this.context.getString(StringIds.getDownloadAppTickerId()), 100, AppContext.getAppName(), ProgressNotifier.this.context.getString(StringIds.getDownloadAppTickerId()), intent, Notification.FLAG_AUTO_CANCEL);
                        int updateNtfId = nm.showNew(notify);
                        if (autoNotify) {
                            Preferences.putInt(ProgressNotifier.this.context, "update_ntf_id", updateNtfId);
                        }
                        // With alerts off, the file is remembered so the check above suppresses a
                        // second notification for it.
                        if (!isSelf) {
                            DownloadPrefs.setAlert(ProgressNotifier.this.context, fileName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops the reference only and does not recycle the bitmap; later install notifications get a
     * null icon.
     */
    public void clearIcon() {
        this.icon = null;
    }
}
