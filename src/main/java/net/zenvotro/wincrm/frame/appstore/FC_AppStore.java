/*
 * Shows a paged app list: a configured header view from ViewConfigParser sits above app rows from
 * AppStoreAdapter, with a load-more footer below. When the base activity reports its content
 * ready, the first page is requested. Scrolling the footer into view while the list is idle
 * requests the next page. onProtocolResult appends the new rows, or on an empty page stops paging
 * and removes the footer. The header receives the activity's create, resume and pause calls.
 */
package net.zenvotro.wincrm.frame.appstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import java.util.List;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.AppListPage;
import net.zenvotro.component.protocol.p3xx.CategoryPageRequest;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.wincrm.R;

public class FC_AppStore extends ResourceDownloaderBaseActivity implements BaseRequest.ProtocolListener,
        OnScrollListener {

    protected static final String TAG = FC_AppStore.class.getSimpleName();

    private LifecycleCallback listHeader;

    private View loadMoreView;
    private ListView listView;
    private AppStoreAdapter adapter;
    private Context context;
    private AppListPage response;
    private List<AppListPage.AppItem> appList;
    /**
     * Set in onScroll; it equals the adapter count exactly when the footer is the last visible
     * row.
     */
    private int lastVisibleIndex;
    /**
     * Message 1 refreshes the adapter after more rows arrive; message 2 removes the footer once no
     * more pages exist.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    listView.removeFooterView(loadMoreView);
                    break;
            }
        }
    };
    private CategoryPageRequest appListRequest;
    /**
     * Cleared when a page comes back with no rows, after which no further page requests are sent.
     */
    private boolean hasMore = true;
    private int pageNo;
    /**
     * True from a next-page request until its result arrives; it is written by
     * onScrollStateChanged and read and cleared by onProtocolResult.
     */
    private volatile boolean loading;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (listHeader != null) {
            listHeader.onPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listHeader != null) {
            listHeader.onPause();
        }
    }

    @Override
    protected void onContentReady() {
        dismissLoading();
        Logger.debugObjects(TAG, "onResourceDownloadSuccess");
        // Returns early when initViews took the not-found path, so no list request is sent.
        if (listHeader == null) {
            return;
        }
        hideTitleBar(listHeader.getContentView());

        sendListRequest();
    }

    private void hideTitleBar(View view) {
        View titleBar = view.findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listHeader != null) {
            hideTitleBar(listHeader.getContentView());
            listHeader.onResume();
        }
    }

    private void initViews() {

        setContentView(R.layout.wincrm_acvt_appstore_list_layout);
        context = this;
        pageNo = 1;
        listView = (ListView) this.findViewById(R.id.list);
        // The first request asks for page 1 with page size "20"; later pages are built as new
        // requests in onScrollStateChanged.
        appListRequest = new CategoryPageRequest(context, "", Integer.toString(pageNo), "20");

        DownloadManager.getInstance(getApplicationContext());

        ViewConfigParser viewConfig = ViewConfigParser.getInstance();
        String fcName = viewConfig.lookupString(fcCode);
        // check fc definition for this fcCode
        if (TextUtils.isEmpty(fcName)
                && !WinFcConstant.isPropertiesValue(fcCode)) {
            Logger.timeTraceInMain(FCNotFoundActivity.TAG, fcCode, fcName);
            NaviEngine.doJumpForward(this, new Intent(this, FCNotFoundActivity.class));
        } else {
            // listHeader, loadMoreView and adapter are assigned only in this branch. The lifecycle
            // methods above check listHeader for null.
            listHeader = viewConfig.findView(fcCode, fvCode);
            listHeader.onCreate(this, getIntent().getBundleExtra("bundledata"));

            listView.addHeaderView(listHeader.getContentView());
            loadMoreView = getLayoutInflater().inflate(R.layout.wincrm_item_appstore_loadmore_layout, null);
            listView.addFooterView(loadMoreView);
            // The adapter is only attached to listView once the first page arrives.
            adapter = new AppStoreAdapter(context);

            listView.setOnScrollListener(this);
            titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        }
    }

    private void sendListRequest() {
        // The listener is set on every call because onScrollStateChanged replaces appListRequest
        // with a new instance.
        appListRequest.setListener(this);
        appListRequest.send(true);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onProtocolResult(int code, ResponseParser response, String extra) {

        // Only response code 332 with error 0 is handled. Anything else only steps pageNo back
        // when a next page was asked for, so the next scroll asks for that page again.
        if (code == 332 && response.error == 0) {
            this.response = new AppListPage(response.content);
            if (this.response != null && this.response.getRankList() != null && this.response.getRankList().size() > 0) {
                // Later pages are added to the same list object the first page supplied, and the
                // adapter is refreshed through uiHandler. The first page instead attaches the
                // adapter on the UI thread.
                if (this.appList != null && this.appList.size() > 0) {
                    for (AppListPage.AppItem itemInfo : this.response.getRankList()) {
                        this.appList.add(itemInfo);
                    }
                    this.adapter.setItems(this.appList);
                    uiHandler.sendEmptyMessage(1);
                } else {
                    this.appList = this.response.getRankList();
                    this.adapter.setItems(this.appList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(adapter);
                        }
                    });
                }
            } else {
                this.hasMore = false;
                uiHandler.sendEmptyMessage(2);
            }
        } else if (loading) {
            pageNo -= 1;
        }
        loading = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // With one header row, adapter rows sit at positions 1 to count and the footer at count+1.
        // Subtracting one from the last visible position therefore gives count only when the
        // footer shows: with 20 apps, first=12 and 10 visible gives 12+10-1-1 = 20.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1
                - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // adapter is non-null here, because this listener is only set in the branch that creates
        // the adapter.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && lastVisibleIndex == adapter.getCount() && this.hasMore && !loading) {
            loading = true;
            // pageNo rises before the request is sent; a failed result lowers it again in
            // onProtocolResult.
            pageNo += 1;
            this.appListRequest = new CategoryPageRequest(context, "", Integer.toString(pageNo), "20");
            sendListRequest();

        }
    }

}
