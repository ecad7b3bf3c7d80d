/*
 * Shows the details of one rebate record, an ExtendedRecord passed in the intent under "item", as
 * formatted text. Which fields are filled and which views are hidden depends on the record's
 * status value "0", "1" or "2". Views and the title bar are bound before the intent is read, and
 * the content and success hooks do nothing.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ExtendedRecord;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;

/**
 * @description 返利详情
 *
 */

public class FC_AcvtFeedbackResultActivity extends ResourceDownloaderBaseActivity {
	/*** 活动名称*/
	private TextView nameTV;
	/*** 密封码*/
	private TextView sealerTV;
	/*** 扫描序列号数量*/
	private TextView scanNumTV;
	/*** 达标序列号数量*/
	private TextView okNumTV;
	/*** 返利*/
	private TextView stockTV;
	/*** 兑换*/
	private TextView exchangeNumTV;
	/**
	 * Filled only for status "2", with the record's validateTime.
	 */
	private TextView validateTimeTV;
	//状态
	private TextView validateTV;
	//返利金额
	private TextView exchangeMoneyTV;

	/**
	 * Filled from the record's name using the intro format string.
	 */
	private TextView introTV;
	// sku
	private TextView balanceTV;
	/*** 已兑换*/
	private View resultLayout;
	/*** 数据项*/
	private ExtendedRecord feedbackItem;
	
	private void initViews() {
		introTV = (TextView) findViewById(R.id.introTV);
		balanceTV = (TextView) findViewById(R.id.sku_balanceTV);
		nameTV = (TextView) findViewById(R.id.acvt_nameTV);
		sealerTV = (TextView) findViewById(R.id.acvt_sealerTV);
		scanNumTV = (TextView) findViewById(R.id.acvt_scan_numTV);
		okNumTV = (TextView) findViewById(R.id.okNumTV);
		stockTV = (TextView) findViewById(R.id.stockTV);
		resultLayout = findViewById(R.id.acvt_rst_layout);
		exchangeNumTV = (TextView) findViewById(R.id.exchangeNumTV);
		validateTimeTV = (TextView) findViewById(R.id.acvt_validatetimeTV);
		validateTV = (TextView) findViewById(R.id.acvt_validateTV);
		exchangeMoneyTV = (TextView) findViewById(R.id.exchangeMoneyTV);
	}

	private void initTitleBar() {
		// titleBar is the inherited field, assigned here from the layout.
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setTitle(getString(R.string.acvt_feed_detail));
		titleBar.setBackListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(FC_AcvtFeedbackResultActivity.this);
			}
		});
		titleBar.setBackBtnVisiable(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_sales_feedback_result_layout);
		// Must run before the intent is read, because the block below sets text on these views.
		initViews();
		initTitleBar();
		
		Intent intent = getIntent();
		if (intent != null) {
			// With no intent, no "item" extra or a null record, every view keeps its layout
			// defaults.
			feedbackItem = (ExtendedRecord) intent.getSerializableExtra("item");
			if (feedbackItem != null) {
				introTV.setText(String.format(getString(R.string.acvt_feed_intro), feedbackItem.name));
				balanceTV.setText(String.format(getString(R.string.acvt_sku), feedbackItem.sku));

				nameTV.setText(String.format(getString(R.string.acvt_name), feedbackItem.name));
				sealerTV.setText(String.format(getString(R.string.acvt_sealer), feedbackItem.sealer));
				scanNumTV.setText(String.format(getString(R.string.acvt_scan_num), feedbackItem.scanNum));
				
				// For status "0", the qualified-count line shows the status-0 label instead of
				// okNum, and the result layout and status label are hidden.
				if ("0".equals(feedbackItem.status)) {
					okNumTV.setText(String.format(getString(R.string.acvt_ok_num), getString(R.string.acvt_feed_0)));
					stockTV.setText(String.format(getString(R.string.acvt_retrospective_bonus), feedbackItem.bonus));
					resultLayout.setVisibility(View.GONE);
					validateTV.setVisibility(View.GONE);
					
				} else if ("1".equals(feedbackItem.status)) {
					// For status "1", the real okNum is shown, the result layout is hidden and the
					// status label reads as exchange finished.
					okNumTV.setText(String.format(getString(R.string.acvt_ok_num), feedbackItem.okNum));
					stockTV.setText(String.format(getString(R.string.acvt_retrospective_bonus), feedbackItem.bonus));
					resultLayout.setVisibility(View.GONE);
					validateTV.setText(getString(R.string.acvt_exchange_finish));
				} else if ("2".equals(feedbackItem.status)) {
	
					// For status "2", the exchange count, money and validity time are filled as
					// well, and the result layout keeps its layout visibility. Any other status
					// sets only the common fields above.
					okNumTV.setText(String.format(getString(R.string.acvt_ok_num), feedbackItem.okNum));
					stockTV.setText(String.format(getString(R.string.acvt_retrospective_bonus), feedbackItem.bonus));
					exchangeNumTV.setText(String.format(getString(R.string.acvt_exchange_num), feedbackItem.exchangeNum));
					exchangeMoneyTV.setText(String.format(getString(R.string.acvt_exchange_money), feedbackItem.exchangeMoney));
					validateTimeTV.setText(String.format(getString(R.string.acvt_validate), feedbackItem.validateTime));
				}
			}
		}
		
		// Turns off the base class's autoLoad flag; all content on this page comes from the intent
		// record.
		autoLoad = false;	
	}

	@Override
	protected void onContentReady() {
		// nothing to do
	}

	@Override
	public void onSuccess() {
		// nothing to do
	}
}
