/*
 * Debug screen that shows the download database and a cached version entry, and can refresh and
 * upload download sync data. Each onResume calls loadDownloadInfo, which creates a fresh
 * LogUpload.DownloadSync, fetches request type 302 silently on one background thread and turns
 * every download row into a text line on another, both writing into that shared resultAdapter.
 * Buttons fire a broadcast, repeat the 302 fetch with toasts, or upload resultAdapter through
 * LogUpload; upload results reach the main thread as messages to UploadResultHandler, which shows
 * a toast.
 */
package net.zenvotro.wincrm.frame.debug;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.award.LogUpload;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.NaviClient;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.db.NaviManager;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class DebugAppDownloadActivity extends WinStatBaseActivity {

    private LogUpload submitProtocol;
    private TitleBarView titleBar;

    /**
     * Sync payload filled by the background threads and sent by the submit button; it is replaced
     * on every loadDownloadInfo call, so an upload sends whatever the current instance holds at
     * that moment.
     */
    private LogUpload.DownloadSync resultAdapter;
    private ChannelConfig configManager;
    private NaviManager cacheStore;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * Looper and the upload listener's messages are handled there.
     */
    private Handler messageHandler = new UploadResultHandler(DebugAppDownloadActivity.this);

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(getString(R.string.dbg_app_download_man));

    }

    /**
     * Requests type 302 on a new thread using the channel app key and a URL from ActionUrlBuilder;
     * on error 0 it caches the content under that key in cacheStore and hands it to resultAdapter.
     * showResult decides whether a toast reports the outcome.
     */
    private void requestDownloadInfo(final boolean showResult) {

        final String key = configManager.getAppKey();
        final String url = ActionUrlBuilder.build(DebugAppDownloadActivity.this, 302, null, null);

        // configManager, cacheStore and resultAdapter must already be set. loadDownloadInfo
        // assigns them before calling this.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ResponseParser response = NaviClient.getInstance(
                        getApplicationContext())
                        .request(NaviClient.getUrls(), 302, key, url);

                if (response != null) {
                    // A non-null response with a nonzero error is ignored silently, even when
                    // showResult is true.
                    if (response.error == 0) {
                        cacheStore.save(key, response.content);

                        resultAdapter.setSync302Result(response.content);

                        if (showResult) {
                            // The worker thread has no Looper, so prepare gives it one for the
                            // toast and loop then runs its message queue; code after loop in run
                            // is not reached until that loop quits.
                            Looper.prepare();
                            ToastHelper.showMessage(DebugAppDownloadActivity.this, R.string.dbg_request_success);
                            Looper.loop();
                        }
                    }

                } else {
                    // A null response counts as failure; with showResult false, as on resume,
                    // nothing is shown.
                    if (showResult) {
                        Looper.prepare();
                        ToastHelper.showMessage(DebugAppDownloadActivity.this, R.string.dbg_request_failed);
                        Looper.loop();

                    }
                }

            }
        }).start();
    }

    private void loadDownloadInfo() {

        // A new instance on each call discards resources and 302 content gathered on earlier
        // resumes until the threads below refill it.
        resultAdapter = new LogUpload.DownloadSync();

        configManager = ChannelConfig.getInstance(this
                .getApplicationContext());
        cacheStore = NaviManager.getInstance(this
                .getApplicationContext());

        // Silent refresh: onResume runs this each time, so no toast is shown here.
        requestDownloadInfo(false);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Cursor cursor = DownloadDatabase.getInstance(
                            DebugAppDownloadActivity.this).queryWhere(null,
                            null);

                    List<DownloadTask> allTask = new ArrayList<DownloadTask>();

                    if (cursor != null) {
                        // Each cursor row is turned into a DownloadTask through toInfo, and the
                        // cursor is closed once all rows are read.
                        while (cursor.moveToNext()) {

                            allTask.add(DownloadDatabase.getInstance(
                                    DebugAppDownloadActivity.this).toInfo(
                                    cursor));
                        }
                        cursor.close();

                        int taskSize = allTask.size();
                        // With no rows, setDownloadResources is not called, so resultAdapter keeps
                        // no resource list.
                        if (taskSize > 0) {
                            String arrays[] = new String[taskSize];

                            // Each task becomes one line of labelled fields in a fixed order, e.g.
                            // a task in state 2 with 500 of 1000 bytes reads "url:… active time:…
                            // category:… md5:… progress:500 vendorendor:… dst:… sizeTotal:1000
                            // completedSize:500 state:2"; progress and completedSize both come
                            // from getCurrentBytes.
                            for (int i = 0; i < taskSize; i++) {

                                String url = "url:" + allTask.get(i).getUrl();
                                String time = TimeUtils.formatTime(allTask.get(i).getRecord().activeTime);
                                String time_ = " active time:" + time;

                                int state = allTask.get(i).getState();
                                String kind = allTask.get(i).getRecord().category;
                                String kind_ = " category:" + kind;
                                String md5 = allTask.get(i).getRecord().md5;
                                String md5_ = " md5:" + md5;
                                long jindu = allTask.get(i).getCurrentBytes();
                                String jindu_ = " progress:" + jindu;

                                String vendor = allTask.get(i).getRecord().vendor;
                                String vendor_ = " vendorendor:" + vendor;

                                String dst = allTask.get(i).getRecord().dst;
                                String dst_ = " dst:" + dst;

                                long size = allTask.get(i).getTotalBytes();
                                String size_ = " sizeTotal:" + size;

                                long completedSize = allTask.get(i).getCurrentBytes();
                                String completedSize_ = " completedSize:" + completedSize;

                                String state_ = " state:" + state;

                                arrays[i] = url + time_ + kind_ + md5_
                                        + jindu_ + vendor_ + dst_ + size_
                                        + completedSize_ + state_;
                            }
                            resultAdapter.setDownloadResources(arrays);

                        }
                    }
                } catch (Exception e1) {
                    // Any failure while reading the database is logged and reported with a toast,
                    // using the same Looper setup as the 302 request thread.
                    Logger.timeTraceError(e1);
                    Looper.prepare();
                    ToastHelper.showMessage(DebugAppDownloadActivity.this, R.string.dbg_load_download_failed);
                    Looper.loop();
                }

            }
        }).start();

        // This part runs on the main thread without waiting for the two worker threads.
        int jsonVersion = PreferenceStore.getInt(
                getApplicationContext(),
                "json_cached");

        setTextById(R.id.debug_version_398, "" + jsonVersion);

        String lastUpdatetime = PreferenceStore.getString(
                getApplicationContext(),
                "json_cached_time");
        // The time is stored as a decimal number string; null or empty leaves the view untouched,
        // and a non-numeric value makes Long.parseLong throw.
        if (lastUpdatetime != null && !"".equals(lastUpdatetime)) {
            String time = TimeUtils.formatTime(Long.parseLong(lastUpdatetime),
                    "yyyy-MM-dd HH:mm:ss");

            setTextById(R.id.debug_version_last_updated_time_398, time);

        }
    }

    private void setupButtons() {
        setClickListener(R.id.debug_app_download, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent adp = new Intent();
                // Implicit broadcast; the screen does nothing more, and whichever receiver handles
                // this action does the work.
                adp.setAction("net.zenvotro.action.START_DOWNLOAD_ACTIVITY");

                sendBroadcast(adp);
            }
        });

        setClickListener(R.id.debug_request_302, new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestDownloadInfo(true);
            }
        });

        setClickListener(R.id.debug_app_submit, new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the download payload is passed and the other arguments are null. The
                // listener maps error 0 to message 0 and 44601 to message 1, and any other code
                // shows nothing.
                submitProtocol = new LogUpload(DebugAppDownloadActivity.this, null, null, null, resultAdapter);
                submitProtocol
                        .setListener(new BaseRequest.ProtocolListener() {
                            @Override
                            public void onProtocolResult(int id,
                                    ResponseParser response, String tag) {
                                switch (response.error) {
                                case 0:
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    messageHandler.sendMessage(msg);

                                    break;
                                case 44601:
                                    Message failureMsg = Message.obtain();
                                    failureMsg.what = 1;
                                    messageHandler.sendMessage(failureMsg);

                                    break;

                                default:

                                    break;
                                }

                            }
                        });
                submitProtocol.sendForced();

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_debug_download_layout);
        initTitleBar();

        setupButtons();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so returning to the screen refreshes the list and starts both
        // threads again.
        loadDownloadInfo();
    }

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity
     * alive; if it has been collected the message is dropped.
     */
    private static class UploadResultHandler extends Handler {

        private final WeakReference<DebugAppDownloadActivity> activityRef;

        public UploadResultHandler(DebugAppDownloadActivity activity) {
            activityRef = new WeakReference<DebugAppDownloadActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            DebugAppDownloadActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case 0:
                    ToastHelper.showMessage(activity, R.string.dbg_upload_success);
                    break;
                case 1:
                    ToastHelper.showMessage(activity, R.string.dbg_upload_failed);
                    break;
                default:
                    break;
                }
            }

        }

    }
}
