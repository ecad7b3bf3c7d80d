/*
 * Renders one app row (icon, name, developer, star rank, download count) with a download button
 * whose label follows the DownloadManager task for the app's download URL. bindAppInfo ties the
 * row to an AppItem and to any existing task for it. Both download listeners filter callbacks by
 * URL and post messages to mHandler, whose callback updates the button or the icon on the
 * handler's thread. The icon is loaded through Universal Image Loader, cached on the AppItem, and
 * applied only if logoView's tag still names that icon. onFinishInflate creates mHandler and looks
 * up the views, so bindAppInfo must come after inflation.
 */
package net.zenvotro.wincrm.frame.appstore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zenvotro.component.resmgr.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import net.zenvotro.component.protocol.datamodle.AppListPage;
import net.zenvotro.component.widget.DownloadNotification;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.download.DownloadListener;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.wincrm.R;

public class AppStoreListItem extends RelativeLayout {

    private final static String TAG = AppStoreListItem.class.getSimpleName();
    /**
     * Also gates the button: onClick only acts while this is true, and it starts out true.
     */
    private boolean logEnabled = true;

    private DownloadManager downloadManager;
    private DownloadEventListener downloadListener;
    private DownloadProgressListener progressListener;
    private DownloadTask downloadTask;

    private AppListPage.AppItem appInfo;
    private TextView nameView;
    private TextView companyView;
    private TextView downloadNumView;
    private ImageView logoView;
    private TextView downloadButton;
    /**
     * Button state chosen by setAppStatus: 0 start, 1 wait, 2 pause, 3 resume, 4 install, 5 launch
     * the installed app. onClick switches on this value.
     */
    private int buttonState = 0;
    private ImageView rankStar1;
    private ImageView rankStar2;
    private ImageView rankStar3;
    private ImageView rankStar4;
    private ImageView rankStar5;

    /**
     * Maps indexes 1 to 5 onto the star views; any other index returns null.
     */
    private ImageView getRankStarView(int index) {
        switch (index) {
            case 1:
                return rankStar1;
            case 2:
                return rankStar2;
            case 3:
                return rankStar3;
            case 4:
                return rankStar4;
            case 5:
                return rankStar5;
        }

        return null;
    }

    private Handler mHandler;

    private void setAppIcon(AppListPage.AppItem info) {
        if (info.getBitmap() != null) {
            logoView.setImageBitmap(info.getBitmap());
        } else {
            // Clears the previous app's icon from a reused row, then asks mHandler (message 2) to
            // load the new one.
            logoView.setImageDrawable(null);
            Message.obtain(mHandler, 2).sendToTarget();
        }
        // The tag records which icon URL this row shows, so a late image load for an app bound
        // earlier is not applied.
        logoView.setTag(info.getIcon());
    }

