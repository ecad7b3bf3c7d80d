/*
 * Base for row views that show a download button and progress bar for a DownloadTask. A subclass
 * assigns button and progressBar after inflation, sets task and itemId in its bind, then calls
 * registerListeners and the post methods. Listener callbacks replace task with the reported task
 * and post a StateUpdater or ProgressUpdater to the main handler. Those updaters redraw the button
 * and bar only when isActive returns true. Depending on the task's state, the button's click
 * listener either starts the task, with channel and Wi-Fi checks, or stops it.
 */
package net.zenvotro.wincrm.frame.contentmgr.icontext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.download.DownloadListener;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

public abstract class DownloadableLayout extends LinearLayout {

    /**
     * Compared with the task record's validityTime in downloadListener to decide whether a
     * callback belongs to this row. Subclasses that test it treat zero as no item bound yet.
     */
    protected long itemId = 0;
    /**
     * Drawable resource ids for the three button looks, filled in by onFinishInflate.
     */
    protected int startResId;
    protected int continueResId;
    protected int pauseResId;
    protected ProgressBar progressBar;
    protected Button button;
    protected DownloadManager downloader;
    protected DownloadTask task;

    public DownloadableLayout(Context context) {
        super(context);
    }

    public DownloadableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public DownloadableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract boolean isActive();

    /**
     * Starts or resumes the task. On limited-download channels without Wi-Fi permission from
     * CycleConfig, a trigger value of 1 only shows a toast; any other trigger opens a dialog whose
     * negative button starts the task. With that permission, a toast appears instead of starting
     * when BoxActions.ready is set. On other channels a confirmation dialog appears when Wi-Fi is
     * unavailable; otherwise the task starts at once. Each path reads task at click time, so it
     * acts on whatever task the row holds then.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (ChannelChecks.isLimitedDownloadChannel()) {
                if (!CycleConfig.isWifiAllowed()) {
                    if (task.getTrigger() == 1) {
                        ToastHelper.showMessage(getContext(), R.string.no_download_resource_alert);
                    } else {
                        MessageOptions options = new MessageOptions();
                        options.title = getContext().getString(R.string.alert_title);
                        options.message = getContext().getString(R.string.download_resource_alert);
                        // The positive button only carries the cancel label and has no callback
                        // here; starting is wired to the negative button.
                        options.positiveText = getContext().getString(R.string.cancel);
                        options.negativeText = getContext().getString(R.string.download_continue_label) + getContext().getString(R.string.download_start_label);
                        options.negativeCallback = new Runnable() {
                            @Override
                            public void run() {
                                downloader.changeTaskState(task, true);
                            }
                        };
                        DialogFactory.createMessageDialog(getContext(), options);
                    }
                } else {
                    if (BoxActions.ready) {
                        ToastHelper.showMessage(getContext(), "Download limit!");
                    } else {
                        downloader.changeTaskState(task, true);
                    }
                }
            } else {
                if (!NetworkUtils.isWifiAvailable(AppContext.getContext())) {
                    MessageOptions options = new MessageOptions();
                    options.message = getContext().getString(R.string.file_download_confirm);
                    options.negativeCallback = new Runnable() {
                        @Override
                        public void run() {
                            downloader.changeTaskState(task, true);
                        }
                    };
                    DialogFactory.createMessageDialog(getContext(), options);
                } else {
                    downloader.changeTaskState(task, true);
                }
            }
        }
    };

    /**
     * Any bytes already downloaded show the continue button; zero bytes shows start.
     */
    private void updateButton(DownloadTask task) {
        if (task.getCurrentBytes() != 0) {
            showContinueButton();
        } else {
            showStartButton();
        }
    }

    private void showStartButton() {
        button.setBackgroundResource(startResId);
        button.setText(R.string.download_start_label);
    }

    private void showPauseButton() {
        button.setBackgroundResource(pauseResId);
        button.setText(R.string.download_pause_label);
    }

    private void showContinueButton() {
        button.setBackgroundResource(continueResId);
        button.setText(R.string.download_continue_label);
    }

