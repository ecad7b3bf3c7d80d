/*
 * Shows a searchable list of dealers for the province and city passed in the launching intent, and
 * hands the tapped dealer back to the caller. onCreate reads the extras, builds the views and a
 * placeholder "no recommended dealer" entry, then loads with no name; the search button reloads
 * with the trimmed text. The request listener stores the response in the shared dealers field and
 * posts CONTENT_READY, and DealerHandler then refills the adapter on the thread that created it in
 * onCreate. The boolean "activity" extra switches between an empty-state layout with a
 * confirmation dialog and a list that always starts with the placeholder and goes back at once.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.lang.ref.WeakReference;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.common.DealerLocationRequest;
import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.component.protocol.datamodle.DealerList;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;

/**
 * 搜索进入的界面
 *
 */
public class SelectDealerActivity extends WinStatBaseActivity implements View.OnClickListener {

    /**
     * Created lazily by showWaitingDialog and set back to null on dismiss, so each load after a
     * finished one builds a new dialog.
     */
    private ProgressDialog2 waitingDialog;


    private LinearLayout searchLayout;
    private LinearLayout noDealerLayout;
    private Activity activity;
    private TitleBarView titleBar;
    private ListView dealerList;
    private EditText searchEdit;
    private DealerHandler handler;
    private String province;
    private String city;
    private List<Dealer> dealers;
    private DealerAdapter adapter;
    /**
     * Width of the default display in pixels, used to size the search box and pad each row.
     */
    private int screenWidth;
    private String dealerId;

    /**
     * Read from the boolean "activity" extra, false when absent; it picks the request form, the
     * empty-list handling and whether a tap asks for confirmation.
     */
    private boolean fromActivity;
    
    
    /**
     * The only message code DealerHandler acts on; any other code is ignored.
     */
    private static final int CONTENT_READY = 1;
    
    private class DealerHandler extends Handler {
        
        /**
         * Weak, so a queued message does not keep a closed screen alive; handleMessage does
         * nothing once the owner has been collected.
         */
        private final WeakReference<SelectDealerActivity> activityRef;
        
        public DealerHandler(SelectDealerActivity owner) {
            activityRef = new WeakReference<SelectDealerActivity>(owner);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SelectDealerActivity owner = activityRef.get();
            if (owner != null) {
                switch (msg.what) {
                case CONTENT_READY:

                        // In activity mode an empty result hides the search bar and list and shows
                        // noDealerLayout; the adapter is not cleared then, so earlier rows stay in
                        // it, just hidden.
                        if (fromActivity) {
                            if (dealers.size() != 0) {
                                searchLayout.setVisibility(View.VISIBLE);
                                dealerList.setVisibility(View.VISIBLE);
                                noDealerLayout.setVisibility(View.GONE);
                                adapter.clear();
                                adapter.addAll(dealers);
                            } else {
                                searchLayout.setVisibility(View.GONE);
                                dealerList.setVisibility(View.GONE);
                                noDealerLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Outside activity mode the list is always shown with the placeholder
                            // first, so even zero dealers leave one selectable row.
                            searchLayout.setVisibility(View.VISIBLE);
                            dealerList.setVisibility(View.VISIBLE);
                            noDealerLayout.setVisibility(View.GONE);
                            adapter.clear();
                            adapter.add(noRecommendedDealer);
                            adapter.addAll(dealers);
                        }
                    break;
                default:
                    break;
                }
            }
            
        }
        
    }

    /**
     * Placeholder row with null id and phone; its name is set in onCreate, and tapping it is
     * returned to the caller like any dealer.
     */
    Dealer noRecommendedDealer = new Dealer();

