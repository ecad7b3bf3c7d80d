/*
 * Shows a custom notification for one DownloadTask and rewrites it as the download progresses. The
 * constructor registers with the DownloadManager for this task's progress, and
 * showStartNotification must then run first, because it builds the notification and picks the id
 * that every later update reuses. Progress callbacks whose URL matches the task are packed into a
 * Message for a Handler bound to the constructing thread's Looper. That handler redraws the
 * progress and then checks the task's byte counts. When they match, it swaps in a completed
 * notification whose tap opens the installer for the downloaded file. Every view is looked up by
 * resource name at run time, so the layout must define those names.
 */
package net.zenvotro.component.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Random;

import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.download.DownloadListener;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.notify.NotificationHelper;

public class DownloadNotification implements DownloadListener, DownloadProgressListener {
    protected static final String TAG = DownloadNotification.class.getSimpleName();
    private Context context;
    private DownloadManager downloadManager;
    private DownloadTask task;
    private Bitmap icon;
    private String fileName;
    private String fileSize;
    private Notification notification;
    private NotificationHelper notificationManager;
    /**
     * Once set it stays true, so each later progress message rebuilds the completed notification.
     */
    private boolean downloadComplete = false;
    /**
     * Chosen by showStartNotification in the range 0 to 9999. Showing under the same id replaces
     * the notification in place rather than adding another.
     */
    private int notificationId;

