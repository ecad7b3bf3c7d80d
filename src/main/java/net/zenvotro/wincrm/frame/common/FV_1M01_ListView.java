/*
 * Loads pages of meeting entries for a tree code, REQUEST_COUNT per request, and shows them under
 * a header with the date and text of the first entry from a separate message request. Replies
 * arrive in onProtocolResult and in the listener set in requestMessages. Both store results in
 * shared fields (messageList, items, pageCount) and post MSG_ID_CONTENT to ListHandler. The
 * handler calls showMessages, which fills the header and replaces or appends list items depending
 * on currentPage. onStop starts from page 1 and also requests the message, onLoadMore fetches the
 * next page, and onRefresh restarts at page 1.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.PageResult;
import net.zenvotro.component.protocol.p3xx.MessagePageRequest;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.page.TreePageRequest;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceTreeNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FV_1M01_ListView extends ResourcePageBase implements
        XListView4Chat.ListLoadListener, ProtocolListener,
        MeetingListAdapter.MeetingLogoProvider {

    /**
     * 每页请求会议数，目前定为20
     */
    private static final int REQUEST_COUNT = 20;

    private XListView4Chat listView;
    private MeetingListAdapter listAdapter;
    private View contentView;
    /**
     * The activity passed to onCreate; used for dialogs, toasts, requests and navigation.
     */
    private Activity currentActivity = null;
    /**
     * ListHandler created in onCreate; the reply callbacks post to it, and it runs showMessages or
     * the failure dialog.
     */
    private Handler uiHandler;
    private static final String TAG = FV_1M01_ListView.class.getSimpleName();
    /**
     * Most recent page request; onProtocolResult reads the tree from this field.
     */
    private TreePageRequest dataRequest;
    private MessagePageRequest listRequest;
    /**
     * Result of the message request; only its first entry feeds the header.
     */
    private PageResult messageList = null;
    private TextView dateView;
    private TextView messageView;
    /**
     * One-based number of the page last requested; showMessages uses it to choose between
     * replacing and appending.
     */
    private int currentPage = 1;
    /**
     * Total page count from the last parsed tree config, used to turn off pull-to-load on the last
     * page; not the per-request size.
     */
    private int pageCount = 0;
    /**
     * Entries of the most recently parsed page; created on the first reply, then cleared and
     * refilled on each later one.
     */
    private ArrayList<TreeItem> items = null;

    /**
     * Offers a single button that finishes the hosting activity; shown when a successful page
     * reply carries no tree.
     */
    private void showNetworkFailureDialog() {
        new AlertDialog.Builder(currentActivity)
                .setMessage(
                        currentActivity.getResources().getString(
                                R.string.network_failure_promote))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentActivity.finish();
                    }
                }).create().show();
    }

    private void showMessages() {
        // The statistics page name is the page title's name URL, or null while no page item
        // exists.
        startStatPage(pageItem == null ? null : pageItem.getTitle().getNameUrl());
        if (messageList != null && messageList.getItems().size() > 0) {
            messageView.setVisibility(View.VISIBLE);
            dateView.setVisibility(View.VISIBLE);

            // Only the first message is shown. Its alert time is read as yyyy-MM-dd HH:mm:ss and
            // rewritten as day, short English month and year; if parsing fails, the error is
            // logged and the date view shows an empty string.
            String dateinfo = messageList.getItems().get(0)
                    .getAlertTime();
            SimpleDateFormat fmt = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String format = "";
            try {
                Date date = fmt.parse(dateinfo);
                SimpleDateFormat fmt2 = new SimpleDateFormat("d MMM yyyy",
                        Locale.ENGLISH);
                format = fmt2.format(date);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            dateView.setText(format);
            messageView.setText(messageList.getItems().get(0)
                    .getMessage());
        } else {
            messageView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        }
        // 第一页
        if (currentPage <= 1) {
            // Page 1 replaces the adapter content, and later pages append. Pull-to-load stays
            // enabled until the last page.
            listAdapter.setItems(items);
            listView.setPullLoadEnable(pageCount > 1);

        } else if (currentPage == pageCount) {
            listAdapter.addItems(items);
            listView.setPullLoadEnable(false);

        } else {
            listAdapter.addItems(items);
            listView.setPullLoadEnable(true);

        }
        // Ends both the refresh and load-more indicators, whichever one started the request.
        stopRefreshing();
    }

    /**
     * Loads reported with any other index do not refresh the list here.
     */
    @Override
    protected void onBitmapLoaded(int index, String url, Bitmap bitmap) {
        if (index == 150) {
            onLoadFinished();
        }
    }

    /**
     * Without network nothing is sent and no message is posted, so the header keeps its current
     * content. The request carries the current user's mobile number, or an empty string when no
     * user is signed in.
     */
    private void requestMessages() {
        if (NetworkUtils.isNetworkAvailable(currentActivity)) {
            CustomerInfo userInfo = UserManager.getInstance(currentActivity).getCurrentUser();
            String mobile = "";
            if (userInfo != null) {
                mobile = userInfo.getMobile();
            }
            listRequest = new MessagePageRequest(currentActivity, "", null, 1, 1,
                    mobile);
            listRequest.setListener(new ProtocolListener() {

                @Override
                public void onProtocolResult(int rspType,
                        ResponseParser response, String tag) {

                    // Error -1 is reported as no network, 0 stores the result and posts
                    // MSG_ID_CONTENT, and any other code shows its mapped text when one exists.
                    switch (response.error) {
                    case -1:
                        ToastHelper.showMessage(currentActivity,
                                R.string.load_acvt_no_nw);
                        break;
                    case 0:
                        messageList = listRequest.getResult();

                        Message message = uiHandler
                                .obtainMessage(MSG_ID_CONTENT);
                        uiHandler.sendMessage(message);
                        break;
                    default:
                        String info = ErrorCodes.getErrorMessage(response.error);

                        if (!TextUtils.isEmpty(info)) {
                            ToastHelper.showMessage(currentActivity, info);
                        }
                        break;
                    }
                }
            });
            listRequest.send(true);
        }
    }

    @Override
    public void onCreate(final Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        currentActivity = activity;
        // The header's date and message start hidden; showMessages reveals them once there is a
        // message.
        ViewGroup header = (ViewGroup) inflater.inflate(
                R.layout.wincrm_wgt_cmmn_fv1w01_head_layout, null);

        dateView = (TextView) header.findViewById(R.id.message_date);
        dateView.setVisibility(View.GONE);
        messageView = (TextView) header.findViewById(R.id.message);
        messageView.setVisibility(View.GONE);

        contentView = inflater.inflate(
                R.layout.wincrm_acvt_cmmn_fv_1m01_list_layout, null);
        titleBar = (TitleBarView) contentView.findViewById(R.id.title_bar);
        listView = (XListView4Chat) contentView.findViewById(R.id.list);
        listView.addHeaderView(header);
        // Created here, so its messages are handled on the thread that runs onCreate.
        uiHandler = new ListHandler(this);
        listAdapter = new MeetingListAdapter(activity, this);
        listView.setAdapter(listAdapter);
        // Pull-to-refresh is never turned on in this class; pull-to-load is turned on by
        // showMessages when more pages exist.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The adapter's item at the tapped position is cast to TreeItem and handed to
                // NaviEngine with the current page item.
                TreeItem item = (TreeItem) parent.getItemAtPosition(position);
                NaviEngine ne = new NaviEngine(pageItem, item, currentActivity);
                ne.doAction();
            }
        });
        // The list is registered with ListScrollManager only when a linkage key is set.
        if (!TextUtils.isEmpty(linkageKey)) {
            ListScrollManager.getInstance().bindTouchListener(
                    linkageKey, listView);
        }
    }

    /**
     * Called from onBitmapLoaded; notifying the adapter lets it redraw rows with images that have
     * since loaded.
     */
    @Override
    public void onLoadFinished() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Left empty: content comes from this class's own requests.
     */
    @Override
    protected void onViewReady() {

    }
    
    /**
     * currentPage moves forward before the request, so showMessages appends the reply or, on the
     * last page, appends and turns off pull-to-load.
     */
    @Override
    public void onLoadMore() {
        // 上拉加载
        currentPage++;
        loadPage(treeCode, String.valueOf(currentPage),
                String.valueOf(REQUEST_COUNT));
    }

    /**
     * The pageCount argument is the page size (REQUEST_COUNT from every caller), not the
     * total-page field. The listener is this object, so the reply goes to onProtocolResult.
     */
    public void loadPage(String treecode, String currentPage, String pageCount) {
        dataRequest = new TreePageRequest(currentActivity, treeCode, currentPage,
                pageCount);
        dataRequest.setListener(this);
        dataRequest.send(true);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    /**
     * Resetting to page 1 makes showMessages replace the list instead of appending.
     */
    @Override
    public void onRefresh() {
        currentPage = 1;
        loadPage(treeCode, String.valueOf(currentPage),
                String.valueOf(REQUEST_COUNT));
    }

    /**
     * Provider callback for MeetingListAdapter; the URL is loaded through the base page's image
     * loading.
     */
    @Override
    public Bitmap loadLogo(String url) {
        return loadImageByUrl(url);
    }

    /**
     * onStop is the only caller of requestMessages in this class; it also shows the waiting dialog
     * and reloads page 1.
     */
    @Override
    public void onStop() {
        super.onStop();
        currentPage = 1;
        showWaitingDialog();
        loadPage(treeCode, String.valueOf(currentPage),
                String.valueOf(REQUEST_COUNT));
        requestMessages();
    }

    @Override
    public void onProtocolResult(int type, ResponseParser response, String tag) {
        // Same error-code handling as the message request, except that success parses the returned
        // tree.
        switch (response.error) {
        case -1:
            ToastHelper.showMessage(currentActivity, R.string.load_acvt_no_nw);
            break;
        case 0:

            // 打开页面
            ResourceTreeNode treeNode = dataRequest.getTree();

            if (treeNode != null) {
                try {
                    treeNode.parse();
                    // stores the entries, as TreeLoader does, so that getOrLoad below finds them
                    // (the page's own loader stores them on another thread, at times after this)
                    treeNode.save();
                    // pageItem is replaced by the newly parsed page, and its config supplies the
                    // total page count.
                    pageItem = new TreeItem(treeNode.getConfig(), currentActivity);
                    pageCount = pageItem.getConfig().getTotalPage();
                    if (items != null) {
                        items.clear();
                    } else {
                        items = new ArrayList<>();
                    }
                    // Logos are requested as squares a quarter of the screen width: a screen 1080
                    // pixels wide gives 270 by 270.
                    setResourceType(ResourceType.notype);
                    setImageWidth(screenWidth / 4);
                    setImageHeight(screenWidth / 4);
                    ArrayList<String> urls = new ArrayList<>();
                    for (String code : pageItem.copyChildCodes()) {
                        // Each child's mix config may be JSON carrying meetingLogoImgUrl. Bad JSON
                        // is logged and the entry stays in the list without a logo, and entries
                        // with no URL add nothing to urls.
                        TreeItem result = TreeItem.getOrLoad(code);
                        items.add(result);
                        String jsonInfo = result.getConfig().getMix();
                        String imageUrl = "";
                        if (jsonInfo != null && jsonInfo.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(jsonInfo);
                                if (json.has("meetingLogoImgUrl")) {
                                    imageUrl = json
                                            .getString("meetingLogoImgUrl");
                                }
                            } catch (Exception e) {
                                Logger.timeTraceArgs(TAG, e.getMessage());
                            }
                        }
                        if (!TextUtils.isEmpty(imageUrl)) {
                            urls.add(imageUrl);
                        }
                    }
                    this.preloadUrls(urls);
                    Message message = uiHandler.obtainMessage(MSG_ID_CONTENT);
                    uiHandler.sendMessage(message);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (DaoException e) {
                    Logger.timeTraceError(e);
                }
            } else {
                // A successful reply without a tree ends in the dialog that closes the activity.
                Message message = uiHandler.obtainMessage(MSG_ID_ACTIVITY_ERROR);
                uiHandler.sendMessage(message);
            }

            break;
        default:
            String info = ErrorCodes.getErrorMessage(response.error);

            if (!TextUtils.isEmpty(info)) {
                ToastHelper.showMessage(currentActivity, info);
            }
            break;

        }
    }

    /**
     * Also stamps the list with the current time as its last refresh time.
     */
    protected void stopRefreshing() {
        listView.stopRefresh();
        listView.stopLoadMore();
        String time = TimeUtils.formatTime(System.currentTimeMillis());
        listView.setRefreshTime(time);
    }

    /**
     * The message codes ListHandler dispatches on: content ready, and page failure.
     */
    private static final int MSG_ID_CONTENT = 1;
    private static final int MSG_ID_ACTIVITY_ERROR = 2;

    /**
     * Static and holding only a weak reference, so a pending message does not keep the page object
     * alive; if that object has been collected, the message is dropped.
     */
    private static class ListHandler extends Handler {

        private final WeakReference<FV_1M01_ListView> that;

        public ListHandler(FV_1M01_ListView theThat) {

            that = new WeakReference<>(theThat);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FV_1M01_ListView theThat = that.get();

            if (theThat == null) {
                return;
            }
            switch (msg.what) {
            case MSG_ID_CONTENT: {
                // dismissLoading runs before the header and the list are filled.
                theThat.dismissLoading();
                theThat.showMessages();
                break;
            }
            case MSG_ID_ACTIVITY_ERROR: {
                theThat.showNetworkFailureDialog();
                break;
            }
            default:
                break;
            }
        }
    }

}