    private void setAppRankStar(String rankstr) {
        // default, set 0
        float rank = 0.0f;
        if (!TextUtils.isEmpty(rankstr)) {
            try {
                rank = Float.parseFloat(rankstr);
            } catch (NumberFormatException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        for (int index = 1; index < 6; index++) {
            if (rank >= 1) {
                getRankStarView(index).setImageResource(R.drawable.wincrm_star_full);
            } else if (rank >= 0.5) {
                getRankStarView(index).setImageResource(R.drawable.wincrm_star_half);
            } else {
                getRankStarView(index).setImageResource(R.drawable.wincrm_star_empty);
            }

            rank--;
        }
    }

    private void setAppStatus(int status) {

        // Statuses not listed below, including 9, keep the current state.
        int newState = buttonState;

        // map the download action to the button state
        switch (status) {
            // Statuses 0, 1 and 6 give the start state, 2, 3 and 5 the pause state, 4 the resume
            // state, and 7 and 8 the install state.
            case 0:
            case 1:
                newState = 0;
                break;
            case 2:
                newState = 2;
                break;
            case 3:
                newState = 2;
                break;
            case 4:
                newState = 3;
                break;
            case 5:
                newState = 2;
                break;
            case 7:
                newState = 4;
                break;
            case 8:
                newState = 4;
                break;
            case 6:
                newState = 0;
                break;
            case 9:
                newState = buttonState;
                break;
            default:
                newState = buttonState;
                break;
        }

        buttonState = newState;

        switch (buttonState) {
            case 0:
                downloadButton.setText(R.string.download_start_label);
                break;
            case 1:
                downloadButton.setText(R.string.download_wait_label);
                break;
            case 2:
                downloadButton.setText(R.string.download_pause_label);
                break;
            case 3:
                downloadButton.setText(R.string.download_resume_label);
                break;
            case 4:
                downloadButton.setText(R.string.app_install_label);
                break;
        }

        // This check runs after every mapping, so an installed package always ends in state 5 with
        // the view label, whatever the download status.
        boolean isInstalled = AppUtils.isAppInstalled(getContext(), appInfo.getPackageName());
        if (isInstalled) {
            buttonState = 5;
            downloadButton.setText(R.string.download_view_label);
        }
    }

    /**
     * listens for download events of this item's task
     */

    private final class DownloadEventListener implements DownloadListener {
        /**
         * Registered with the manager as a whole in the constructor, so it hears every task, and
         * only callbacks for downloadTask's URL pass. The stored task reference is refreshed, and
         * the action goes to mHandler as message 1 with the action in arg1 and the result in arg2.
         * Events that arrive before any bind, while downloadTask is null, are dropped.
         */
        @Override
        public void onProgress(DownloadTask task, int action, int result) {
            if (downloadTask != null) {
                if (task.getUrl().equals(downloadTask.getUrl())) {
                    if (logEnabled) {
                        Logger.debugObjects(TAG, "download event: result" + result + " action:"
                                + action);
                    }

                    downloadTask = task;
                    mHandler.sendMessage(mHandler.obtainMessage(1, action, result));
                }
            }
        }
    }

    public AppStoreListItem(Context context) {
        super(context);
    }

    /**
     * Only this constructor, used when a row is inflated from XML, registers with DownloadManager
     * and fetches the image loader.
     */
    public AppStoreListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        downloadManager = DownloadManager.getInstance(context.getApplicationContext());
        downloadListener = new DownloadEventListener();
        downloadManager.addListener(downloadListener);

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    protected ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // An empty URI or a null bitmap is only logged.
            if (TextUtils.isEmpty(imageUri) || loadedImage == null) {
                Logger.debugObjects(new Object[] {
                        TAG, "imageUri 不存在 or loadedImage =  不存在"
                });
            } else {
                if (loadedImage != null) {

                    // cache current bitmap to item cache
                    appInfo.setBitmap(loadedImage);

                    // Message 3 makes mHandler apply the bitmap on its thread, after checking that
                    // the row still shows this icon.
                    Message.obtain(mHandler, 3).sendToTarget();
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    public final void bindAppInfo(final Context context, AppListPage.AppItem info) {

        if (info == null) {
            return;
        }

        appInfo = info;
        // downloadTask still holds the task of the app shown before, so this row's progress
        // listener on it is the one removed.
        if (downloadTask != null) {
            downloadManager.removeProgressListener(downloadTask, progressListener);
        }
        // look up an existing download task for this app
        downloadTask = downloadManager.findTask(info.getBoxAppUrl());
        // Without an existing task the row shows the start label (status 0) and has no progress
        // listener until a click creates a task.
        if (downloadTask != null) {
            progressListener = new DownloadProgressListener();
            downloadManager.addProgressListener(downloadTask, progressListener);
        }

        setAppIcon(info);
        nameView.setText(info.getTitle());
        // cut company
        String company = info.getDeveloper();
        // Developer names longer than 8 characters are cut to 8 characters plus "...", so
        // "ABCDEFGHIJ" becomes "ABCDEFGH...". A null or empty name passes through unchanged.
        if (!TextUtils.isEmpty(company)) {
            if (company.length() > 8) {
                company = company.substring(0, 8) + "...";
            }
        }
        companyView.setText(company);
        String rank = info.getRank();
        setAppRankStar(rank);
        downloadNumView.setText(getContext().getString(R.string.left_bracket) + info.getDownloadNum()
                + getContext().getString(R.string.right_bracket));

        setAppStatus(downloadTask != null ? downloadTask.getState() : 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.logoView = (ImageView) this.findViewById(R.id.iv_logo);
        this.nameView = (TextView) this.findViewById(R.id.app_name);
        this.companyView = (TextView) this.findViewById(R.id.app_company);
        this.downloadNumView = (TextView) this.findViewById(R.id.app_download_num);
        this.downloadButton = (TextView) this.findViewById(R.id.tv_download);

        rankStar1 = (ImageView) this.findViewById(R.id.iv_rank_star1);
        rankStar2 = (ImageView) this.findViewById(R.id.iv_rank_star2);
        rankStar3 = (ImageView) this.findViewById(R.id.iv_rank_star3);
        rankStar4 = (ImageView) this.findViewById(R.id.iv_rank_star4);
        rankStar5 = (ImageView) this.findViewById(R.id.iv_rank_star5);

        this.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (logEnabled) {
                    switch (buttonState) {
                        case 0:
                            // Creates a task for the app's download URL. The task's progress
                            // listeners are cleared before this row's listener is added, and a
                            // start notification is shown with the cached icon, title and size. A
                            // null task leaves the button as it was.
                            downloadTask = downloadManager.createPendingTask(appInfo.getBoxAppUrl(),
                                    0, null);
                            if (downloadTask != null) {

                                Logger.debugObjects(new Object[] {
                                        TAG, "request: " + downloadTask.getUrl() + " status: "
                                        + downloadTask.getState()
                                });

                                progressListener = new DownloadProgressListener();
                                downloadManager.removeProgressListeners(downloadTask);
                                downloadManager.addProgressListener(downloadTask, progressListener);
                                DownloadNotification notification = new DownloadNotification(getContext(), downloadTask,
                                        appInfo.getBitmap(), appInfo.getTitle(), appInfo.getSize());
                                notification.showStartNotification();
                            }
                            break;

                        // In the pause-label state, a click pauses the task; its partial file and
                        // records stay for the resume label's click.
                        case 2:
                            downloadManager.pauseTask(downloadTask);
                            break;
                        case 3:
                            downloadManager.resumeTask(downloadTask, 1);
                            break;
                        case 4:
                            // In the install state, a click opens the downloaded file at
                            // downloadTask's path through ApkInfoUtils.openFile.
                            ApkInfoUtils.openFile(getContext(),
                                    new File(downloadTask.getFilePath()));
                            break;
                        case 5:
                            // Launches the installed package; any exception thrown while getting
                            // or starting the launch intent is only logged.
                            PackageManager packageManager = getContext().getPackageManager();
                            try {
                                Intent launchIntent = null;
                                launchIntent = packageManager
                                        .getLaunchIntentForPackage(appInfo.getPackageName());
                                getContext().startActivity(launchIntent);
                            } catch (Exception e) {
                                Logger.timeTraceArgs(TAG, e.getMessage());
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        });

        // Handler(Callback) binds to the looper of the thread running onFinishInflate. Message 1
        // maps arg1 through setAppStatus, and message 2 starts an icon load on a new thread.
        // Message 3 shows the cached bitmap if logoView's tag equals appInfo's icon URL. Message 4
        // marks the download complete through status 8, which gives the install label.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {

                    case 1:
                        int action = message.arg1;
                        setAppStatus(action);
                        break;
                    case 2:
                        // bind image
                        if (appInfo.getIcon() != null
                                && appInfo.getIcon().length() > 0) {
                            // A null or empty icon URL starts no load.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    imageLoader.loadImage(appInfo.getIcon(), imageLoadListener);
                                }
                            }).start();
                        }
                        break;
                    case 3:
                        String url = (String) logoView.getTag();
                        if (!TextUtils.isEmpty(url)) {
                            if (url.equals(appInfo.getIcon())) {
                                logoView.setImageBitmap(appInfo.getBitmap());
                            }
                        }

                        break;
                    case 4:
                        setAppStatus(8);

                        break;

                }

                return true;
            }
        });
    }

    private final class DownloadProgressListener implements net.zenvotro.winbase.download.DownloadProgressListener {
        @Override
        public void onProgress(DownloadTask task, long bytesTotal, long bytesCompleted, long speed,
                long remainTimes) {
            if (downloadTask != null) {
                if (task.getUrl().equals(downloadTask.getUrl())) {
                    if (logEnabled) {
                        Logger.debugObjects(TAG, "updateProgress: bytesTotal" + bytesTotal +
                                " bytesCompleted:" + bytesCompleted + " speed:" + speed
                                + " remainTimes:" + remainTimes);

                    }
                    downloadTask = task;

                    // Equal counts, including both being zero, post message 4, which switches the
                    // button to the install label. Callbacks for other URLs are only logged.
                    if (bytesTotal == bytesCompleted) {
                        mHandler.sendMessage(mHandler.obtainMessage(4));
                    }

                } else {
                    if (logEnabled) {
                        Logger.debugObjects(TAG, "DownloadProgress, not me, ignore it");
                    }
                }
            }
        }

    };
}
