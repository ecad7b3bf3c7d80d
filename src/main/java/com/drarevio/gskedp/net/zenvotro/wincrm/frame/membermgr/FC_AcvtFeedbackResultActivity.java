/*
 * Shows one marketing-activity feedback record passed as the "acvt_feedback" extra: summary fields
 * in a list header, then one row per scanned code. onCreate fills the header according to
 * activestate, drops details whose state is "1" and binds the remaining ones. Tapping a detail in
 * state "2" or "3" opens FC_Audit_Detail_Activity with the whole record and the detail index, and
 * the record and update flag it returns replace the ones held here. The title-bar back button and
 * the back key both return the current record and flag with RESULT_OK.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361Details;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361ResponseItem;

import java.util.Iterator;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;

public class FC_AcvtFeedbackResultActivity extends ResourceDownloaderBaseActivity implements AdapterView.OnItemClickListener {

    private M361ResponseItem responseItem;

    /**
     * 营销活动介绍
     */
    private TextView introTextView;

    /**
     * sku平衡
     */
    private TextView skuBalanceView;

    private TextView activityNameView;

    private TextView dealerNameView;

    /**
     * 扫描的数量
     */
    private TextView scanNumView;

    private TextView okNumView;

    private TextView stockView;

    /**
     * 扫描时间
     */
    private TextView scanDateView;

    /**
     * 包装规格
     */
    private TextView packNormsView;

    private TextView requestFormatView;

    private ListView detailList;
    
    private DetailAdapter detailAdapter;

    /**
     * Stays false until the audit screen returns a flag; it is passed back to the caller on
     * leaving.
     */
    private boolean feedbackUpdated = false;
    
    private Activity feedbackActivity;
    
    @Override
    public void onSuccess() {
        
    }
    
    @Override
    protected void onContentReady() {
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_gsk_feedback_layout);
        initViews();
        
        Intent intent = getIntent();
        
        if (intent != null) {
            // Cast from a serializable extra; if absent, the header fields keep their layout
            // defaults.
            responseItem = (M361ResponseItem) intent.getSerializableExtra("acvt_feedback");
            
            if (responseItem != null) {
                introTextView.setText(String.format(getString(R.string.acvt_feed_intro),responseItem.activename));
                skuBalanceView.setText(responseItem.sku);
                activityNameView.setText(responseItem.productname);
                dealerNameView.setText(responseItem.dealername);
                scanNumView.setText(String.format(getString(R.string.acvt_scan_num), responseItem.scannum));
                scanDateView.setText(responseItem.scantime);
                packNormsView.setText(responseItem.scanpackageform);
                requestFormatView.setText(responseItem.numrequire);
                // State "0" shows fixed text in okNumView; "1" and "2" fill it from confirmnum but
                // hide it; any other state leaves okNumView and stockView untouched.
                if ("0".equals(responseItem.activestate)) {
                
                    okNumView.setText(String.format(getString(R.string.acvt_ok_num), getString(R.string.acvt_feed_0)));
                    stockView.setText(responseItem.discountreword);
                    
                } else if ("1".equals(responseItem.activestate)){
                
                    okNumView.setText(String.format(getString(R.string.acvt_ok_num), responseItem.confirmnum));
                    okNumView.setVisibility(View.GONE);
                    stockView.setText(responseItem.discountreword);
                    
                } else if ("2".equals(responseItem.activestate)){
                    
                    okNumView.setText(String.format(getString(R.string.acvt_ok_num), responseItem.confirmnum));
                    okNumView.setVisibility(View.GONE);
                    stockView.setText(responseItem.discountreword);
                    
                }
            }
        }
        
        // The header takes list position 0, so every detail row sits one position later than its
        // index in details.
        detailList.addHeaderView(headerView);

        // 去掉状态为 "1" 的明细
        Iterator<M361Details> detailIterator = responseItem.details.iterator();
        // Removal goes through the iterator, so the list is changed in place without a
        // ConcurrentModificationException, and the shortened list is what the audit screen and the
        // caller later receive.
        while (detailIterator.hasNext()) {
            M361Details details = detailIterator.next();
            if (details.state.equals("1")) {
                detailIterator.remove();
            }
        }
        
        // The adapter shares the filtered list, so position minus one in onItemClick indexes the
        // same element that is shown.
        detailAdapter = new DetailAdapter(responseItem.details);
        detailList.setAdapter(detailAdapter);
        // Gap of 10 px between rows.
        detailList.setDividerHeight(10);
        detailList.setOnItemClickListener(this);
        autoLoad = false;
        setPageInfo("FC_SalesActivitiesFeedbackDetailed",null,null);

    }

    private View headerView;
    
    private void initViews() {
        feedbackActivity = this;
        detailList = (ListView) findViewById(R.id.list);
        // Inflated with no parent; the summary views are looked up inside this header, not in the
        // activity layout.
        headerView = layoutInflater.inflate(R.layout.acvt_sales_feedback_result_layout, null);

        introTextView = (TextView) headerView.findViewById(R.id.introTV);
        skuBalanceView = (TextView) headerView.findViewById(R.id.sku_balanceTV);
        activityNameView = (TextView) headerView.findViewById(R.id.acvt_nameTV);
        dealerNameView = (TextView) headerView.findViewById(R.id.acvt_sealerTV);
        scanNumView = (TextView) headerView.findViewById(R.id.acvt_scan_numTV);
        okNumView = (TextView) headerView.findViewById(R.id.okNumTV);
        stockView = (TextView) headerView.findViewById(R.id.stockTV);
        scanDateView = (TextView) headerView.findViewById(R.id.acvt_scan_dateTV);
        packNormsView = (TextView) headerView.findViewById(R.id.acvt_scan_pack_normsTV);
        requestFormatView = (TextView) headerView.findViewById(R.id.acvt_count_request_formatTV);

    }
    
    /**
     * Called from onResume, so the title and back listener are set again on every resume.
     */
    private void initTitleBar() {

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.acvt_feed_detail));
        titleBar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Same reply as the back key, so either way out gives the caller the current
                // record and flag.
                Intent intent = new Intent();
                intent.putExtra("acvt_feedback", responseItem);
                intent.putExtra("acvt_feedback_update", feedbackUpdated);
                setResult(RESULT_OK, intent);
                NaviEngine.doJumpBack(FC_AcvtFeedbackResultActivity.this);
                
            }
        });
        titleBar.setBackBtnVisiable(View.VISIBLE);
    }
    
    
    class DetailAdapter extends BaseListAdapter<M361Details> {

        public DetailAdapter(List<M361Details> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.item_active_code_layout, null);

            }
            TextView CodeScanTime = (TextView) findViewCached(convertView, R.id.active_time_tv);

            TextView scaneAcount = (TextView) findViewCached(convertView, R.id.scale_acount_tv);

            TextView codeState = (TextView) findViewCached(convertView, R.id.code_state_tv);

            CodeScanTime.setText(items.get(position).scantime);

            // scannum is joined with an empty string to turn it into text for the format.
            scaneAcount.setText(String.format(getString(R.string.gsk_scanner_num), items.get(position).scannum + ""));
            // "3" shows the used text and "2" the sent text; every other state, which after the
            // filter in onCreate excludes "1", shows the failure text.
            if ("3".equals(items.get(position).state)) {

                codeState.setText(getString(R.string.gsk_code_used));
            } else if ("2".equals(items.get(position).state)) {
                codeState.setText(getString(R.string.gsk_code_sent));
            } else {
                codeState.setText(getString(R.string.mmbr_checkin_fail));
            }
            return convertView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Expects the reply from the audit detail screen. Without reply data nothing changes. If
    	// no item comes back, the current one is kept, but the update flag is still overwritten.
    	if (data == null) {
    		return;
    	}
    	// The reply is read under the same two keys this screen uses for its own result.
    	M361ResponseItem result = (M361ResponseItem) data.getSerializableExtra("acvt_feedback");
    	feedbackUpdated = data.getBooleanExtra("acvt_feedback_update", false);
    	if (result != null) {
            responseItem = result;
            // The adapter switches to the returned record's details, so rows redraw from the new
            // list.
            detailAdapter.setItems(responseItem.details);
        }
    }

    /**
     * 处理点击item事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view, which has no detail behind it.
        if(position == 0) {
            return;
        }
        
        try {
            // An index outside the details list throws here and is only logged, so the tap does
            // nothing.
            String state = responseItem.details.get(position - 1).state;
        	            
            if ("2".equals(state) || "3".equals(state)) {
                // Only details in state "2" or "3" open the audit screen, with request code 1; its
                // reply arrives in onActivityResult, which does not check the request or result
                // code.
                Intent intent = new Intent(feedbackActivity,FC_Audit_Detail_Activity.class);
                intent.putExtra("acvt_feedback", responseItem);
                intent.putExtra("positon",position - 1);
                NaviEngine.doJumpForwardWithResult(feedbackActivity, intent, 1);
                WinStatUtils.addEventById(feedbackActivity,"FC_SalesActivitiesFeedbackDetailedItemClick");
            }
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsume = false;
        // Returning true stops the default back handling; NaviEngine leaves the screen after the
        // result is set, as the title-bar button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("acvt_feedback", responseItem);
        	intent.putExtra("acvt_feedback_update", feedbackUpdated);
            setResult(RESULT_OK, intent);
            NaviEngine.doJumpBack(feedbackActivity);
    		eventConsume = true;
        } else {
        	eventConsume = super.onKeyDown(keyCode, event);
        }
        return eventConsume;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title bar is set up here instead of in onCreate, so it runs again each time the
        // screen returns to the front.
        initTitleBar();
    }
    
}
