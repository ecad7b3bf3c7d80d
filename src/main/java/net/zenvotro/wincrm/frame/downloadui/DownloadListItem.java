/*
 * Shows one download task as a list row with an icon, a progress bar, a size-and-percent line, an
 * info line and one action button whose effect follows the task's state. bind loads the task's
 * current values and registers a progress listener. The manager's progress and event callbacks are
 * matched by URL and turned into handler messages: 0 for progress, 1 for status events and 2 for
 * an icon refresh. View changes therefore happen on the handler's thread. The status field set by
 * setStatus decides what a button click asks the manager to do. onFinishInflate must run before
 * bind, because it looks up the views and creates the handler.
 */
package net.zenvotro.wincrm.frame.downloadui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import net.zenvotro.winbase.download.DownloadListener;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.wincrm.R;

/**
 * List row for one DownloadTask. It registers with the shared DownloadManager while attached and
 * updates its views only through the handler created in onFinishInflate.
 */
public class DownloadListItem extends RelativeLayout {

    private static final String TAG = DownloadListItem.class.getSimpleName();

    /**
     * The task currently shown. Both listeners replace it with the instance from each matching
     * callback, so later size reads use the latest totals.
     */
    private DownloadTask downloadRequest;

    /**
     * Recreated on every bind.
     */
    private ProgressListener progressCallback;

    private DownloadEventListener eventListener;

    /**
     * Built in onFinishInflate. The listeners post to it instead of touching views directly.
     */
    private Handler handler;

    private ImageView iconView;

    private Button actionButton;

    private ProgressBar progressBar;

    private TextView percentView;

    private TextView infoView;

    private DownloadManager downloadManager;

    /**
     * Always true here, so click, progress and event details are all logged.
     */
    private boolean debugEnabled = true;

    public DownloadListItem(Context context) {
        this(context, null);
    }

    public DownloadListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The manager is obtained for the application context, so every row talks to the same one.
        downloadManager = DownloadManager.getInstance(context.getApplicationContext());
        eventListener = new DownloadEventListener();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered while the view is attached, so a discarded row does not stay on the shared
        // manager. Every task's events reach it, so the listener filters them by the bound task's
        // id.
        downloadManager.addListener(eventListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        downloadManager.removeListener(eventListener);
    }

    /**
     * Uses megabytes only above 1 MiB and kilobytes otherwise, with two decimals. For example,
     * 1536 bytes gives "1.50KB", 2097152 gives "2.00MB", and exactly 1048576 gives "1024.00KB".
     */
    private String formatSize(long size) {
        String result = null;
        DecimalFormat format = new DecimalFormat("0.00");
        if (size > 1024 * 1024) {
            float mbSize = (float)size / (1024 * 1024);
            result = format.format(mbSize) + "MB";
        } else {
            float kbSize = (float)size / 1024;
            result = format.format(kbSize) + "KB";
        }
        return result;
    }

    private void updateProgressText(int progress, int max, long total) {
        String totalSizeStr = formatSize(total);
        // Scales progress to a percentage of max, so with max 100 the value is shown as it is; 40
        // of 200 would give 20.
        int percent = progress * 100 / max;
        String percentStr = percent + "%";
        // The format string receives the formatted total size first and the percent second.
        String text = String.format(getContext().getString(R.string.download_item_info_format), totalSizeStr, percentStr);
        percentView.setText(text);
    }

    // Maps a download manager status to the button state; unknown statuses keep the current state
    private void setStatus(int status) {
        // Statuses 0, 1 and 6 leave this at STATE_NONE.
        int currentStatus = STATE_NONE;
        switch (status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                currentStatus = STATE_DOWNLOADING;
                break;
            case 3:
                currentStatus = STATE_PAUSEED;
                break;
            case 4:
                currentStatus = STATE_RESUME;
                break;
            case 5:
                currentStatus = STATE_PAUSEED;
                break;
            case 6:
                break;
            case 7:
                currentStatus = STATE_FINISHED;
                break;
            case 8:
                currentStatus = STATE_FINISHED;
                break;
            case 9:
            default:
                // Status 9 takes this branch too.
                currentStatus = this.status;
                break;
        }

        // Stored so the button's click handler acts on the latest mapped state.
        this.status = currentStatus;
        switch (currentStatus) {
            case STATE_NONE:
                actionButton.setText(R.string.download_start_label);
                break;
            case STATE_DOWNLOADING:
                actionButton.setText(R.string.download_wait_label);
                break;
            case STATE_PAUSEED:
                actionButton.setText(R.string.download_pause_label);
                break;
            case STATE_RESUME:
                actionButton.setText(R.string.download_resume_label);
                break;
            case STATE_FINISHED:
                actionButton.setText(R.string.download_view_label);
                break;
            default:
                break;

        }
    }

