/*
 * Shows one download task, picked by the "url" extra, with its name, thumbnails, info text,
 * progress, speed and a single action button. onCreate looks the task up in the download manager,
 * then in the download database, and creates a new task if neither has it; refreshView then fills
 * the views and attaches a progress listener. Two listeners post to a main-thread handler:
 * progress updates (what 0) move the bar and speed text, and state events (what 1) change the
 * button. The status field links applyStatus, which maps a task state to a button action and
 * label, with the click handler that performs that action.
 */
package net.zenvotro.wincrm.frame.downloadui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class DownloadDetailActivity extends Activity {

    /**
     * Formats a byte rate and a remaining duration for the speed line; a new instance is built for
     * each progress message.
     */
    private static class SpeedInfo {
        public long speed;
        public long remainSeconds;

        private DecimalFormat format = new DecimalFormat("0.00");

        public String speedText() {

            // Rates above 1 MiB/s are shown in MB/s and all others in KB/s, both with two
            // decimals: 1572864 gives 1.50MB/s, 512000 gives 500.00KB/s, and exactly 1048576 gives
            // 1024.00KB/s.
            if (speed > 1024 * 1024F) {
                float value = speed / (1024 * 1024F);

                return format.format(value) + "MB/s";
            } else {
                float value = speed / 1024F;

                return format.format(value) + "KB/s";
            }
        }

        public String remainText() {
            // Converts seconds to the milliseconds that TimeUtils.formatDuration takes.
            return TimeUtils.formatDuration(remainSeconds * 1000L);
        }
    }

    private static final String TAG = DownloadDetailActivity.class.getSimpleName();

    private String downloadUrl;
    private DownloadManager downloadManager;
    /**
     * The task this screen shows; both listeners replace it with the task object they receive.
     */
    private DownloadTask currentRequest;
    private EventListener eventListener;

    private TitleBarView titleBar;
    private TextView nameView;
    private LinearLayout galleryLayout;
    private TextView infoView;
    private TextView descView;
    private TextView speedView;
    private ProgressBar progressBar;
    private Button actionButton;
    private ProgressDialog progressDialog;

    // action of the button: 0 start, 1 wait, 2 pause, 3 resume, 4 view
    private int status;

    private DownloadDatabase dbHelper;
    private Handler handler;
    private boolean debugEnabled = true;

    /**
     * Maps a task state to a button action, then sets the matching label. For example, state 4
     * becomes action 3 (resume), states 7 and 8 become action 4 (view), and states 6, 9 and any
     * unlisted value become action 0 (start). The click handler switches on these action numbers,
     * and action 1 (wait) has no click action.
     */
    private void applyStatus(int state) {
        // decide the correct action status to be used
        switch (state) {
            case 0:
            case 1: {
                status = 1;
                break;
            }
            case 2:
            case 3:
            case 5: {
                status = 2;
                break;
            }
            case 4: {
                status = 3;
                break;
            }
            case 6: {
                status = 0;
                break;
            }
            case 7: {
                status = 4;
                break;
            }
            case 8: {
                status = 4;
                break;
            }
            case 9:
            default: {
                status = 0;
                break;
            }
        }
        // set button label
        switch (status) {
            case 0: {
                actionButton.setText(R.string.download_start_label);
                break;
            }
            case 1: {
                actionButton.setText(R.string.download_wait_label);
                break;
            }
            case 2: {
                actionButton.setText(R.string.download_pause_label);
                break;
            }
            case 3: {
                actionButton.setText(R.string.download_resume_label);
                break;
            }
            case 4: {
                actionButton.setText(R.string.download_view_label);
                break;
            }
            default:
                break;
        }
    }

    private void loadDownloadItem() {
        // The dialog shown here is dismissed in refreshView, which onCreate calls right after
        // loading.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_full_name);
        progressDialog.setMessage(getString(R.string.download_item_loading_msg));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        currentRequest = downloadManager.findTask(downloadUrl);
        if (currentRequest == null) {
            Logger.debugObjects(new Object[] { TAG,
                    "fatal error that the download request is not managed by the download manager now..." });
            // look the request up in the download database, else create a new task
            Cursor cursor = dbHelper.queryDetailByUrl(downloadUrl);
            if (cursor != null) {
                // Only the first matching row is used, and the cursor is closed whether or not a
                // row was found.
                if (true == cursor.moveToFirst()) {
                    currentRequest = dbHelper.toInfo(cursor);
                }
                cursor.close();
            }
            if (currentRequest == null) {
                // As a last resort a new task is created, with a category taken from the file type
                // of the url.
                int category = ApkInfoUtils.getFileType(this, downloadUrl);
                currentRequest = downloadManager.createTask(downloadUrl, category, null);
            }
        }
    }

    private void refreshView() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (currentRequest != null) {
            // A new ProgressListener is registered on each refreshView call; a false return is
            // only logged.
            if (false == downloadManager.addProgressListener(currentRequest, new ProgressListener())) {
                Logger.debugObjects(new Object[] { TAG,
                        "failed to add the addDownloadProgressListener" });
            }

            DownloadItem record = currentRequest.getRecord();
            // The name is the text after the last slash of the url; a url without a slash yields
            // the whole url, since -1 + 1 is 0.
            final String name = record.url.substring(record.url.lastIndexOf("/") + 1);
            titleBar.setTitle(name);

            nameView.setText(name);
            if (record.thumbnails.size() > 0) {
                // Thumbnail files are looked up by the record's validity time once the record has
                // at least one thumbnail, and each file is added as a padded image to the gallery.
                List<String> paths = dbHelper.getThumbnailPaths(record.validityTime, null);
                if (paths.size() > 0) {
                    for (String path : paths) {
                        ImageView imageView = new ImageView(this);
                        imageView.setPadding(5, 5, 5, 5);
                        imageView.setImageBitmap(BitmapUtils.decodeScaledFile(0xffffffff, path));
                        galleryLayout.addView(imageView);
                    }
                }
            }
            progressBar.setMax(0);
            progressBar.setProgress(100);

            final long totalBytes = currentRequest.getTotalBytes();
            final long currentBytes = currentRequest.getCurrentBytes();
            // Progress is shown only when both byte counts are positive. For example, 30 of 120
            // bytes gives 25 percent and the task's own state; current bytes at or above the total
            // force state 8 (view). Otherwise the button shows wait.
            if (totalBytes > 0 && currentBytes > 0) {
                if (totalBytes <= currentBytes) {
                    applyStatus(8);
                } else {
                    applyStatus(currentRequest.getState());
                }
                // Multiplies before dividing in long arithmetic, so 30 * 100 / 120 gives 25 rather
                // than 0.
                int currentProgress = (int) ((currentBytes * 100) / totalBytes);
                progressBar.setMax(100);
                progressBar.setProgress(currentProgress);
            } else {
                applyStatus(1);
            }
            infoView.setText(record.info);
            descView.setText(record.desc);
        } else {
            // Without a task, the screen navigates straight back.
            NaviEngine.doJumpBack(this, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (debugEnabled == true) {
            Logger.debugObjects(new Object[] { TAG, TAG + ".onCreate" });
        }

        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_cmmn_download_detail_layout);

        Intent intent = getIntent();
        if (intent != null) {
            downloadUrl = intent.getStringExtra("url");
        }

        // Without a url nothing can be looked up, so the activity finishes before any view or
        // listener is set up; onDestroy checks downloadManager for null for this path.
        if (downloadUrl == null) {
            finish();
            return;
        }

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(DownloadDetailActivity.this, 1);
            }
        });
        nameView = (TextView) findViewById(R.id.dld_item_name);
        galleryLayout = (LinearLayout) findViewById(R.id.dld_item_gallery);
        infoView = (TextView) findViewById(R.id.dld_item_info);
        descView = (TextView) findViewById(R.id.dld_item_desc);
        speedView = (TextView) findViewById(R.id.dld_item_speed);
        progressBar = (ProgressBar) findViewById(R.id.dld_item_progress);
        actionButton = (Button) findViewById(R.id.dld_item_act_btn);
        actionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (debugEnabled == true) {
                    Logger.debugObjects(new Object[] { TAG,
                            "request: " + currentRequest.getUrl() + "status: "
                                    + status });
                }
                // Performs the action chosen by the last applyStatus call; action 1 (wait) and
                // unknown values do nothing.
                switch (status) {
                    case 0: {
                        downloadManager.startTask(currentRequest, 0);
                        break;
                    }
                    case 2: {
                        downloadManager.pauseTask(currentRequest);
                        break;
                    }
                    case 3: {
                        downloadManager.resumeTask(currentRequest, 0);
                        break;
                    }
                    case 4: {
                        ApkInfoUtils.openFile(DownloadDetailActivity.this, new File(
                                currentRequest.getFilePath()));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

        });
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        dbHelper = DownloadDatabase.getInstance(this);
        eventListener = new EventListener();
        // Paired with removeListener in onDestroy.
        downloadManager.addListener(eventListener);
        loadDownloadItem();

        // create the message handling for UI update
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        // arg1 and arg2 carry the total and current bytes as ints, cast from longs
                        // in ProgressListener.
                        int totalBytes = msg.arg1;
                        int currentBytes = msg.arg2;
                        // means the task is finished
                        if (totalBytes == currentBytes) {
                            applyStatus(8);
                        }

                        SpeedInfo info = new SpeedInfo();
                        info.speed = currentRequest.getLastStatus();
                        info.remainSeconds = currentRequest.getCategory();
                        String text = String.format(DownloadDetailActivity.this.getString(R.string.download_item_info), info.speedText(), info.remainText());
                        speedView.setText(text);
                        // The bar's maximum is the byte total here, so progress is counted in
                        // bytes, while refreshView uses percent.
                        progressBar.setMax(totalBytes);
                        progressBar.setProgress(currentBytes);
                        break;
                    }
                    case 1: {
                        // arg1 is the task state forwarded by EventListener.
                        applyStatus(msg.arg1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
        });

        // initialize view
        refreshView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early because the url was missing.
        if (downloadManager != null) {
            downloadManager.removeListener(eventListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class ProgressListener implements DownloadProgressListener {
        @Override
        public void onProgress(DownloadTask request, long totalBytes, long currentBytes, long speed,
                long remainTime) {
            if (request.getUrl().equals(request.getUrl()) == true) {
                if (debugEnabled == true) {
                    Logger.debugObjects(new Object[] {
                            TAG,
                            "updateProgress: bytesTotal" + totalBytes + " bytesCompleted:"
                                    + currentBytes + " speed:" + speed + " remainTimes:" + remainTime });
                }
                // Keeps the newest task object, then posts what 0 so the bar and speed text are
                // updated on the main thread.
                currentRequest = request;
                handler
                        .sendMessage(handler.obtainMessage(0, (int) totalBytes,
                                (int) currentBytes));
            } else {
                if (debugEnabled == true) {
                    Logger.debugObjects(new Object[] { TAG,
                            "DownloadProgress, not me, ignore it" });
                }
            }
        }
    }

    private class EventListener implements net.zenvotro.winbase.download.DownloadListener {
        @Override
        public void onProgress(DownloadTask taskRequest, int state, int errorCode) {
            // Events for other tasks are filtered out by comparing their url with the current
            // task's url.
            if (taskRequest.getUrl().equals(currentRequest.getUrl()) == true) {
                currentRequest = taskRequest;
                if (debugEnabled == true) {
                    Logger.debugObjects(new Object[] { TAG,
                            "download event: result" + errorCode + " action:" + state });
                }

                // Only error-free events change the button, with the new state carried in arg1.
                if (errorCode == 0) {
                    handler.sendMessage(handler.obtainMessage(1, state, errorCode));
                }
                if (10 == state) {
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }
}