    public DownloadNotification(Context context, DownloadTask task, Bitmap icon, String fileName,
            String fileSize) {
        this.context = context;
        this.icon = icon;
        this.fileName = fileName;
        this.fileSize = fileSize;
        downloadManager = DownloadManager.getInstance(context.getApplicationContext());
        this.task = task;
        downloadManager.addProgressListener(task, this);
        downloadManager.addListener(this);
        notificationManager = NotificationHelper.getInstance(this.context);
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists in this
     * package.
     */
    private int getResourceId(String id, String type) {
        return context.getResources().getIdentifier(id, type, context.getPackageName());
    }

    private void updateProgress(long bytesCompleted, long bytesTotal) {
        // The percentage divides by bytesTotal, so it stays 0 while the total is unknown. 512 of
        // 2048 bytes gives 25.
        int progress = bytesTotal > 0 ? (int) (bytesCompleted * 100 / bytesTotal) : 0;
        // The bar takes the raw byte counts, cast to int, as its maximum and position, rather than
        // the percentage.
        notification.contentView.setProgressBar(
                getResourceId("update_notification_progressbar", "id"), (int) bytesTotal,
                (int) bytesCompleted, false);
        // When either count is 0, the "done/total" text keeps what it showed before, such as the
        // start notification's "0/size".
        if (bytesCompleted > 0 && bytesTotal > 0) {
            notification.contentView.setTextViewText(
                    getResourceId("update_notification_progress_data", "id"),
                    new StringBuilder().append(ApkInfoUtils.formatSize(bytesCompleted)).append("/")
                            .append(ApkInfoUtils.formatSize(bytesTotal)).toString());
        }
        notification.contentView.setTextViewText(
                getResourceId("update_notification_progresstext", "id"),
                new StringBuilder().append(progress).append("%").toString());
        notificationManager.show(notificationId, notification);
    }

    private void checkCompleted() {
        long total = task.getTotalBytes();
        long current = task.getCurrentBytes();
        // A total of 0 means the size is still unknown, so nothing counts as complete yet. The
        // counts come from the task that onProgress last stored, not from the message.
        if (total != 0 && total == current) {
            downloadComplete = true;
        }
        if (downloadComplete) {
            showCompletedNotification();
        }
    }

    private void showCompletedNotification() {
        int layoutId = getResourceId("wgt_app_download_notification", "layout");
        // Throws IllegalArgumentException when the layout is not found, because getResourceId
        // returned 0.
        if (layoutId == 0) {
            throw new IllegalArgumentException("no res id");
        }
        RemoteViews downloadNotification = new RemoteViews(context.getPackageName(), layoutId);

        downloadNotification.setImageViewBitmap(getResourceId("download_icon", "id"), icon);
        // Hides the bar and the percentage and reuses the progress-data text view for the finish
        // message.
        downloadNotification.setViewVisibility(getResourceId("update_notification_progressbar",
                "id"), View.GONE);
        downloadNotification.setViewVisibility(getResourceId("update_notification_progresstext",
                "id"), View.GONE);
        downloadNotification.setTextViewText(getResourceId("update_notification_progress_data",
                "id"), context.getResources().getString(R.string.download_finish_ticker));
        downloadNotification.setTextViewText(getResourceId("download_name", "id"), fileName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setTicker(fileName);
        builder.setOngoing(false);
        // Tapping the finished notification starts the install intent for the task's file path.
        Intent intent = ApkInfoUtils.getInstallIntent(context, task.getFilePath());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(pendingIntent);

        builder.setContent(downloadNotification);
        notification = builder.build();
        notificationManager.show(notificationId, notification);
    }

    public void showStartNotification() {
        // Must be called before any progress message is handled, since updateProgress writes into
        // the notification built here and shows it under the id chosen here.
        int layoutId = getResourceId("wgt_app_download_notification", "layout");
        if (layoutId == 0) {
            throw new IllegalArgumentException("no res id");
        }
        RemoteViews downloadNotification = new RemoteViews(context.getPackageName(), layoutId);

        downloadNotification.setImageViewBitmap(getResourceId("download_icon", "id"), icon);
        downloadNotification.setProgressBar(getResourceId("update_notification_progressbar", "id"),
                100, 0, false);
        // fileSize is read as a decimal byte count. Null or empty skips the size text, while
        // non-numeric text makes Long.parseLong throw NumberFormatException.
        if (!TextUtils.isEmpty(fileSize)) {
            downloadNotification.setTextViewText(
                    getResourceId("update_notification_progress_data", "id"), new StringBuilder()
                            .append("0").append("/")
                            .append(ApkInfoUtils.formatSize(Long.parseLong(fileSize))).toString());
        }
        downloadNotification.setTextViewText(
                getResourceId("update_notification_progresstext", "id"), "0%");
        downloadNotification.setTextViewText(getResourceId("download_name", "id"), fileName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setTicker(fileName);
        builder.setOngoing(false);
        // An empty Intent means that tapping the notification while the download runs starts
        // nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        builder.setContentIntent(pendingIntent);

        builder.setContent(downloadNotification);
        notification = builder.build();
        notificationId = new Random().nextInt(10000);
        notificationManager.show(notificationId, notification);
    }

    @Override
    public void onProgress(DownloadTask task, int state, int errorCode) {
        // The manager's callbacks may carry other tasks, so only the one with the same URL is
        // handled. Its task object replaces the stored one, so later checks see its latest counts.
        if (task.getUrl().equals(this.task.getUrl())) {
            this.task = task;
            switch (state) {
                // Only state 8 triggers a redraw from the task's counts; every other state is
                // ignored.
                case 8:
                    Message message = handler.obtainMessage(0);
                    Bundle data = new Bundle();
                    data.putLong("bytesCompleted", task.getCurrentBytes());
                    data.putLong("bytesTotal", task.getTotalBytes());
                    message.setData(data);
                    handler.sendMessage(message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onProgress(DownloadTask task, long bytesTotal, long bytesCompleted,
            long bytesSinceLast, long lastTimeMs) {
        // Same URL filter as the state callback; here the byte counts passed in are forwarded
        // instead of the task's.
        if (task.getUrl().equals(this.task.getUrl())) {
            this.task = task;
            Message message = handler.obtainMessage(0);
            Bundle data = new Bundle();
            data.putLong("bytesCompleted", bytesCompleted);
            data.putLong("bytesTotal", bytesTotal);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * notification updates run there whatever thread the callbacks arrive on.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    long bytesCompleted = data.getLong("bytesCompleted");
                    long bytesTotal = data.getLong("bytesTotal");
                    updateProgress(bytesCompleted, bytesTotal);
                    checkCompleted();
                    break;
            }
        }
    };
}
