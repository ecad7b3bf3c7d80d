/*
 * A horizontal progress dialog for one DownloadTask. Its single button reads as a
 * background-download label while bytes are still arriving and as an install label once they all
 * have. The manager's callbacks, filtered by URL, post byte counts through a Handler as int
 * message arguments. The handler then sets the bar's maximum and position and refreshes the
 * button. onStart pushes the current counts and captures the button, and onStop stops listening.
 */
package net.zenvotro.component.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.download.DownloadListener;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.util.ResourceIds;

public class DownloadProgressDialog extends ProgressDialog implements DownloadListener,
        DownloadProgressListener {
    private DownloadManager downloadManager;
    private DownloadTask task;
    private Button button;
    /**
     * Stays true once the counts match, and the click listener reads it when tapped rather than
     * when it was created.
     */
    private boolean downloadComplete = false;

    public DownloadProgressDialog(Context context, DownloadTask task) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        setProgressDrawable(context.getResources().getDrawable(
                R.drawable.component_layer_cmmn_progressbar));

        int iconId = ResourceIds.getDrawableId("ic_launcher");
        if (iconId != 0) {
            setIcon(iconId);
        }

        // A known size makes the bar count bytes; otherwise it starts at 100 until the first
        // handled message sets the byte total.
        if (task.getTotalBytes() != 0) {
            setMax((int) task.getTotalBytes());
        } else {
            setMax(100);
        }

        // The record's info text is shown when present; otherwise the app name is used, if that
        // string resource exists.
        if (task.getRecord().info == null) {
            int nameId = ResourceIds.getStringId("app_name");
            if (nameId != 0) {
                setMessage(context.getString(nameId));
            }
        } else {
            setMessage(task.getRecord().info);
        }
        downloadManager = DownloadManager.getInstance(context.getApplicationContext());
        this.task = task;
        downloadManager.addProgressListener(task, this);

        updateButton();
    }

    /**
     * Completion means a nonzero total equal to the current count, taken from the task that
     * onProgress last stored.
     */
    private void updateButton() {
        long total = task.getTotalBytes();
        long current = task.getCurrentBytes();
        if (total != 0 && total == current) {
            downloadComplete = true;
        }

        String text;
        if (downloadComplete) {
            text = getContext().getString(R.string.app_install_label);
        } else {
            text = getContext().getString(R.string.app_background_download);
        }

        // Until onStart captures the button, the listener is attached through setButton. After
        // that only the label changes, so no second listener is added.
        if (button == null) {
            setButton(DialogInterface.BUTTON_POSITIVE, text, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (downloadComplete) {
                        // Opens the downloaded file, then dismisses the dialog either way.
                        ApkInfoUtils.openFile(getContext(), task.getFilePath());
                    }
                    dismiss();
                }
            });
        } else {
            button.setText(text);
        }
    }

    @Override
    public void onProgress(DownloadTask task, int state, int errorCode) {
        if (task.getUrl().equals(this.task.getUrl())) {
            this.task = task;
            switch (state) {
                case 8:
                    // Only state 8 posts an update. The byte counts are cast to int to fit the
                    // message's arg1 and arg2.
                    handler.sendMessage(handler.obtainMessage(0, (int) task.getCurrentBytes(),
                            (int) task.getTotalBytes()));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onProgress(DownloadTask task, final long bytesTotal, final long bytesCompleted,
            long bytesSinceLast, long lastTimeMs) {
        if (task.getUrl().equals(this.task.getUrl())) {
            this.task = task;
            handler.sendMessage(handler.obtainMessage(0, (int) bytesCompleted, (int) bytesTotal));
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int bytesCompleted = msg.arg1;
                    int bytesTotal = msg.arg2;
                    // The maximum is reset on every message, so a total learned during the
                    // download replaces the constructor's value.
                    setMax(bytesTotal);
                    setProgress(bytesCompleted);
                    updateButton();
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Posted rather than applied directly, so the bar and button are refreshed through the
        // handler with the task's current counts each time the dialog is shown.
        handler.sendMessage(handler.obtainMessage(0, (int) task.getCurrentBytes(),
                (int) task.getTotalBytes()));
        // Captured here so that later updateButton calls relabel this button.
        button = getButton(DialogInterface.BUTTON_POSITIVE);
        // Listens again when a dismissed dialog is shown again; the manager ignores a repeat.
        downloadManager.addProgressListener(task, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissed dialog no longer listens, so the manager holds neither it nor its activity.
        downloadManager.removeProgressListener(task, this);
    }
}