    public final void bind(Context context, DownloadTask request) {
        // Logs when a reused row is rebound to a task with a different URL.
        if (downloadRequest != null && !downloadRequest.getUrl().equals(request.getUrl())) {
            Logger.debugObjects(new Object[]{TAG, "pre: " + downloadRequest.getUrl()
                    + " new: " +  request.getUrl()});
        }

        downloadRequest = request;
        progressCallback = new ProgressListener();
        // Progress listeners already registered for this task are cleared before this row's
        // listener is added. Repeated binds of the same task therefore leave one listener instead
        // of piling them up.
        downloadManager.removeProgressListeners(downloadRequest);
        downloadManager.addProgressListener(downloadRequest, progressCallback);

        // Looks up stored file paths for the URL. The first one that decodes as a bitmap becomes
        // the icon, and the loop stops there.
        List<String> results = downloadManager.queryUrls(0L, downloadRequest.getUrl());
        boolean isImage = false;
        if (results != null && results.size() > 0) {
            for (String result : results) {
                Bitmap bmp = BitmapUtils.decodeScaledFile(2500, result);
                if (bmp != null) {
                    isImage = true;
                    iconView.setImageBitmap(bmp);
                    break;
                }
            }
        }

        // Without a decodable image, the icon is chosen from the file type of the task's path, and
        // the app icon is used for any other type.
        if (!isImage) {
            String filepath = request.getFilePath();
            int type = ApkInfoUtils.getFileType(getContext(), filepath);
            switch (type) {
                case ApkInfoUtils.TYPE_AUDIO:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.wincrm_ic_audio));
                    break;
                case ApkInfoUtils.TYPE_IMAGE:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.wincrm_ic_image));
                    break;
                case ApkInfoUtils.TYPE_VIDEO:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.wincrm_ic_video));
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.wincrm_ic_app));
                    break;
            }
        }

        // Reset to 0 of 100 so a recycled row does not keep the previous task's progress.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        long total = request.getTotalBytes();
        long current = request.getCurrentBytes();
        if (total > 0 && current > 0) {
            // Computed in long before the cast so that large byte counts do not overflow; 750 of
            // 1000 bytes gives 75. When either count is zero or less, the bar stays at 0.
            int percent = (int)(current * 100 / total);
            progressBar.setProgress(percent);
        }

        setStatus(request.getState());

        // The text is built from the bar values just set, so it shows the same percent as the bar.
        updateProgressText(progressBar.getProgress(), progressBar.getMax(), total);
        String tips = request.getRecord().info;
        infoView.setText(tips);
    }

    public DownloadTask getDownloadRequest() {
        return downloadRequest;
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PAUSEED = 2;
    private static final int STATE_RESUME = 3;
    private static final int STATE_FINISHED = 4;

    /**
     * Starts at STATE_NONE and changes only in setStatus. The click handler reads it.
     */
    private int status = STATE_NONE;

    /**
     * Returns one of the STATE_ values, not the manager's raw status.
     */
    public int getRequestStatus() {
        return status;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView)findViewById(R.id.download_item_icon);
        progressBar = (ProgressBar)findViewById(R.id.download_progress);
        percentView = (TextView)findViewById(R.id.download_percent);
        infoView = (TextView)findViewById(R.id.download_info);
        actionButton = (Button)findViewById(R.id.download_button);
        // A click maps the row's state to one manager call: start or resume with argument 1,
        // pause, or open the finished file. In the downloading state it does nothing.
        actionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (debugEnabled) {
                    Logger.debugObjects(
                            new Object[]{TAG, "request: " + downloadRequest.getUrl() + " status: " + status});
                }
                switch (status) {
                    case STATE_NONE:
                        downloadManager.startTask(downloadRequest, 1);
                        break;
                    case STATE_DOWNLOADING:
                        break;
                    case STATE_RESUME:
                        downloadManager.resumeTask(downloadRequest, 1);
                        break;
                    case STATE_PAUSEED:
                        downloadManager.pauseTask(downloadRequest);
                        break;
                    case STATE_FINISHED:
                        ApkInfoUtils.openFile(getContext(), new File(downloadRequest.getFilePath()));
                        break;
                    default:
                        break;
                }

            }
        });

        // A Handler built from only a Callback uses the looper of the thread running
        // onFinishInflate. Messages sent from the manager's callbacks are therefore handled on
        // that thread, where the views can be updated.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    // In a progress message, arg1 is the maximum and arg2 the progress. Reaching
                    // the maximum maps through status 8 to the finished state before the bar is
                    // updated.
                    case 0: {
                        int max = msg.arg1;
                        int progress = msg.arg2;
                        if (max == progress) {
                            setStatus(8);
                        }

                        progressBar.setMax(max);
                        progressBar.setProgress(progress);
                        updateProgressText(progress, max, downloadRequest.getTotalBytes());
                        break;
                    }
                    // In an event message, arg1 is the manager's action, which is passed to
                    // setStatus as a status, and arg2 is the result code.
                    case 1: {
                        updateProgressText(progressBar.getProgress(), progressBar.getMax(), downloadRequest.getTotalBytes());
                        int action = msg.arg1;
                        int result = msg.arg2;
                        setStatus(action);
                        if (result != 0) {
                            String[] statuses = getContext().getResources().getStringArray(R.array.download_fail_item);
                            int index = statuses.length > result ? result : statuses.length - 1;
                        }
                        break;
                    }
                    // Re-queries the stored paths using the record's validity time and shows the
                    // first path as the icon, without decoding it first.
                    case 2: {
                        List<String> results = downloadManager.queryUrls(downloadRequest.getRecord().validityTime, downloadRequest.getUrl());
                        if (results != null && results.size() > 0) {
                            File icon = new File(results.get(0));
                            iconView.setImageURI(Uri.fromFile(icon));
                        }

                        break;
                    }
                    default:
                        break;
                }
                // Every message is reported as handled.
                return true;
            }
        });
    }

    /**
     * Receives byte-level progress from the manager and forwards it to the handler as a
     * percentage.
     */
    private class ProgressListener implements DownloadProgressListener {

        @Override
        public void onProgress(DownloadTask request, long bytesTotal,
                long bytesCompleted, long bytesPerSecond, long remainingTime) {

            if (downloadRequest == null) {

            }
            // Only updates whose URL matches the bound task are forwarded; the others are logged
            // and dropped.
            if (request.getUrl().equals(downloadRequest.getUrl())) {
                if (debugEnabled) {
                    Logger.debugObjects(new Object[]{TAG
                            , "updateProgress: bytesTotal" + bytesTotal + " bytesCompleted:"
                            + bytesCompleted + " speed:" + bytesPerSecond + " remainTimes:" + remainingTime});
                }
                downloadRequest = request;
                // Stays 0 while bytesTotal is unknown. For example, 300 of 1200 bytes gives 25.
                int progress = bytesTotal > 0 ? (int)(bytesCompleted * 100 / bytesTotal) : 0;
                // The maximum is fixed at 100, so the handler's max-equals-progress test fires at
                // 100 percent.
                handler.sendMessage(handler.obtainMessage(0, 100, progress));
            } else {
                if (debugEnabled) {
                    Logger.debugObjects(new Object[]{TAG, "DownloadProgress, not me, ignore it"});
                }
            }
        }
    }

    /**
     * Registered with the manager as a general listener, so it sees events for every task and
     * keeps only those with the bound URL.
     */
    private class DownloadEventListener implements DownloadListener {

        @Override
        public void onProgress(DownloadTask request, int action, int resultCode) {
            if (downloadRequest == null || !request.getUrl().equals(downloadRequest.getUrl())) {
                return;
            }

            if (debugEnabled) {
                Logger.debugObjects(new Object[]{TAG, "download event: result" + resultCode
                        + " action:" + action});
            }

            downloadRequest = request;
            // The status message is queued before any icon refresh, so message 1 is handled first.
            handler.sendMessage(handler.obtainMessage(1, action, resultCode));
            // Action 10 also asks the handler to reload the icon from the stored paths.
            if (10 == action) {
                handler.sendEmptyMessage(2);
            }
        }
    }
}
