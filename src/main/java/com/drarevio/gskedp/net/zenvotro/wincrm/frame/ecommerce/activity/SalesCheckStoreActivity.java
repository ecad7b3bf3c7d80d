/*
 * Lets the user pick a drug store belonging to one dealer and returns it to the caller as a
 * result. onCreate reads a Dealer and a select-mode flag from the intent extras, wires the list,
 * side bar and buttons, then starts the first load. Search, letter touches, pull-to-refresh and
 * load-more all go through loadStores, which sends a DealerActivityRequest and posts the paged
 * reply into StoreAdapter. The shared fields page, isRefreshing, queryKey and location must be set
 * before each loadStores call, because the reply handler reads them to decide whether to replace
 * or append rows. Picking a row, or typing a store id by hand, puts an M359DrugStore under
 * "359drugstore" in the launching intent and sets RESULT_OK before going back.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.util.Collection;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.M359DealerAcvt;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.component.protocol.datamodle.DealerPage;
import net.zenvotro.component.protocol.p3xx.DealerActivityRequest;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.SideBar;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.UtilsThread;

public class SalesCheckStoreActivity extends WinStatBaseActivity implements OnClickListener,
        SideBar.OnTouchLetterChangeListener, XListView4Chat.ListLoadListener {

    private TitleBarView titleBar;
    private StoreAdapter adapter;
    private XListView4Chat listView;
    private DealerPage storeResult;
    private Activity activity;

    private ProgressDialog2 progressDialog;

    private SideBar sideBar;
    private EditText searchEditText;
    private TextView manualInputView;

    /**
     * True means the next reply replaces the list (first page); false means its rows are appended
     * after the ones already shown.
     */
    private boolean isRefreshing = false;
    private boolean hasMore = false;
    /**
     * One-based page number, sent to the server as a string; onLoadMore increments it and a failed
     * later-page load decrements it again.
     */
    private int page = 1;
    private int pageSize = 20;// 每页显示数目
    
    private int screenWidth;
    private String dealerId;
    /**
     * Total number of stores the server reports for the current query; compared with the adapter's
     * row count to decide whether more pages exist.
     */
    private int totalCount;
    /**
     * Letter filter and search key of the last first-page load, kept so load-more requests fetch
     * later pages of the same query.
     */
    private String location;
    private String queryKey = "";

    /**
     * Dealer from the extras; supplies dealerId and the phone number dialed from the manual-input
     * dialog in select mode.
     */
    private Dealer item;
    
    /**
     * Read from the "activity" extra; switches the initial query, what the manual-input button
     * does and whether picking a row asks for confirmation.
     */
    private boolean isSelectMode;
    
    /**
     * Reuses one dialog until dismissProgress dismisses it and drops it, so repeated calls never
     * stack dialogs.
     */
    private void showProgress(int msgId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog2(activity, 0, msgId);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }
    
    /**
     * 查询经销商下门店信息
     */
    private void loadStores(final String key, final String lo, final String num) {
        
        // The progress dialog is shown before any request goes out and dismissed as soon as a
        // reply arrives, whatever its error code.
        showProgress(R.string.start_activity_waiting);
        // Only a first-page request ("1") records key and location as the current query; later
        // pages reuse them. For example, searching "abc" stores queryKey "abc", and the next
        // onLoadMore sends "abc" with page "2".
        if ("1".equals(num)) {
            queryKey = key;
            location = lo;
        }
        
        final DealerActivityRequest request = new DealerActivityRequest();
        request.setDealerActivity(new M359DealerAcvt(dealerId, key, lo, num));
        
        request.setListener(new ProtocolListener() {
            @Override
            public void onProtocolResult(int arg0, final ResponseParser arg1, String arg2) {
                dismissProgress();
                if (arg1.error == 0) {
                    // The reply is kept in a field so the Runnable posted below can read it when
                    // it runs.
                    storeResult = request.getResult();
                    totalCount = storeResult.total;
                    // Adapter and list view changes are posted to the main handler because they
                    // touch views.
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh stops the pull-to-refresh header and drops the old rows;
                            // otherwise the new rows are appended and only the load-more footer
                            // stops.
                            if (isRefreshing) {
                                listView.stopRefresh();
                                adapter.clear();
                            } else {
                                listView.stopLoadMore();
                            }
                            adapter.addAll((Collection<M359DrugStore>)storeResult.drugStores);
                            // Example: a total of 45 with 20 per page leaves 20 rows after page 1,
                            // so hasMore is true and the footer stays enabled; after page 3 the
                            // adapter holds 45 rows and loading more is switched off.
                            if (totalCount > adapter.getCount()) {
                                hasMore = true;
                            } else {
                                hasMore = false;
                            }
                            listView.setPullLoadEnable(hasMore);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String errorMsg = ErrorCodes.getErrorMessage(arg1.error);
                            if (!TextUtils.isEmpty(errorMsg)) {
                                ToastHelper.showMessage(SalesCheckStoreActivity.this,
                                        errorMsg);
                            } else {
                                ToastHelper.showMessage(SalesCheckStoreActivity.this,
                                        ErrorCodes.getErrorMessage(arg1.error));
                            }
                            // A failed later page rolls page back so the next load-more asks for
                            // the same page again; e.g. page 3 failing sets page to 2, and
                            // onLoadMore then sends 3 again. First-page failures leave page at 1.
                            if (!"1".equals(num) && page > 1) {
                                page--;
                            }
                            // Both indicators are stopped because the failure path does not track
                            // whether a refresh or a load-more was pending.
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }
                    });
                }
            }
        });
        request.send(true);
    }  
    private void initTitleBar(){

        titleBar.setTitle(getString(R.string.search));
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    /**
     * Dropping the dialog after dismissing it lets the next showProgress build a fresh one with
     * its own message id.
     */
    private void dismissProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows a dialog with a text field for entering a store id by hand. On confirm, a non-empty
     * trimmed entry becomes an M359DrugStore with only its store id set, is returned as RESULT_OK
     * under "359drugstore", and the screen navigates back; an empty entry shows a hint toast and
     * returns nothing.
     */
    private void showSearchInput() {
        DialogFactory.MessageOptions options = new MessageOptions();
        final EditText editText = new EditText(this);
        editText.setHint(R.string.gsk_input_store);
        editText.setBackgroundResource(R.drawable.wincrm_bg_qa_search_input);
        options.contentView = editText;
        options.onConfirm = new Runnable() {
            @Override
            public void run() {
                String query = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(query)) {
                    // The result goes into the intent that launched this activity, which is then
                    // handed to setResult.
                    Intent intent = activity.getIntent();
                    M359DrugStore store = new M359DrugStore();
                    store.setStoreId(query);
                    intent.putExtra("359drugstore",store);
                    setResult(Activity.RESULT_OK, intent);
                    NaviEngine.doJumpBack(activity);
                } else {
                    ToastHelper.showMessage(SalesCheckStoreActivity.this, R.string.gsk_input_store);
                }
            }
        };
        DialogFactory.createMessageDialog(this, options);
    }
    
    /**
     * A side-bar letter touch starts a new first-page load filtered by that letter with an empty
     * search key, so text in the search box is not applied.
     */
    @Override
    public void onTouchLetterChanged(MotionEvent arg0, String s) {
        location = s;
        isRefreshing = true;
        page = 1;
        loadStores("", location, ""+page);
    }


    /**
     * Renders each store as a plain TextView showing only its store id.
     */
    class StoreAdapter extends BaseListAdapter<M359DrugStore> {

        public StoreAdapter(List<M359DrugStore> items) {
            super(items);
        }
        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // A new TextView is built for every row; padding is one twentieth of the screen width
            // on each side, e.g. 54 px on a 1080 px wide screen.
            TextView tv = new TextView(activity);
            tv.setPadding(screenWidth / 20,screenWidth/20,screenWidth / 20,screenWidth/20);
            tv.setText((items.get(arg0)).getStoreId());
            return tv;
        }
    }

    /**
     * Asks for the next page only when the server's total exceeds the rows already shown;
     * otherwise it only stops the footer animation.
     */
    @Override
    public void onLoadMore() {
        isRefreshing = false;
        if (totalCount > adapter.getCount()) {
            page ++;
            loadStores(queryKey, location, ""+page);
        } else {
            listView.stopLoadMore();
        }
    }

    /**
     * Pull-to-refresh reloads page 1 with the current search box text and the last letter filter.
     */
    @Override
    public void onRefresh() {
        page = 1;
        isRefreshing = true;
        String key = searchEditText.getText().toString().trim();
        loadStores(key, location, ""+page);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
        // A search with text starts a first-page load with no letter filter; empty text only shows
        // a toast.
        case R.id.btn_search:
            if (!TextUtils.isEmpty(searchEditText.getText().toString()
                    .trim())) {
                isRefreshing = true;
                page = 1;
                loadStores(searchEditText.getText().toString().trim(), "", ""+page);
            } else {
                ToastHelper.showMessage(activity,
                        R.string.please_input_search_content);
            }
            break;
        case R.id.manual_input: {
        	// In select mode this button explains why a store may be missing and offers to call
        	// the dealer; otherwise it opens the manual store-id dialog.
        	if (isSelectMode) {
        		DialogFactory.MessageOptions options = new MessageOptions();
	            options.title = getString(R.string.notice);
	            options.message = getString(R.string.gsk_not_find_store_reason);
	            options.confirmText = getString(R.string.gsk_contact_dealer);
	            options.onConfirm = new java.lang.Runnable() {
					
					@Override
					public void run() {
						String phoneNumber = item.getPhone();
	                    if (!TextUtils.isEmpty(phoneNumber)) {
	                        // ACTION_CALL places the call directly with the dealer's number rather
	                        // than opening the dialer.
	                        Intent dialIntent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:"+phoneNumber));
							startActivity(dialIntent);
	                    } else {
	                        ToastHelper.showMessage(SalesCheckStoreActivity.this, R.string.gsk_phone_empty);
	                    }
					}
				};
	            DialogFactory.createMessageDialog(this, options);
        		
        	} else {
        		showSearchInput();
        	}
            break;
        }
	        
        default:
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, since Android throws if it is called
        // after content has been added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_store_layout);
        activity = this;

        titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        

        searchEditText = (EditText) findViewById(R.id.search_et);
        // The search box is prefilled with the current user's store name.
        searchEditText.setText(UserManager.getInstance(activity).getCurrentUser().getStoreName());
        listView = (XListView4Chat) findViewById(R.id.list);
        // Load-more stays off until a reply shows the server has more rows than are listed.
        listView.setPullLoadEnable(false);

        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        findViewById(R.id.btn_search).setOnClickListener(this);
        Bundle extra = getIntent().getExtras();
        // The launching intent must carry a Dealer under "m281item"; dealerId is taken from it.
        item = (Dealer) extra.getSerializable("m281item");
        isSelectMode = extra.getBoolean("activity", false);
        dealerId = item.getDealerId();//经销商DealerId
        storeResult = new DealerPage();
        adapter = new StoreAdapter(null);
        listView.setAdapter(adapter);
        
        // Screen width is measured before the first load, because row padding and the search box
        // width derive from it.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The chosen store is written into the result before any confirmation, so the
                // confirm handler only logs and navigates back.
                Intent intent = activity.getIntent();
                intent.putExtra("359drugstore",(M359DrugStore)arg0.getItemAtPosition(arg2));
                setResult(Activity.RESULT_OK, intent);
                // In select mode the user must confirm the store id in a dialog; otherwise the
                // pick is logged and the screen goes back at once.
                if (isSelectMode) {
                    MessageOptions options = new MessageOptions();
                    options.title = getString(R.string.alert_title);
                    options.message = String.format(getString(R.string.is_select_item), ((M359DrugStore)arg0.getItemAtPosition(arg2)).getStoreId());
                    options.onConfirm = new java.lang.Runnable() {

						@Override
						public void run() {
							WinStatUtils.addEvent(activity,
		                			"SalesCheckStore_itemClick",
		                			activity.getString(R.string.SalesCheckStore_itemClick));
                			NaviEngine.doJumpBack(activity);
						}

					};
                    DialogFactory.buildMessageDialog(activity,options);
                } else {
                	WinStatUtils.addEvent(activity,
                			"SalesCheckStore_itemClick",
                			activity.getString(R.string.SalesCheckStore_itemClick));
                	NaviEngine.doJumpBack(activity);
                }
            }
        });

        sideBar = (SideBar)this.findViewById(R.id.sidebar);
        sideBar.setOnTouchLetterChangeListenner(this);
        manualInputView = (TextView) findViewById(R.id.manual_input);
        manualInputView.setOnClickListener(this);
        if (isSelectMode) {
        	manualInputView.setText(R.string.gsk_click_to_look_reason);
        } else {
        	manualInputView.setText(R.string.gsk_manual_input);
        }
        ViewGroup.LayoutParams lp = searchEditText.getLayoutParams();
        // The search box takes two thirds of the screen width, e.g. 720 px on a 1080 px screen.
        lp.width = screenWidth * 2 /3;
        searchEditText.setLayoutParams(lp);
        this.initTitleBar();



        // Initial load: select mode searches by the user's store name; otherwise a null dealerId
        // opens the manual-input dialog instead of loading, and a known dealer lists all its
        // stores. page is still 1 here.
        if (isSelectMode) {
            String key = UserManager.getInstance(this).getCurrentUser().getStoreName();
            searchEditText.setText(key);
            loadStores(key, "", "" + page);
        } else {
            if(dealerId == null) {
                showSearchInput();
            } else {
                loadStores("","", ""+page);
            }
        }

        setPageInfoWithExtra("SalesCheckStoreActivity", null, null,
                this.getString(R.string.SalesDealersInfoActivity));

    }


}