    private void initTitleBar() {
    	titleBar.setTitle(getString(R.string.search));
    	titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
			}
		});
    }

    /**
     * 获取经销商列表对话框
     */
    private void showWaitingDialog(int resId) {
        // resId only matters when the dialog is created; while an earlier dialog is still showing,
        // its text is kept.
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog2(activity, 0, resId);
        }
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }
    /**
     * A null name means the initial load from onCreate; a non-null name comes from the search
     * button.
     */
    private void loadDealers(String name) {

        showWaitingDialog(R.string.start_activity_waiting);
        DealerLocationRequest request = null;

        if (name != null) {
            request = new DealerLocationRequest(activity, province,city,name);
        } else {
            // Activity mode uses the four-argument form with an empty name rather than the
            // three-argument form used otherwise.
            if (fromActivity) {
                request = new DealerLocationRequest(activity, province,city,"");
            } else {
                request = new DealerLocationRequest(activity, province,city);
            }
        }

        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int taskId, ResponseParser parser, String resultStr) {
            	// The dialog closes before the error check, so a failed request closes it and
            	// leaves the list unchanged with no message.
            	dismissWaitingDialog();
                if (parser.error == 0) {
                    DealerList dealerLists = new DealerList(parser.content);
                    dealers = dealerLists.dealers;
                    // View updates are posted to the handler rather than made in this callback.
                    handler.sendMessage(handler.obtainMessage(CONTENT_READY));
                }
            }
        });
        request.send(true);

    }
    
    /** 
     * 关闭加载对话框
     */ 
	private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            // Clearing the field makes the next showWaitingDialog create a fresh dialog.
            waitingDialog= null;
        }
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_search:
            // Whitespace-only input trims to empty and shows a toast instead of searching.
            if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                loadDealers(searchEdit.getText().toString().trim());
            } else {
            	ToastHelper.showMessage(activity, R.string.please_input_search_content);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.acvt_select_dealer_layout);

        activity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        searchLayout = (LinearLayout) findViewById(R.id.layout_search);
        searchEdit = (EditText) findViewById(R.id.search_et);
        handler = new DealerHandler(this);
        dealerList = (ListView) findViewById(R.id.list);
        noDealerLayout = (LinearLayout) findViewById(R.id.no_dealer_explain);

        findViewById(R.id.btn_search).setOnClickListener(this);
        // Without extras, province and city stay null and fromActivity stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            province = extras.getString("province");
            city = extras.getString("city");
            dealerId = extras.getString("dealerid");
            fromActivity = extras.getBoolean("activity", false); 
        }



        // No dealers have been loaded yet at this point; rows appear only after the handler calls
        // clear and addAll.
        adapter = new DealerAdapter(dealers);
        dealerList.setAdapter(adapter);
        noRecommendedDealer.setDealerId(null);
        noRecommendedDealer.setDealerName(getString(R.string.gsk_no_recommended_dealer));
        noRecommendedDealer.setPhone(null);
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        screenWidth = metrics.widthPixels;

        dealerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				WinStatUtils.addEvent(activity, "SalesDetailItemClick", activity.getString(R.string.SalesDetailItemClick));
			    // The launching intent is reused, so the caller gets its own extras back plus the
			    // chosen dealer under "m281item".
			    final Intent intent = activity.getIntent();
				final Dealer item = (Dealer) parent.getItemAtPosition(position);
				intent.putExtra("m281item", item);

			        // The result is set before any dialog, so leaving afterwards returns the most
			        // recently tapped dealer.
			        setResult(RESULT_OK, intent);

			    if (fromActivity) {
                    // Activity mode asks for confirmation with the dealer's name; only the
                    // negative callback is set, and it is the one that leaves the screen.
                    final DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                    options.title = getString(R.string.alert_title);
                    options.message = String.format(getString(R.string.is_select_item), item.getDealerName());
                    options.negativeCallback = new Runnable() {
                        @Override
                        public void run() {
                            NaviEngine.doJumpBack(activity);
                        }
                    };
                    DialogFactory.buildMessageDialog(activity, options);
                } else {
                	NaviEngine.doJumpBack(activity);
                }
			}
        	
        });

        ViewGroup.LayoutParams params = searchEdit.getLayoutParams();
        // Two thirds of the screen width, e.g. 1080 px gives 720 px.
        params.width = screenWidth * 2 / 3;
        searchEdit.setLayoutParams(params);
        initTitleBar();
        loadDealers(null);

        setPageInfoWithExtra("SalesDealersInfoActivity",null,null,getString(R.string.SalesDealersInfoActivity));
    }

    class DealerAdapter extends BaseListAdapter<Dealer> {

        public DealerAdapter(List<Dealer> itmes) {
            super(itmes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new TextView and ignores convertView; padding is one twentieth of
            // the width on every side, e.g. 54 px on a 1080 px screen.
            TextView tv = new TextView(activity);
            tv.setPadding(screenWidth / 20, screenWidth / 20, screenWidth / 20, screenWidth / 20);
            tv.setText(items.get(position).getDealerName());
            return tv;
        }

    }
}
