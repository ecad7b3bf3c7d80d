/*
 * Shows download progress for one resource and then opens the finished file. onContentReady looks
 * up the resource's config code in the download database. A stored row gives a task that is either
 * opened at once or resumed; a miss sends request 398 for the content list, and
 * ContentQueryCallback takes the first item whose md5 matches. The download manager then reports
 * state and byte progress through the two onProgress callbacks, which redraw the bar and pause
 * button and, on completion, call openDownloadedFile. Files of type 11 or 12 are loaded through a
 * cache and passed by uiHandler to a web content activity; other files get an install intent.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadListener;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.navi.model.DownloadListResponse;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentshare.pagecache.PageCacheManager;
import net.zenvotro.wincrm.frame.contentshare.pagecache.model.PageIndex;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareContentCache;

public class FC_ContShowActivity 
        extends ResourceDownloaderBaseActivity 
        implements View.OnClickListener, 
        DownloadListener, 
        DownloadProgressListener {
    
    /**
     * Obtained from the application context; this activity registers as a listener in onCreate and
     * must remove itself in onDestroy.
     */
    protected DownloadManager downloadManager;
    
    /**
     * Set in onContentReady from the resource config's code, then matched against the res_md5
     * column and against each DownloadItem.md5.
     */
    private String resMd5;
    
    protected DownloadDatabase contentDbHelper;

    private RequestManager requestManager;

    /**
     * Generated once per activity and registered before any request is sent, so the response to
     * request 398 reaches ContentQueryCallback; unregistered in onDestroy.
     */
    private int requestId;

    private ChannelConfig channelConfig;
    
    private View loadingView;
    
    private TextView percentView;
    
    private ProgressBar progressBar;
    
    private TextView warnMsgView;
    
    private ImageView pauseButton;
    
    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone does
     * not keep it in memory.
     */
    private final Handler uiHandler = new WebContentHandler(this);
    
    /**
     * Null until onContentReady or the list query supplies a task; state callbacks replace it with
     * the manager's own instance.
     */
    protected DownloadTask currentTask;
    
    private static class WebContentHandler extends Handler {
        
        private final WeakReference<FC_ContShowActivity> activityRef;
        
        public WebContentHandler(FC_ContShowActivity activity) {
            this.activityRef = new WeakReference<FC_ContShowActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            
            // The reference is null once the activity has been collected, and the message is then
            // dropped.
            FC_ContShowActivity activity = this.activityRef.get();
            
            if (activity != null) {
                // Loading is dismissed before the bundle check, so even an empty message hides it.
                activity.dismissLoading();

                Bundle bundle = msg.getData();
                
                if (bundle.size() == 0) {
                    return;
                }
                
                switch (msg.what) {
                case 12: // 网页内容
                    // When no web content activity is available, nothing is opened and the message
                    // ends here.
                    Class<?> webContentActivity = WinCordovaHelper.getWebContentActivity();
                    
                    if (webContentActivity != null) {
                        Intent intent = new Intent(activity, webContentActivity);
                        intent.putExtras(bundle);
                        // When decorViewMode is set, the jump is made from the parent activity
                        // instead of this one.
                        NaviEngine.doJumpForwardFinish(activity.decorViewMode ? activity.getParent() : activity, intent);
                    }
                    
                    break;
                default:
                    break;
                }
            }
        }
        
    }
    
    /**
     * Loads cached content for type 11 through PageCacheManager and for type 12 through
     * ShareContentCache; other types do nothing. Each success posts a Message whose what is the
     * type, so the navigation runs through uiHandler whatever thread the loader calls back on.
     * Errors only dismiss the loading view.
     */
    private void startShare(final int type, final String localPath, final String contentId, final String contentTitle) {
  
        // 页面缓存内容
        if (11 == type) {
            PageCacheManager.getInstance(this).loadPages(
                    localPath,
                    new PageCacheManager.PageCacheListener() {
                        
                        @Override
                        public void onError(String error) {
                            dismissLoading();
                        }
                        
                        @Override
                        public void onLoaded(String cacheKey, String dataDir, PageIndex index) {
                            // The bundle keys cachekey, contentdir, contentid and contenttitle
                            // become the extras of the intent the handler starts.
                            Message msg = uiHandler.obtainMessage(type);
                            Bundle bd = new Bundle();
                            bd.putString("cachekey", cacheKey);
                            bd.putString("contentdir", dataDir);
                            bd.putString("contentid", contentId);
                            bd.putString("contenttitle", contentTitle);
                            msg.setData(bd);
                            
                            uiHandler.sendMessage(msg);
                        }
                    });
        }
        // 网页内容
        if (12 == type) {
            ShareContentCache.getInstance(this).loadContent(localPath, new ShareContentCache.Callback() {
                @Override
                public void onError(String error) {
                    dismissLoading();
                }
                
                @Override
                public void onSuccess(String res, String dataDir) {
                    // Unlike the page-cache path, this bundle carries no cachekey.
                    Message msg = uiHandler.obtainMessage(type);
                    Bundle bd = new Bundle();
                    bd.putString("contentdir", dataDir);
                    bd.putString("contentid", contentId);
                    bd.putString("contenttitle", contentTitle);
                    msg.setData(bd);
                    uiHandler.sendMessage(msg);
                }
            });
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        contentDbHelper = DownloadDatabase.getInstance(this);
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        // Registered as a DownloadListener, which gives the onSuccess callback; it is removed in
        // onDestroy.
        downloadManager.addListener((DownloadListener) this);
        requestManager = RequestManager.getInstance(this);
        requestId  = RequestManager.generateRequestId();
        requestManager.registerListener(requestId, new ContentQueryCallback());
        channelConfig = ChannelConfig.getInstance(this);
        
        setContentView(R.layout.wincrm_acvt_cont_fc_cont_show);
        loadingView = findViewById(R.id.act_cont_show);
        // Stays hidden until the download listener's onSuccess shows it.
        loadingView.setVisibility(View.INVISIBLE);
        pauseButton = (ImageView) findViewById(R.id.act_cont_show_pause);
        pauseButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.act_cont_show_progress_dil);
        // A maximum of 100 matches the percentage computed in the byte-progress callback.
        progressBar.setMax(100);
        warnMsgView = (TextView) findViewById(R.id.act_cont_show_warn_msg);
        percentView = (TextView) findViewById(R.id.act_cont_show_warn_much);
        percentView.setText("0%");

        findViewById(R.id.act_cont_show_btn_close).setOnClickListener(this);
    }
    
    /**
     * Tasks match by URL, so a different object for the same download still counts; the result is
     * false when either task is null or the current URL is empty.
     */
    private boolean isCurrentTask(DownloadTask task) {
        return currentTask != null && !TextUtils.isEmpty(currentTask.getUrl())
                && task != null && currentTask.getUrl().equals(task.getUrl());
    }
    
    private void updatePauseButton() {
        // Called from download callbacks, so the icon change is posted to the main thread. State 2
        // shows the stop icon; states 1, 4, 6 and a null task show the start icon; any other state
        // leaves the icon as it is.
        UtilsThread.getMainHandler().post(new Runnable() {
            
            @Override
            public void run() {
                if (currentTask == null) {
                    pauseButton.setImageResource(R.drawable.wincrm_btn_fc_cont_show_start);
                } else {
                    switch(currentTask.getState()) {
                    case 1:
                        pauseButton.setImageResource(R.drawable.wincrm_btn_fc_cont_show_start);
                        break;
                    case 2: // 下载中
                        pauseButton.setImageResource(R.drawable.wincrm_btn_fc_cont_show_stop);
                        break;
                    case 4:
                    case 6:
                        pauseButton.setImageResource(R.drawable.wincrm_btn_fc_cont_show_start);
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }
    
    private void openDownloadedFile() {
        if (currentTask != null) {
            // The type comes from the file path: 11 and 12 go to startShare with the record's id
            // and info as content id and title, and any other type opens an install intent for the
            // file.
            int type = ApkInfoUtils.getFileType(getApplicationContext(), currentTask.getFilePath());
            switch (type) {
            case 11:
            case 12:
                startShare(type, currentTask.getFilePath(), currentTask.getRecord().id, currentTask.getRecord().info);
                break;
            default:
                NaviEngine.doJumpForwardFinish(this, ApkInfoUtils.getInstallIntent(getApplicationContext(), currentTask.getFilePath()));
                break;
            }
        }
        
    }
    
    /**
     * A task the manager already holds is resumed. Otherwise the manager creates it. In both cases
     * this activity listens for progress on it.
     */
    private void startDownload() {
        if (currentTask != null) {
            // The loading view is hidden before the manager is asked to run the task.
            dismissLoading();
            
            // Lookup is by URL, so a task the manager already tracks is resumed rather than
            // created twice.
            DownloadTask curtask = downloadManager.findTask(currentTask.getUrl());
            if (curtask != null) {
                downloadManager.changeTaskState(currentTask, true);
            } else {
                downloadManager.createTask(currentTask);
            }
            // Progress listeners on the task are removed in onDestroy through
            // removeProgressListeners.
            downloadManager.addProgressListener(currentTask, this);
        }
        
    }
    
    /**
     * Handles the content-list response for request 398 and turns the matching item into
     * currentTask.
     */
    private class ContentQueryCallback implements ChannelListener {

        @Override
        public void onResponse(int requestCode, 
                int statusCode, 
                ResponseParser parser, 
                String url) {
            
            // Responses with no parser, or with a non-null url, are ignored.
            if ((parser == null) || (url != null)) {
                return;
            }
            
            switch (requestCode) {
            case 398:
                
                // 无网络
                if (parser.error == -1) {
                    ToastHelper.showMessage(FC_ContShowActivity.this, R.string.load_acvt_no_nw);
                }
                // 交易失败的一般处理
                else if (parser.error != 0) {
                    String errMsg = ErrorCodes.getErrorMessage(parser.error);
                    if (!TextUtils.isEmpty(errMsg)) {
                        ToastHelper.showMessage(FC_ContShowActivity.this, errMsg);
                    }
                } else if (parser.error == 0) {
                    
                    DownloadListResponse response = new DownloadListResponse();
                    response.parse(parser.content);
                    
                    // Only the first item whose md5 equals resMd5 is used; when none matches, no
                    // task is created and no download starts.
                    for (final DownloadItem item : response.downloads) {
                        if (item.md5.equals(resMd5)) {
                            currentTask = new DownloadTask(item, null, 
                                    item.type, 
                                    item.fileType);
                            
                            // The tip text is set on the main thread, while startDownload runs
                            // directly on the callback's thread.
                            UtilsThread.getMainHandler().post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    warnMsgView.setText(getString(R.string.download_fc_cont_show_tips, item.info));
                                }
                            });
                            
                            startDownload();
                            
                            break;
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
    }
    
    @Override
    public void onSuccess() {
        // Reveals the progress area, which onCreate hides at start.
        loadingView.setVisibility(View.VISIBLE);
        
    }
    
    @Override
    public void onProgress(DownloadTask task, int status, int errCode) {
        if (isCurrentTask(task)) {
            switch (status) {
            case 1:
                // Status 1 adopts the reported task. When errCode is 0 it runs
                // startDownload again to resume it.
                dismissLoading();
                currentTask = task;
                updatePauseButton();
                if (errCode == 0) {
                    startDownload();
                }
                break;
            case 2: // 下载中
                updatePauseButton();
                break;
            // Completion adopts the reported task but opens the file only when errCode is 0.
            case 8: // 下载完成
                currentTask = task;
                if (errCode == 0) {
                    openDownloadedFile();
                }
                break;
            case 4:
            case 6:
                updatePauseButton();
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    public void onProgress(final DownloadTask task, 
            long value, long total, long kb, long speed) {
        
        if (isCurrentTask(task)) {
            // The percentage uses the task's own byte counters, not the value and total arguments.
            // For example, 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50;
            // multiplying as a long keeps the product from overflowing an int.
            UtilsThread.getMainHandler().post(new Runnable() {
                
                @Override
                public void run() {
                    int percent = (int) ((task.getCurrentBytes() * 100) / task.getTotalBytes());
                    progressBar.setProgress(percent);
                    percentView.setText(percent + "%");
                }
            });
        }
    }
    
    @Override
    protected void onContentReady() {
        // Three cases go straight back: no current resource, an empty code, or a null cursor.
        if (getCurrentResource() == null) {
            NaviEngine.doJumpBack(this);
        } else {
            resMd5 = getCurrentResource().getConfig().getSapCode();
            
            if (TextUtils.isEmpty(resMd5)) {
                NaviEngine.doJumpBack(this);
            } else {
                Cursor cursor = contentDbHelper.queryWhere(
                        "res_md5=?", 
                        new String[] {resMd5});
                                
                if (cursor == null) {
                    NaviEngine.doJumpBack(this);
                } else {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            // Only the first matching row is read; its res_url is the key the
                            // download manager tracks tasks by.
                            String resUrl = cursor.getString(cursor
                                    .getColumnIndex("res_url"));
                            // A live task from the manager is preferred, so its state reflects a
                            // download already running; otherwise the task is built from the
                            // stored row.
                            currentTask = downloadManager.findTask(resUrl);
                            
                            if (currentTask == null) {
                                currentTask = contentDbHelper.toInfo(cursor);
                            }
                            
                            // A task counts as finished when its state is 8 or its byte counts are
                            // equal. For example, 7,000,000 of 7,000,000 bytes opens the file
                            // without downloading, and a row with both counts at 0 also takes this
                            // branch.
                            if (currentTask.getState() == 8
                                || (currentTask.getTotalBytes() == currentTask.getCurrentBytes())) {
                                
                                openDownloadedFile();

                            } else {
                                startDownload();
                            }
                        }
                    } else { // 如果数据库中找不到当前下载的资源
                        
                        // 获得内容全部列表
                        String url = ActionUrlBuilder.buildDownloadParams("multimedia", "0", null, null);
                        
                        requestManager.sendRequest(requestId, 398,
                            channelConfig.getServerUrl(), url, true);
                    }
                    
                    // The cursor is closed on both branches, including after the list request has
                    // been sent.
                    cursor.close();
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from a started activity finishes this one, whatever the request or result
        // code.
        finish();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.act_cont_show_pause) {
            if (currentTask != null) {
                // States 1, 4 and 6 resume the task and state 2 stops it; the icon changes later,
                // when the state callback arrives and calls updatePauseButton.
                switch(currentTask.getState()) {
                case 1:
                case 4:
                case 6:
                    downloadManager.changeTaskState(currentTask, true);
                    break;
                case 2: // 下载中
                    downloadManager.stopTask(currentTask);
                    break;
                default:
                    break;
                }
            }
        } else if (id == R.id.act_cont_show_btn_close) {
            NaviEngine.doJumpBack(this);
        }
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            // Progress listeners are removed only when a task was ever set; the download and
            // request listeners are always removed.
            downloadManager.removeProgressListeners(currentTask);
        }
        downloadManager.removeListener((DownloadListener) this);
        requestManager.unregisterListener(requestId);
    }
    
}
