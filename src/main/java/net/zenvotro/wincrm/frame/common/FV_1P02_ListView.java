/*
 * Shows a paged list of tree items fetched with TreePageRequest, 20 items per request. onCreate
 * builds the views and asks for page 1. Pull-to-refresh resets pageIndex to 1, and load-more
 * raises it before each request. onProtocolResult parses and stores the response and rebuilds
 * items from the page's children. It then posts message 1 to ListHandler, whose showItems hands
 * items to the adapter on the handler's thread. Failed responses post message 2 instead, which
 * rolls pageIndex back, so pageIndex, pageCount and items are shared between the request callback
 * and the handler.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ImageLoader.LoadListener;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.page.TreePageRequest;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceTreeNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * Paged list of tree items, 20 per request. The first page replaces the adapter contents and later
 * pages are appended. Load-more stays off when there is no further page.
 */
public class FV_1P02_ListView extends ResourcePageBase implements XListView4Chat.ListLoadListener, 
    ProtocolListener, PointsListAdapter.PointsListener, PointsListAdapter.PointsIconProvider {

    /**
     * log tag
     */
    private static final String TAG = FV_1P02_ListView.class.getSimpleName();

    /**
     * view listview
     */
    private XListView4Chat listView;
    
    /**
     * request data from internet
     */
    private TreePageRequest request;
    
    /**
     * handler
     */
    private Handler handler;
    
    /**
     * adapter
     */
    private PointsListAdapter adapter;
    
    /**
     * page 
     */
    private int pageIndex = 1;
    
    /**
     * page count
     */
    private int pageCount = 0;
    
    /**
     * root view
     */
    private View rootView;
    
    /**
     * page items
     */
    private ArrayList<TreeItem> items = null;
    
    /**
     * image loader
     */
    private ImageLoader loader;
    
    /**
     * image loader listener 
     */  
    private LoadListener imageListener = new LoadListener() {
            @Override
            public void onStateChanged(int state){};
            @Override
            public void onImageLoaded(int imgId, String imgUrl, Bitmap bmp) {
                // Only image id 150 redraws the list; state changes and any other id are ignored.
                if (imgId == 150) {
                    adapter.notifyDataSetChanged();
                }
            }
            
        };
        
    /**
     * load page data
     */
    private void showItems() {
        // pageItem is null until the first successful response, so statistics then start with a
        // null name URL.
        startStatPage(pageItem == null ? null : pageItem.getTitle().getNameUrl());
        // pageIndex is 1 after onCreate or onRefresh, so the list is replaced and load-more is
        // switched on only when more than one page exists.
        if (pageIndex <= 1) {
            this.adapter.setItems(this.items);
            this.listView.setPullLoadEnable(pageCount > 1);
        } else if (pageIndex == pageCount) {
            this.adapter.addItems(this.items);
            this.listView.setPullLoadEnable(false);
        } else {
            this.adapter.addItems(this.items);
            this.listView.setPullLoadEnable(true);
        }
        // Runs on every branch, so both pull indicators end and the refresh time is stamped
        // whichever page arrived.
        stopRefreshing();
    }

	@Override
	protected void onBitmapLoaded(int imgId, String imgUrl, Bitmap bmp) {
		// Uses the same id 150 as imageListener and only redraws the adapter through
		// onLoadFinished.
		if (150 == imgId) {
			this.onLoadFinished();
		}
	}
        
    @Override
    public void onCreate(Activity context, Bundle status) {
        super.onCreate(context, status);
        // Inflated with no parent; getContentView hands this root to the caller.
        this.rootView = this.inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_1p02_list_layout, null);
        this.listView = (XListView4Chat) this.rootView.findViewById(R.id.list);
        this.titleBar = (TitleBarView) this.rootView.findViewById(R.id.title_bar);
        // ListHandler keeps only a weak reference to this page, so queued messages do not keep a
        // discarded page reachable.
        this.handler = new ListHandler(this);
        // This page is passed twice, as the adapter's listener and as its icon provider, which is
        // answered by loadIcon.
        this.adapter = new PointsListAdapter(context, this, this);
        this.listView.setAdapter(this.adapter);
        this.listView.setPullRefreshEnable(true);
        // Load-more starts off and is switched on only by showItems when more pages follow.
        this.listView.setPullLoadEnable(false);
        this.listView.setXListViewListener(this);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, 
                                    View view, 
                                    int position, 
                                    long id) {
                try {
                    TreeItem itemTree = (TreeItem) listView.getItemAtPosition(position);
                    // A row with quantity 0 only shows the insufficient-inventory dialog; any
                    // other quantity navigates through NaviEngine.
                    if (itemTree.getConfig().getQuantity() == 0) {
                        OneButtonOptions options = new OneButtonOptions();
                        options.message = hostActivity.getString(R.string.inventory_insufficient);
                        DialogFactory.createOneButtonDialog(hostActivity, options);                    
                    }
                    else {
                        NaviEngine engine = new NaviEngine(pageItem, itemTree, hostActivity);
                        engine.doAction();
                    }

                } catch(Exception ex) {
                    // Any exception thrown while reading the row or navigating is logged, and the
                    // click is dropped.
                    Logger.timeTraceArgs(TAG, ex.getMessage());
                }
            }

        });
        
        // Scroll linkage is bound only when a linkageKey is set.
        if (!TextUtils.isEmpty(this.linkageKey)) {
            ListScrollManager.getInstance().bindTouchListener(this.linkageKey, this.listView);
        }
        
        this.loader = new ImageLoader(this.hostActivity);
        this.loader.setListener(this.imageListener);
        this.pageIndex = 1;
        // The waiting dialog is dismissed by message 1 in ListHandler.
        this.showWaitingDialog();
        this.loadPage(this.treeCode, String.valueOf(this.pageIndex), String.valueOf(20));
    }

    @Override
    public void onLoadFinished() {
        this.adapter.notifyDataSetChanged();
    }
    
    @Override
    public Bitmap loadIcon(TreeItem item) {
        // Uses whatever resource type is current; onProtocolResult sets it to ressub once a page
        // has been parsed.
        return this.loadActionImage(item, this.getResourceType());
    }

    @Override
    public void onLoadMore() {
        // The page number is advanced before the request is sent, so showItems sees the new
        // page when the response arrives.
        this.pageIndex++;
        // If this request fails, message 2 lowers pageIndex again. For example, 2 becomes 3 here
        // and returns to 2, so the next load-more asks for page 3 again.
        this.loadPage(this.treeCode, String.valueOf(this.pageIndex), String.valueOf(20));
    }
    
    public void loadPage(String treeCode , String page,  String size) {

        // Each call replaces the stored request, and onProtocolResult reads the tree from
        // whichever request was sent last.
        this.request = new TreePageRequest(this.hostActivity, this.treeCode, page, size);
        this.request.setListener(this);
        this.request.send(true);
    }
    
    @Override
    public View getContentView() {
        return this.rootView;
    }

    @Override
    public void onRefresh() {
        // Going back to page 1 makes showItems replace the adapter's rows instead of appending.
        this.pageIndex = 1;
        this.loadPage(this.treeCode, String.valueOf(this.pageIndex), String.valueOf(20));
    }

    @Override
    public void onStop() {
    }

    @Override
    protected void onViewReady() {
    }

    public void onProtocolResult(int requestId, ResponseParser resp, String result) {
        // Error -1 shows the no-network toast, another non-zero code shows its mapped message if
        // there is one, and 0 parses the page.
        if (resp.error != 0) {
            // message 2 stops the indicators and restores the page index on the UI thread
            this.handler.sendEmptyMessage(2);
        }
        if (resp.error == -1) {
            ToastHelper.showMessage(this.hostActivity, R.string.load_acvt_no_nw);
        } else if (resp.error != 0) {
            String msg = ErrorCodes.getErrorMessage(resp.error);
            if (!TextUtils.isEmpty(msg)) {
                ToastHelper.showMessage(this.hostActivity, msg);
            }
        } else {
            ResourceTreeNode treeNode = this.request.getTree();
            if (treeNode != null) {
                try {
                    // The page is parsed and then saved before its children are resolved through
                    // TreeItem.getOrLoad.
                    treeNode.parse();
                    // stores the entries, as TreeLoader does, so that getOrLoad below finds them
                    treeNode.save();
                    // pageItem is rebuilt from every response, so pageCount follows the total
                    // reported by the latest page.
                    this.pageItem = new TreeItem(treeNode.getConfig(), this.hostActivity);
                    // Decides in showItems whether load-more stays enabled.
                    this.pageCount = this.pageItem.getConfig().getTotalPage();
                    // The same list object is cleared and refilled for each page, and it is
                    // created only on the first successful response.
                    if (this.items != null) {
                        this.items.clear();
                    } else {
                        this.items = new ArrayList<TreeItem>();
                    }
                    
                    this.setResourceType(ResourceType.ressub);
                    // Images are requested as squares a quarter of the screen width wide.
                    this.setImageWidth(this.screenWidth / 4);
                    this.setImageHeight(this.screenWidth / 4);
                    ArrayList<String> uris = new ArrayList<String>();
                    // One entry is added per child code, and only children with a non-empty image
                    // URL are preloaded.
                    for (int i = 0; i < this.pageItem.getChildCount(); i++) {
                        TreeItem item = TreeItem.getOrLoad(this.pageItem.getChildCode(i));
                        this.items.add(item);
                        if (!TextUtils.isEmpty(item.getConfig().getImageUrl())) {
                            uris.add(item.getConfig().getImageUrl());
                        }
                    }
                    this.preloadUrls(uris);
                    
                    // message 1 refreshes the list on the UI thread
                    Message msg = this.handler
                                  .obtainMessage(1);
                    this.handler.sendMessage(msg);

                } catch (JSONException je) {
                    // Parse and storage failures are only logged here.
                    Logger.timeTraceArgs(TAG, je.getMessage());
                } catch(DaoException ex) {
                    Logger.timeTraceArgs(TAG, ex.getMessage());
                }
            }

        }
        
    }
    /**
     * Moves response handling onto the thread whose looper created it. Message 1 dismisses the
     * dialog and shows items, and message 2 ends both pull indicators after undoing a page
     * advance.
     */
    private static class ListHandler extends Handler {
        private final WeakReference<FV_1P02_ListView> mActivity;

        public ListHandler(FV_1P02_ListView activity) {
            mActivity = new WeakReference<FV_1P02_ListView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FV_1P02_ListView page = mActivity.get();
            if (page != null) {
                // Only messages 1 and 2 are acted on; other codes are ignored.
                switch (msg.what) {
                case 1:
                    page.dismissLoading();
                    page.showItems();
                    break;
                case 2:
                    // pageIndex never drops below 1, so a failed first page or refresh leaves it
                    // at 1.
                    if (page.pageIndex > 1) {
                        page.pageIndex--;
                    }
                    page.listView.stopRefresh();
                    page.listView.stopLoadMore();
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * stops the refresh and load-more states and updates the refresh time
     */
    protected void stopRefreshing() {
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
        long nowTime = System.currentTimeMillis();
        this.listView.setRefreshTime(TimeUtils.formatTime(nowTime));
    }
}
