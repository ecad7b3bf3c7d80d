/*
 * Shows one scanned detail of a sales activity and lets the user mark it as used. The activity
 * item and the detail index come from the launching intent, and the text views are filled from
 * that detail. When the detail's state is "3", the use button is replaced by the used label.
 * onClick routes the use button to a confirmation dialog, which sends AwardDetailRequest; a
 * success sets the state to "3" and raises the updated flag. Both the back key and the title bar
 * back button return the item and that flag with RESULT_OK.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361ResponseItem;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.AwardDetailRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;

public class FC_Audit_Detail_Activity extends WinStatBaseActivity implements View.OnClickListener {

    private Activity activity;
    private TitleBarView titleBar;
    private TextView titleView;
    private TextView timeView;
    private TextView codeView;
    private TextView codeMoneyView;
    private TextView validityView;
    private TextView skuView;
    private TextView salesNameView;
    private TextView scanNumView;
    private Button useButton;
    private TextView usedView;
    private int position;
    private M361ResponseItem feedbackItem;
    /**
     * Becomes true only after a successful use request, and is returned to the caller so it knows
     * the item changed.
     */
    private boolean updated = false;

    /**
     * 初始化界面数据
     */
    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra key is read as spelled; a missing extra gives -1, which is then used as an
            // index into details.
            position = intent.getIntExtra("positon", -1);
            feedbackItem = (M361ResponseItem) intent.getSerializableExtra("acvt_feedback");
        }
        titleView = (TextView) findViewById(R.id.feed_acvt_title_tv);
        timeView = (TextView) findViewById(R.id.time_tv);
        codeView = (TextView)findViewById(R.id.code_tv);
        codeMoneyView = (TextView) findViewById(R.id.code_money_tv);
        validityView = (TextView) findViewById(R.id.validity_tv);

        // The intent must carry the item and a valid detail index, because both are dereferenced
        // below without checks.
        titleView.setText(String.format(getString(R.string.acvt_feed_intro), feedbackItem.activename));
        skuView = (TextView) findViewById(R.id.feedback_sku);
        salesNameView = (TextView) findViewById(R.id.sales_name_tv);
        scanNumView = (TextView) findViewById(R.id.scan_num_tv);
        useButton = (Button) findViewById(R.id.audit_use_btn);
        usedView = (TextView) findViewById(R.id.audit_useed_tv);

        timeView.setText(feedbackItem.details.get(position).scantime);
        skuView.setText(feedbackItem.sku);
        salesNameView.setText(feedbackItem.dealername);
        codeView.setText(String.format(getString(R.string.gsk_check_code), feedbackItem.details.get(position).code));
        codeMoneyView.setText(String.format(getString(R.string.gsk_code_money), feedbackItem.details.get(position).prizenum));
        validityView.setText(String.format(getString(R.string.gsk_validity), feedbackItem.details.get(position).validity));
        scanNumView.setText(feedbackItem.details.get(position).scannum + "");
        // State "3" is the value that sendUseRequest sets on success, so an already used detail
        // opens with the button hidden.
        if ("3".equals(feedbackItem.details.get(position).state)) {
            showUsed();
        }
    }

    private void showAlert(int resId) {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = getString(resId);
        DialogFactory.createOneButtonDialog(activity, options);
    }

    private void showUsed() {
        useButton.setVisibility(View.GONE);
        usedView.setVisibility(View.VISIBLE);
    }

    private void showUseConfirmDialog() {
        DialogFactory.MessageOptions messageOptions = new DialogFactory.MessageOptions();
        messageOptions.title = getString(R.string.alert_title);
        messageOptions.message = getString(R.string.is_sure_use);
        messageOptions.onConfirm = new Runnable() {
            @Override
            public void run() {
                sendUseRequest();
            }
        };
        DialogFactory.buildMessageDialog(activity, messageOptions);
    }

    private void sendUseRequest() {
        // The request is sent only when the item has at least one detail.
        if(feedbackItem.details.size() != 0) {
            UserManager userManager = UserManager.getInstance(activity);
            String tokenId = userManager.getCurrentUser().getToken();
            String activeid = feedbackItem.activeid;
            String detailId = feedbackItem.details.get(position).detailid;
            AwardDetailRequest request = new AwardDetailRequest(activity, tokenId, activeid, detailId);
            request.send(true);
            request.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int requestId, ResponseParser parser, String msg) {
                    if (parser.error == 0) {
                        // Posting to usedView runs the state change and view updates on the UI
                        // thread.
                        usedView.post(new Runnable() {

                            @Override
                            public void run() {
                                WinStatUtils.addEvent(activity, "FC_User_Confirm_GetDiscount",
                                        getString(R.string.FC_USER_CONFIRM_GETDISCOUNT));
                                // Updates the local copy, which is returned to the caller when the
                                // user goes back.
                                feedbackItem.details.get(position).state = "3";
                                updated = true;
                                showUsed();
                            }
                        });
                    } else {
                        // On failure the state and flag stay unchanged, so the user can try again.
                        showAlert(R.string.subs_fail);
                    }
                }
            });
        }
    }

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle("审核详情");
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the same result as the back key, so both exits report the item and the
                // updated flag.
                Intent intent = new Intent();
                intent.putExtra("acvt_feedback", feedbackItem);
                intent.putExtra("acvt_feedback_update", updated);
                setResult(RESULT_OK, intent);
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.audit_use_btn:
            showUseConfirmDialog();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_audit_detail_layout);
        setPageInfoWithExtra("FC_User_Review_details", null, null, getString(R.string.FC_NEWUSER_DISCOUNT_RAWARD));
        // activity must be set before initViews or any dialog uses it. Views are looked up only
        // after setContentView.
        activity = this;
        initViews();
        initTitleBar();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here after setting the result; every other key goes to the default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra("acvt_feedback", feedbackItem);
			intent.putExtra("acvt_feedback_update", updated);
			setResult(RESULT_OK, intent);
			NaviEngine.doJumpBack(activity);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
