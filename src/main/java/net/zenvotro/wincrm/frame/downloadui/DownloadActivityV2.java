/*
 * Shows the download center: a list of download tasks from the shared download manager, with
 * per-row context actions and a drop-down menu of bulk actions. onCreate registers a request
 * listener and a download listener and reads the optional "url" and "outside" extras. The first
 * onResume posts message 1, which fills the list with either the single task for that url or every
 * unfinished task. A refresh either starts DownloadBoxService or runs a chain of requests on one
 * request id: navigation data, then action config, then one download request per category. The
 * refresh progress dialog stays up until message 2 dismisses it, and download events for states 1
 * and 7 without error dismiss it and reload the list.
 */
package net.zenvotro.wincrm.frame.downloadui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.DropDownMenu;
import net.zenvotro.component.widget.DropDownMenu.MenuItem2;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.download.DownloadBoxService;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadPrefs;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ActionUrlBuilder;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.ActionConfig;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;

public class DownloadActivityV2 extends ListActivity {

    private static final String TAG = DownloadActivityV2.class.getSimpleName();

    /**
     * Holds the rows shown in the list; message 1 replaces its items, and the context menu and row
     * clicks read tasks from it by position.
     */
    private DownloadListAdapter adapter;
    private DownloadManager downloadManager;

    /**
     * When set from the "url" extra, the list shows only the task with this url instead of all
     * unfinished tasks.
     */
    private String downloadUrl = null;
    /**
     * Created in onCreate on the main thread, so MessageCallback runs there: what 1 rebuilds the
     * list and what 2 dismisses the refresh dialog. Request and download callbacks post here
     * instead of touching views themselves.
     */
    private Handler handler;

    /**
     * Limits the automatic list load to the first onResume; later reloads come from download
     * events through message 1.
     */
    private boolean firstResume = true;
    // whether the activity is started from outside the application
    private boolean fromOutside = false;

    private TitleBarView titleBar;

    private RequestManager requestManager;
    /**
     * The single id under which ServiceCallback is registered; every request in the refresh chain
     * is sent with it, and onDestroy unregisters it.
     */
    private int requestId;
    /**
     * ChannelConfig singleton that stores the navigation response and supplies the server url for
     * the later requests of the refresh chain.
     */
    private ChannelConfig taskManager;
    /**
     * Null until the first refresh; each refresh creates a new dialog here, and message 2
     * dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Rebuilt on every click of the more button, so its items always come from buildMoreMenuItems.
     */
    private DropDownMenu popupMenu;

    /**
     * Added to the shared download manager in onCreate and removed from it in onDestroy.
     */
    private DownloadListener downloadListener = new DownloadListener();

    private Button moreButton;
    