    /**
     * StateUpdater installs this for running states, so a click on the pause look stops the task.
     */
    private OnClickListener pauseListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            downloader.stopTask(task);
        }
    };

    /**
     * Matches a callback to this row by the record's validityTime against itemId, not by URL. It
     * then adopts the reported task so the updater reads its latest state.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(DownloadTask task, int prog, int prevProg) {
            if (task.getRecord().validityTime == itemId) {
                DownloadableLayout.this.task = task;
                postStateUpdate();
            }
        }
    };

    /**
     * Matches by URL against the task currently held, so task must be non-null when this fires. On
     * a match it adopts the reported task and posts a progress redraw.
     */
    private DownloadProgressListener progressListener = new DownloadProgressListener() {
        @Override
        public void onProgress(DownloadTask task, long total, long soFar, long prgs, long avgspd) {
            if (task.getUrl().equals(DownloadableLayout.this.task.getUrl())) {
                DownloadableLayout.this.task = task;
                Logger.debugObjects(DownloadableLayout.class.getSimpleName(), "download progress: bytesTotal: " + total + " bytesCompleted:" + soFar);
                postProgressUpdate();
            }
        }
    };

    /**
     * Maps state codes to a button. Codes 0, 1, 4, 6 and 9 get start or continue with
     * clickListener; codes 2, 3 and 5 get pause with pauseListener. Any other code leaves the
     * button as it is.
     */
    protected class StateUpdater implements Runnable {
        @Override
        public void run() {
            if (isActive()) {
                switch (task.getState()) {
                case 0:
                case 1:
                case 4:
                case 6:
                case 9:
                    updateButton(task);
                    button.setOnClickListener(clickListener);
                    break;
                case 2:
                case 3:
                case 5:
                    showPauseButton();
                    button.setOnClickListener(pauseListener);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Byte counts are cast to int for the bar. When current equals total, both bar and button are
     * hidden, which also happens when both are 0. Example: total 1000 and current 400 set max 1000
     * and progress 400 and show the bar; the button shows unless the channel hides it.
     */
    protected class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (isActive()) {
                progressBar.setMax((int) task.getTotalBytes());
                progressBar.setProgress((int) task.getCurrentBytes());
                if (task.getTotalBytes() == task.getCurrentBytes()) {
                    progressBar.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);

                    if (ChannelChecks.isDownloadButtonHidden()) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * An empty or null url leaves the icon's visibility unchanged, so a recycled row keeps what
     * its previous item set. File type 1 shows the icon; any other type hides it but keeps its
     * space.
     */
    protected void updateVisibility(View videoIcon, String url) {
        if (!TextUtils.isEmpty(url)) {
            int type = ApkInfoUtils.getFileType(getContext(), url);
            if (1 == type) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Works on the task currently held. Call it while task still refers to the one whose progress
     * listener should be removed. Only this row's listener is removed; another row that now shows
     * the same task keeps its own.
     */
    protected void unregisterListeners() {
        downloader.removeListener(downloadListener);
        downloader.removeProgressListener(task, progressListener);
    }

    /**
     * Registers the progress listener for the task held now, so task must be assigned before this
     * call.
     */
    protected void registerListeners() {
        downloader.addListener(downloadListener);
        downloader.addProgressListener(task, progressListener);
    }

    /**
     * Posting to the main handler keeps view changes on the main thread whatever thread calls
     * this. The update runs later and reads task at that point, not at post time.
     */
    protected void postStateUpdate() {
        UtilsThread.getMainHandler().post(new StateUpdater());
    }

    protected void postProgressUpdate() {
        UtilsThread.getMainHandler().post(new ProgressUpdater());
    }

    /**
     * Subclasses call super first and then look up their own views, including button and
     * progressBar, which this class uses but does not assign.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        downloader = DownloadManager.getInstance(getContext().getApplicationContext());
        startResId = R.drawable.wincrm_selector_btn_download;
        continueResId = R.drawable.wincrm_selector_btn_download_continue;
        pauseResId = R.drawable.component_selector_btn_download_pause;
    }

}
