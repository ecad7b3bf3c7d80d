/*
 * Builds a debug screen that shows the monitoring box's network and status details and gathers
 * them into one LogUpload.BoxInfo record for upload. onCreate fills the screen through
 * showBoxInfo, which creates that record and starts background requests for the box's remaining
 * time, the 398 content and the 302 content. Each request fills its own field of the record when
 * its callback arrives. Worker threads do not touch views directly: results that change the screen
 * or show a toast are posted as MSG_* codes to a Handler bound to the main thread. The 302 request
 * and the ping check instead show their toasts on their own threads by preparing a Looper there.
 * The submit button sends whatever the record holds at the moment it is pressed.
 */
package net.zenvotro.wincrm.frame.debug;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.LogUpload;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box2.BoxInfoRequest;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.box2.ContentRequest;
import net.zenvotro.winbase.box2.EmptyRequest;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.db.NaviManager;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.task.BackgroundTask;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.wincrm.R;

/**
 * 监控中心的设备信息上报界面
 */
public class DebugBoxInfoActivity extends WinStatBaseActivity {

    /**
     * Log tag used when the network check in isNetworkConnected fails with an exception.
     */
    private static final String TAG = DebugBoxInfoActivity.class.getSimpleName();

    /**
     * Created during field initialisation, which Android performs on the main thread, so the
     * no-argument Handler binds to the main looper and handleMessage may update views.
     */
    private Handler messageHandler = new BoxInfoHandler(this);