    /**
     * Only reacts to the more button; the menu is anchored to the clicked view.
     */
    private OnClickListener moreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.download_more) {
                popupMenu = new DropDownMenu(DownloadActivityV2.this);
                popupMenu.setItems(buildMoreMenuItems());
                popupMenu.setOnItemClickListener(menuItemClickListener);
                popupMenu.show(v);
            }
        }
    };
    
    private OnItemClickListener menuItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The action is picked by the id set in buildMoreMenuItems, not by the row position;
            // ids 0, 1 and 2 match the three entries built there.
            int menuId = ((DropDownMenu.MenuItem2)parent.getAdapter().getItem(position)).id;
            switch (menuId) {
                case 0:
                    // Same statistics event and refresh as the title bar's right button, which is
                    // shown instead of this menu when the list is empty.
                    WinStatUtils.addEventById(DownloadActivityV2.this, "DOWNLOAD_REFRESH");
                    refreshDownloads();
                    break;
                case 1:
                    downloadManager.ensureLooperAlive();
                    break;
                case 2:
                    // Passes true for all tasks at once rather than acting on a single row.
                    downloadManager.changeAllTaskStates(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * called on exit when the activity was started from outside the application
     */
    private void onOutsideExit() {
    }
    
    /**
     * update context menu according to the task state
     */
    private void updateContextMenu(ContextMenu menu, int position) {
        // Only turns menu items on, never off, so any item not set visible here keeps the
        // visibility from the menu resource. For example, a task in state 4 gets resume and stop,
        // state 8 gets open, and states not listed (such as 5, 7 or 9) get delete only; delete is
        // shown for every state.
        DownloadTask task = (DownloadTask)adapter.getItem(position);
        switch(task.getState()) {
            case 0: {
                menu.findItem(R.id.item_start).setVisible(true);
                break;
            }
            case 1: {
                menu.findItem(R.id.item_start).setVisible(true);
                break;
            }
            case 2: {
                menu.findItem(R.id.item_pause).setVisible(true);
                menu.findItem(R.id.item_stop).setVisible(true);
                break;
            }
            case 3: {
                menu.findItem(R.id.item_pause).setVisible(true);
                menu.findItem(R.id.item_stop).setVisible(true);
                break;
            }
            case 4: {
                menu.findItem(R.id.item_resume).setVisible(true);
                menu.findItem(R.id.item_stop).setVisible(true);
                break;
            }
            case 6: {
                menu.findItem(R.id.item_start).setVisible(true);
                break;
            }
            case 8: {
                menu.findItem(R.id.item_open).setVisible(true);
                break;
            }
            default:
                break;
        }
        menu.findItem(R.id.item_delete).setVisible(true);
    }
    
    /**
     * update visibility of "Refresh" button according to update status
     */
    private void updateButtonVisibility() {
        // With no adapter or an empty list, the more button is hidden and the title bar's right
        // button becomes a refresh button, so a refresh stays reachable whether or not tasks are
        // listed.
        int items = adapter == null ? 0 : adapter.getCount();
        if (items > 0) {
            moreButton.setVisibility(View.VISIBLE);
            titleBar.setRightBtnVisiable(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            titleBar.setRightBtnVisiable(View.VISIBLE);
            titleBar.setRightBtnTitle(getString(R.string.download_refresh_label));
        }
    }

    /**
     * container for download activity menu items
     * items included: (1) refresh (2) stop all (3) start all
     */
    private List<MenuItem2> buildMoreMenuItems() {
        
        // The entry ids 0, 1 and 2 are what menuItemClickListener switches on; the order here sets
        // the order shown in the drop-down.
        List<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        
        MenuItem2 item = new MenuItem2();
        item.id = 0;
        item.text = getResources().getString(R.string.download_refresh_label);
        menuItems.add(item);
        
        
        item = new MenuItem2();
        item.id = 1;
        item.text = getResources().getString(R.string.download_stopall_label);
        menuItems.add(item);
        
        item = new MenuItem2();
        item.id = 2;
        item.text = getResources().getString(R.string.download_startall_label);
        menuItems.add(item);
        
        return menuItems;
    }
    
    /**
     * start the box service or request the navigation data, and show the refresh dialog
     */
    private void refreshDownloads() {
        // Box status 1 or 2 hands the refresh to DownloadBoxService; any other status starts the
        // request chain with the navigation request, tagged -1 so ServiceCallback runs its first
        // step.
        switch(BoxManager.getInstance(getApplicationContext()).getBoxStatus()) {
            case 1: 
            case 2: {
                Intent intent = new Intent(DownloadActivityV2.this, DownloadBoxService.class);
                startService(intent);
                break;
            }
            default: {
                requestManager.sendRequest(requestId, -1, 
                        ConfigProperties.getInstance().getProperty("NAVI_ADDRESS"), null, false);
            }
        }
        
        // The dialog is shown on both paths and is dismissed only through message 2, posted either
        // by the request chain or by a download event.
        progressDialog = new ProgressDialog(DownloadActivityV2.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(R.string.download_refresh_label);
        progressDialog.setMessage(getString(R.string.download_refresh_msg));
        progressDialog.show();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the list's context menu info, which matches the menu
        // registered on the list view in onCreate.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        DownloadTask task = (DownloadTask) adapter.getItem(position);
        int itemId = item.getItemId();
        if (itemId == R.id.item_start) {
            // The list passes 1 as the second argument to start and resume, where the detail
            // screen passes 0 for the same actions.
            downloadManager.startTask(task, 1);
        } else if (itemId == R.id.item_pause) {
            downloadManager.pauseTask(task);
        } else if (itemId == R.id.item_resume) {
            downloadManager.resumeTask(task, 1);
        } else if (itemId == R.id.item_stop) {
            downloadManager.stopTask(task);
        } else if (itemId == R.id.item_open) {
            ApkInfoUtils.openFile(this, new File(task.getFilePath()));
        } else if (itemId == R.id.item_delete) {
            downloadManager.destroyTask(task);
        }

        // Returns the superclass result after handling the item.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Window features have to be requested before setContentView, otherwise the framework
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_cmmn_download_layout);
        
        titleBar = (TitleBarView)findViewById(R.id.title_bar);
        
        // One listener is registered under one id, and every request in the chain reuses that id.
        // onResponse tells the steps apart by the value sent as the second sendRequest argument (-1,
        // 302, 398).
        requestManager = RequestManager.getInstance(this);
        requestId = RequestManager.generateRequestId();
        requestManager.registerListener(requestId, new ServiceCallback());
        
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        // Paired with removeListener in onDestroy; the listener is an inner class that holds this
        // activity.
        downloadManager.addListener(downloadListener);

        handler = new Handler(new MessageCallback());
        
        Intent intent = getIntent();

        // The "url" extra switches the list to single-task mode, and "outside" marks a launch from
        // outside the application, checked in onDestroy.
        if (intent != null) {
            downloadUrl = intent.getStringExtra("url");
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                downloadUrl = bundle.getString("url");
            }

            fromOutside = intent.getBooleanExtra("outside", false);
        }

        adapter = new DownloadListAdapter(this);

        setListAdapter(adapter);
        // Makes long presses on list rows call onCreateContextMenu.
        registerForContextMenu(getListView());

        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(DownloadActivityV2.this, 1);
            }
        });
        
        titleBar.setTitle(getString(R.string.download_center));
        // The more button and the title bar's right button are toggled against each other by
        // updateButtonVisibility.
        moreButton = (Button)findViewById(R.id.download_more);
        moreButton.setOnClickListener(moreClickListener);
        

        titleBar.setRightBtnListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WinStatUtils.addEventById(DownloadActivityV2.this, "DOWNLOAD_REFRESH");
                refreshDownloads();
            }
        });

        // Needed before any refresh, because ServiceCallback stores the navigation data in it and
        // reads the server url from it.
        taskManager = ChannelConfig.getInstance(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        // Only the list gets the download item menu; the inflated menu is then trimmed to the
        // long-pressed row's task state.
        if (view.getId() == android.R.id.list) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wincrm_download_item_menu, menu);
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            updateContextMenu(menu, info.position);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        
        // Unregistering stops further request callbacks from reaching this destroyed activity and
        // its handler.
        requestManager.unregisterListener(requestId);
        downloadManager.removeListener(downloadListener);

        if (true == fromOutside) {
            onOutsideExit();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Logger.debugObjects(new Object[] { TAG, "item: " + position + " has been clicked" });
        // a tap on a task opens its detail screen, which finds the task by its url
        Intent intent = new Intent(this, DownloadDetailActivity.class);
        intent.putExtra("url", ((DownloadTask) adapter.getItem(position)).getUrl());
        NaviEngine.doJumpForward(this, intent);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The list load is posted to the handler rather than run inline, so it runs after onResume
        // returns; firstResume is cleared so later resumes do not reload.
        if (true == this.firstResume) {
            handler.sendEmptyMessage(1);
            firstResume = false;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // local inner class definition
    // ////////////////////////////////////////////////////////////////////////////////////////
    private class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // With a url, the list holds only the manager's task for it; otherwise it holds every
            // task whose current bytes differ from its total bytes, so a task at 40 of 100 bytes
            // is listed and one at 100 of 100 is not.
            switch (msg.what) {
                case 1: {
                    List<DownloadTask> tasks = new ArrayList<DownloadTask>();
                    if (downloadUrl != null) {
                        tasks.add(downloadManager.findTask(downloadUrl));
                    } else {
                        for (DownloadTask task : downloadManager.getAllTasks2()) {
                            // just show the unfinished tasks
                            if (task.getCurrentBytes() != task.getTotalBytes()) {
                                tasks.add(task);
                            }
                        }
                    }
                    adapter.setItems(tasks);
                    adapter.notifyDataSetChanged();
                    // Runs after the new items are set, so the button choice sees the new count.
                    updateButtonVisibility();
                    break;
                }
                case 2: {
                    // Guarded because message 2 also comes from download events when no refresh
                    // dialog was ever shown or it was already dismissed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }
    
    private class ServiceCallback implements ChannelListener {
        @Override
        public void onResponse(int reqId, int statusCode, ResponseParser response, String notice) {
            if (response != null && notice == null) {
                switch(reqId) {
                    case -1: { // load action config data
                        String jsonStr = response.content;
                        // Saves the navigation response first, because the next request reads the
                        // server url from the same ChannelConfig.
                        taskManager.saveNavi(jsonStr);
                        String params = ActionUrlBuilder.buildConfigParams(null);
                        // Tag 302 makes the response to this request run the action config step
                        // below.
                        requestManager.sendRequest(requestId, 302,
                                taskManager.getServerUrl(), params, true);
                        break;
                    }
                    case 302: {
                        // Stays true unless at least one category request is sent; in that case
                        // the dialog is dismissed at once, because no 398 response will follow.
                        boolean errorOccur = true;
                        if (response.error == 0) {
                            ActionConfig conf = new ActionConfig();
                            conf.parse(response.content);

                            if (conf.actionItems.size() > 0) {
                                ActionModel actionModel = null;
                                String downloadCats = null;
                                // Only the action list under key 398 is used; each non-null
                                // model's extras JSON has to hold a "category" string of
                                // categories separated by '|'.
                                List<ActionModel> actionList = conf.actionItems.get(398);
                                if ( actionList != null && actionList.size() > 0 ) {
                                    int size = actionList.size();
                                    for(int i = 0; i < size; i++ ) {
                                        actionModel = actionList.get(i);
                                        
                                        if ( actionModel != null ) {
                                            try {
                                                // A missing key or malformed JSON throws; the
                                                // exception is logged and the loop moves on.
                                                downloadCats = new JSONObject(actionModel.extrasJson).getString("category");
                                            } catch ( Exception e ) {
                                                Logger.timeTraceError(e);
                                            }

                                            if ( downloadCats != null ) {
                                                // The pipe is escaped because split takes a regex;
                                                // for example "a|b|c" yields three requests, each
                                                // tagged 398 and carrying the stored download
                                                // version.
                                                String[] cats = downloadCats.split("\\|");
                                                if ( cats != null && cats.length > 0 ) {
                                                    String currentVersion = String.valueOf(DownloadPrefs.getVersion(DownloadActivityV2.this));

                                                    for(String category : cats) {
                                                        String url = ActionUrlBuilder.buildDownloadParams(category, currentVersion, null, null);
                                                        requestManager.sendRequest(requestId, 398,
                                                                taskManager.getServerUrl(), url, true);
                                                    }

                                                    errorOccur = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (errorOccur) {
                            handler.sendEmptyMessage(2);
                        }

                        break;
                    }
                    case 398: {
                        // 判断请求是否失败
                        int errorCode = response.error;
                        // An error code of -1 shows the no-network toast, and any other non-zero
                        // code shows the mapped message when one exists; both break out before the
                        // dismissal at the end of this case.
                        if ( errorCode == -1 ) {
                            ToastHelper.showMessage(DownloadActivityV2.this, R.string.load_acvt_no_nw);
                            break;
                        }
                        //请求失败
                        else if ( errorCode != 0 ) {
                            String message = ErrorCodes.getErrorMessage(errorCode);
                            if (!TextUtils.isEmpty(message)) {
                                ToastHelper.showMessage(DownloadActivityV2.this, message);
                            }
                            break;
                        }
                        //请求成功, 开始下载
                        else if ( errorCode == 0 ) {
                            Intent intent = new Intent();
                            intent.setAction(DownloadActions.getDownloadServiceAction());
                            intent.putExtra("model", response.content);
                            // Hands the raw response content, under the "model" extra, to
                            // receivers in this process that listen for the download service
                            // action.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                        
                        // With one request per category, the first successful response is the one
                        // that dismisses the dialog.
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private class DownloadListener implements net.zenvotro.winbase.download.DownloadListener {

        @Override
        public void onProgress(DownloadTask task, int state, int errorCode) {
            // Only states 1 and 7 with error code 0 cause an update: the dialog is dismissed
            // first, then the list is rebuilt from the manager. Posting through the handler moves
            // both steps onto the main thread.
            switch (state) {
                case 1:
                case 7: {
                    if (errorCode == 0) {
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