    /**
     * Stores the title bar in the titleBar field, makes its back button finish this activity and
     * sets the title text; the layout must already be set so that findViewById finds the bar.
     */
    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugBoxInfoActivity.this.finish();
            }
        });
        titleBar.setTitle(this.getString(R.string.dbg_box_info));
    }

    /**
     * 请求盒子信息
     */
    private void requestBoxInfo(final boolean hasMessage){
        // Both singletons are looked up again on each call and kept in fields, because the worker
        // thread below writes through boxInfoStore.
        boxSettings = ChannelConfig.getInstance(this.getApplicationContext());
        boxInfoStore = NaviManager.getInstance(this.getApplicationContext());

        // 获取注册码
        final String regCode = boxSettings.getAppKey();
        // 获取302链接
        final String action302 = ActionUrlBuilder.build(this, 302, null, null);

        // sendRequest returns its parser directly, so it runs on a new thread to keep network work
        // off the main thread; regCode and action302 are computed before the thread starts and
        // captured as finals.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager requestMgr = RequestManager.getInstance(DebugBoxInfoActivity.this.getApplicationContext());
                ResponseParser parser = requestMgr.sendRequest(RequestManager.getDefaultServer(), 302, regCode, action302);
                if (parser != null) {
                    // Only error 0 is handled: any other code leaves the store and reportData
                    // untouched and shows no toast, even when hasMessage is true.
                    switch (parser.error) {
                        case 0:
                            // 请求成功更新本地302
                            boxInfoStore.save(regCode, parser.content);
                            // reportData is created in showBoxInfo before the startup call,
                            // so it is never null here.
                            reportData.setNaviFileInfo(parser.content);
                            // 是否提示
                            if (hasMessage) {
                                // A toast needs a thread with a Looper, so prepare gives this
                                // worker one; loop then processes its queue and does not return
                                // until the looper quits, so nothing placed after it in this
                                // branch would run.
                                Looper.prepare();
                                ToastHelper.showMessage(DebugBoxInfoActivity.this, R.string.dbg_request_success);
                                Looper.loop();
                            }
                            break;
                    }
                } else {
                    // 是否提示
                    if (hasMessage) {
                        // A null parser is treated as failure, and the toast is shown from this
                        // worker thread through its own Looper, as in the success branch.
                        Looper.prepare();
                        ToastHelper.showMessage(DebugBoxInfoActivity.this, R.string.dbg_request_failed);
                        Looper.loop();
                    }
                }
            }
        }).start();
    }


    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep a
     * finished activity in memory; a message that arrives after the activity has been collected is
     * dropped.
     */
    private static class BoxInfoHandler extends Handler {

        private final WeakReference<DebugBoxInfoActivity> activityRef;

        public BoxInfoHandler(DebugBoxInfoActivity activity) {
            activityRef = new WeakReference<DebugBoxInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugBoxInfoActivity theActivity = activityRef.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case MSG_REMAIN:
                        // msg.obj must be a Long, as sent by requestRemainingTime. Integer division
                        // truncates, so 3599 gives "59" and 3600 gives "60".
                        long remianTime = (Long) (msg.obj);
                        String strTime = String.valueOf(remianTime / 60L);
                        // Runs on the main thread, so the text view can be set here, and the same
                        // minute string is copied into reportData.
                        theActivity.setTextById(R.id.debug_box_internet_left_time, strTime);
                        theActivity.reportData.setRemindTime(strTime);
                        break;
                    case MSG_DELETE_SUCCESS:
                        ToastHelper.showMessage(theActivity, R.string.dbg_delete_mac_success);
                        break;
                    case MSG_DELETE_FAILED:
                        ToastHelper.showMessage(theActivity, R.string.dbg_delete_mac_failed);
                        break;
                    case MSG_UPLOAD_SUCCESS:
                        ToastHelper.showMessage(theActivity, R.string.dbg_upload_success);
                        break;
                    case MSG_UPLOAD_FAILED:
                        ToastHelper.showMessage(theActivity, R.string.dbg_upload_failed);
                        break;
                }
            }
        }
    }

    /**
     * Codes placed in msg.what by the background callbacks and read by BoxInfoHandler; each must
     * stay distinct.
     */
    private static final int MSG_REMAIN = 0;
    private static final int MSG_DELETE_SUCCESS = 1;
    private static final int MSG_DELETE_FAILED = 2;
    private static final int MSG_UPLOAD_SUCCESS = 3;
    private static final int MSG_UPLOAD_FAILED = 4;

    /**
     * Set once in showBoxInfo from BoxManager.isBoxReady and checked again by downloadJson, so the
     * 398 button only shows a toast when no box was ready at startup.
     */
    private boolean boxAvailable;

    private TitleBarView titleBar;
    private NaviManager boxInfoStore;
    private ChannelConfig boxSettings;
    /**
     * Replaced with a new instance each time the submit button is pressed.
     */
    private LogUpload protocolRequest; // 日志上传相关请求
    private LogUpload.BoxInfo reportData; // 上报数据结构

    /**
     * Source that measureDownloadSpeed downloads from; the measured rate is written onto the speed
     * button.
     */
    private final String internetTestUrl = "http://www.163.com";
    /**
     * Stays empty when the box status matches none of the four codes handled in showBoxInfo.
     */
    private String boxTypeText = "";



    /**
     * Creates reportData, which every background callback and the submit button later write to or
     * read, so it must run before them. If no WifiInfo is available, the SSID shown and reported
     * is the empty string.
     */
    private void showBoxInfo() {
        reportData = new LogUpload.BoxInfo();
        // 获取网络名称，Mac地址, IP地址
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            wifiInfo.getMacAddress();
            Formatter.formatIpAddress(wifiInfo.getIpAddress());
        }

        setTextById(R.id.debug_wifi_ssid, ssid);
        reportData.setSsid(ssid);

        // 打印302地址
        String navi = Preferences.getString(this, "302");
        // The stored "302" preference is shown here for display only and is not put into
        // reportData.
        setTextById(R.id.debug_navi, navi);

        // 提取盒子信息，进行分析
        BoxManager boxMgr = BoxManager.getInstance(this);
        boxAvailable = boxMgr.isBoxReady();

        // 有盒子才请求盒子剩余时间和398信息
        if (boxAvailable) {
            // Both calls return as soon as their threads start, so their results reach reportData
            // later, after this method has set the SSID and box type.
            requestRemainingTime();
            downloadJson(false);
        }

        int boxStatus = boxMgr.getBoxStatus();
        // Maps BoxManager status codes to display strings; for example, status 2 gives
        // dbg_box_type_has_network. The chosen text is both shown and put into reportData.
        switch (boxStatus) {
            case 0: {
                boxTypeText = getString(R.string.dbg_box_type_invalid_group);
                break;
            }
            case 2: {
                boxTypeText = getString(R.string.dbg_box_type_has_network);
                break;
            }
            case 1: {
                boxTypeText = getString(R.string.dbg_box_type_no_network);
                break;
            }
            case -1: {
                boxTypeText = getString(R.string.dbg_box_type_unknown);
                break;
            }
        }
        // 盒子类型
        setTextById(R.id.debug_box_type, boxTypeText);
        reportData.setBoxType(boxTypeText);

        // 请求302信息
        requestBoxInfo(false);
    }

    /** 下载398文件 */
    private void downloadJson(final boolean isJump2Detail) {
        // isJump2Detail is true for the 398 button, which opens the detail screen with the
        // content, and false at startup, when the content is only recorded.
        if (boxAvailable)  {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 定义异步请求WS
                    ContentRequest contentRequest = new ContentRequest(DebugBoxInfoActivity.this.getApplicationContext());
                    // The error code is not checked: the message is logged, stored in reportData
                    // and, when requested, passed to the detail screen whatever its value.
                    contentRequest.setListener(new BoxRequest.ResponseListener() {
                        @Override
                        public void onResult(int protocol, int error, String message) {
                            logDebugCreate(message);
                            reportData.setJsonStrOf398(message);
                            if (isJump2Detail) {
                                Intent it = new Intent(DebugBoxInfoActivity.this, DebugDetailInfoActivity.class);
                                // The "json" key must match the one DebugDetailInfoActivity reads.
                                it.putExtra("json", message);
                                NaviEngine.doJumpForward(DebugBoxInfoActivity.this, it);
                            }
                        }
                    });
                    contentRequest.sendAsync();
                }
            }).start();
        } else {
            // Reuses the unknown-box-type string as the message shown when no box is ready.
            ToastHelper.showMessage(this, R.string.dbg_box_type_unknown);
        }
    }

    /**
     * 判断网络是否可用，需在子线程中调用
     */
    private boolean isNetworkConnected(Context context) {
        // Returns true only if the system reports a network and one of the URLs answers HTTP 200.
        // The connection blocks, so on the main thread Android would throw
        // NetworkOnMainThreadException.
        boolean reachable = false;
        //中国首选 百度
        String[] urls = {"http://www.baidu.com"};
        if (NetworkUtils.isNetworkAvailable(context)) {
            HttpURLConnection conn = null;
            // Each URL is tried in turn until one answers 200; an exception is logged and the next
            // URL is tried, and the connection is closed in finally on every pass.
            for (String url : urls) {
                try {
                    conn = (HttpURLConnection) (new URL(url).openConnection());
                    conn.setRequestProperty("Connection", "close");
                    // Only the connect step is limited to one second.
                    conn.setConnectTimeout(1000);//连接超时
                    NetworkUtils.appendUserAgentToConnection(conn);
                    conn.connect();
                    // Any status other than 200 counts as unreachable.
                    reachable = conn.getResponseCode() == 200;
                    if (reachable)
                        break;
                } catch (MalformedURLException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (IOException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }

        return reachable;
    }

    /**
     * Starts a BoxInfoRequest from a worker thread. On error 0 the time is posted to the handler
     * as MSG_REMAIN; on any other error nothing is shown.
     */
    private void requestRemainingTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BoxInfoRequest boxInfoRequest = new BoxInfoRequest(DebugBoxInfoActivity.this);
                boxInfoRequest.setListener(new BoxRequest.ResponseListener() {
                    @Override
                    public void onResult(int protocol, int error, String message) {
                        if (error == 0) {
                            long time = boxInfoRequest.getTime();
                            Message msg = Message.obtain();
                            msg.what = MSG_REMAIN;
                            // Autoboxed to Long, the type handleMessage casts msg.obj back to.
                            msg.obj = time;
                            messageHandler.sendMessage(msg);
                        }
                    }
                });
                boxInfoRequest.sendAsync();
            }
        }).start();
    }

    /**
     * Wires the six debug buttons; each one does its work on another thread or through an async
     * request and reports back by toast.
     */
    private void setupButtons() {
        // 下载测速
        setClickListener(R.id.debug_download_speed, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                measureDownloadSpeed();
            }
        });

        // 盒子倒计时
        setClickListener(R.id.debug_box_internet_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EmptyRequest outcome is posted as MSG_DELETE_SUCCESS or MSG_DELETE_FAILED,
                // which show the delete-mac toasts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final EmptyRequest request = new EmptyRequest(DebugBoxInfoActivity.this);
                        request.setListener(new BoxRequest.ResponseListener() {
                            @Override
                            public void onResult(int protocol, int error, String message) {
                                if (error == 0) {
                                    // 请求成功
                                    Message msg = Message.obtain();
                                    msg.what = MSG_DELETE_SUCCESS;
                                    messageHandler.sendMessage(msg);
                                } else {
                                    // 请求失败
                                    Message msg = Message.obtain();
                                    msg.what = MSG_DELETE_FAILED;
                                    messageHandler.sendMessage(msg);
                                }
                            }
                        });
                        request.sendAsync();
                    }
                }).start();
            }
        });

        // 检测Ping
        setClickListener(R.id.debug_ping, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check blocks, so it runs on its own thread and shows the result
                // toast through a Looper prepared there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isNetworkConnected(DebugBoxInfoActivity.this)) {
                            Looper.prepare();
                            ToastHelper.showMessage(DebugBoxInfoActivity.this,"network is connected");
                            Looper.loop();
                        } else {
                            Looper.prepare();
                            ToastHelper.showMessage(DebugBoxInfoActivity.this,"network is disconnect");
                            Looper.loop();
                        }
                    }
                }).start();
            }
        });

        // 请求302
        setClickListener(R.id.debug_request_302, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes the request show a toast with its outcome.
                requestBoxInfo(true);
            }
        });

        // 下载398
        setClickListener(R.id.debug_download_398json, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true opens the detail screen once the content arrives.
                downloadJson(true);
            }
        });

        // 相关信息上报
        setClickListener(R.id.debug_app_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new LogUpload is built on each press with reportData in the BoxInfo position,
                // so it sends whatever fields the earlier callbacks have filled by that time.
                protocolRequest = new LogUpload(DebugBoxInfoActivity.this, null, reportData, null, null);
                protocolRequest.setListener(new BaseRequest.ProtocolListener() {
                    @Override
                    public void onProtocolResult(int error, ResponseParser parser, String msg) {
                        // The switch reads parser.error, not the error argument: 0 shows success,
                        // 44601 shows failure, and any other code shows nothing.
                        switch (parser.error) {
                            case 0:
                                Message successMsg = Message.obtain();
                                successMsg.what = MSG_UPLOAD_SUCCESS;
                                messageHandler.sendMessage(successMsg);
                                break;
                            case 44601:
                                Message failureMsg = Message.obtain();
                                failureMsg.what = MSG_UPLOAD_FAILED;
                                messageHandler.sendMessage(failureMsg);
                                break;
                        }
                    }
                });
                protocolRequest.sendForced();
            }
        });
    }

    /** 下载测速 */
    private void measureDownloadSpeed() {
        // The speed button itself is the view the progress text goes to; the prefix string is read
        // here on the main thread before the task starts.
        final TextView speedView = (TextView) findViewById(R.id.debug_download_speed);
        final String speedPrefix = getString(R.string.dbg_download_speed);

        new BackgroundTask() {
            @Override
            public void onBackground() {
                final StreamDownloader.TextProgressListener listener =
                        new StreamDownloader.TextProgressListener(speedView) {
                            @Override
                            protected String transform(String text) {
                                // For example, the text "120" becomes the prefix followed by
                                // ":(120k/s)".
                                return speedPrefix + ":(" + text + "k/s)";
                            }
                        };

                StreamDownloader downloader = new StreamDownloader();
                downloader.readWithProgress(internetTestUrl, listener);
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout comes first, then the title, then showBoxInfo (which
        // creates reportData), then the button listeners that read reportData.
        setContentView(R.layout.wincrm_acvt_debug_boxinfo_layout);

        // 初始化标题
        initTitleBar();

        // 初始化盒子信息
        showBoxInfo();
        // 初始化按钮事件
        setupButtons();
    }
}
