/*
 * Shows a dealer's details for one promotion activity and lets the user join it for a chosen
 * store. onCreate runs initViews, initTitleBar and initListeners; initViews reads the dealer and
 * the activity (a ProdDetail) from the "bundledata" extra. Tapping the store field opens
 * SalesCheckStoreActivity with request code 0, and onActivityResult copies the returned text and
 * business id back. The confirm button checks the network and the store field, then sends a
 * JoinActivityRequest; on success, confirming the dialog calls onJoinConfirmed, which sends local
 * broadcasts and moves to the next screen.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan.SalesPromotionScanAcvivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.JoinActivityRequest;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.OptionItem2;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winscanner.old.UiThread;

public class SalesDealersInfoActivity extends WinStatBaseActivity {

    private Activity activity;
    /**
     * Dealer option from the launching bundle; its code is the dealer id, its label the intro text
     * and its value the contact phone.
     */
    private OptionItem2 dealer;
    /**
     * Activity being joined; its name titles the screen, its code is sent when joining, and its
     * discount field is used as the treecode to jump to after joining.
     */
    private ProdDetail acvtData;
    private String storesJson;
    private ProgressDialog2 progressDialog;
    private String dealerId;
    /**
     * Set only by onActivityResult and sent with the join request; it stays null if no store was
     * picked.
     */
    private String businessId;
    
    private TextView inputActivateView;
    private TextView introView;
    private TextView introInfoView;
    private Button confirmButton;
    private ImageView joinImageView;
    private String jumpTreecode;

    private String title;

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the store picker launched with request code 0 are applied; a cancelled
        // pick leaves the field and businessId unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            inputActivateView.setText(data.getStringExtra("result_back"));
            businessId = data.getStringExtra("bussiness_id");
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_sales_dealer_info_layout);
        // Order matters: initViews sets activity, title and the views that the next two calls use.
        initViews();
        initTitleBar();
        initListeners();
    }


    private void initViews() {
        // The launching intent must carry a "bundledata" bundle holding "dealersItem" and "acvt"
        // entries.
        Bundle bundle = getIntent().getBundleExtra("bundledata");
        dealer = (OptionItem2)bundle.getSerializable("dealersItem");
        dealerId = dealer.getCode();
        acvtData  = (ProdDetail)bundle.get("acvt");
        title = acvtData.getName();
        jumpTreecode = acvtData.getDiscount();
        introView = (TextView)this.findViewById(R.id.introTV);
        introView.setText(dealer.getLabel());

        introInfoView = (TextView)this.findViewById(R.id.introInfoTV);
        // The contact_tel label followed by the dealer's value forms the phone line.
        introInfoView.setText(this.getString(R.string.contact_tel)+ dealer.getValue());
        confirmButton = (Button)this.findViewById(R.id.btn_confirm);

        joinImageView = (ImageView)this.findViewById(R.id.joinAcvtIV);
        activity = this;
        this.setPageDescription(this.getString(R.string.SalesDealersInfoActivity));
        setPageInfo("SalesDealersInfoActivity", null, null);
    }

    /**
     * Reuses one dialog until dismissProgress clears it; the dialog cannot be cancelled, so the
     * user waits for the join reply.
     */
    private void showProgress(int msgId) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog2(activity, 0, msgId);
        }
        progressDialog.setCancelable(false);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView)this.findViewById(R.id.title_bar);
        titleBarView.setTitle(title);
        titleBarView.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(SalesDealersInfoActivity.this);
            }
        });
    }
    /**
     * Runs only after the user confirms the success dialog. Two local broadcasts go out from the
     * same Intent object: first the FINISH action with no extras, then ACVTCHANGED with the
     * activity code under "id". It then moves on and finishes this screen, either to the
     * activity's treecode or, when that is empty, to SalesPromotionScanAcvivity with the activity
     * under "bundledata".
     */
    private void onJoinConfirmed(){
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".GSKEDP.FINISH");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.sendBroadcast(intent);

        // 通知finish其他页面 退出活动broadcast
        intent.setAction(getPackageName() + ".GSKEDP.ACVTCHANGED");
        // The "id" extra is added only after the first broadcast has been sent, so only the second
        // one carries it.
        intent.putExtra("id", acvtData.getCode());
        broadcastManager.sendBroadcast(intent);

        Bundle extraBundle = new Bundle();
        extraBundle.putSerializable("acvt", acvtData);
        if (!TextUtils.isEmpty(jumpTreecode)) {
            new NaviTreecodeJump(activity).setExtraBundle(extraBundle).doJumpAndFinish(activity, jumpTreecode);
        } else {
            Intent intent2 = new Intent(activity, SalesPromotionScanAcvivity.class);
            intent2.putExtra("bundledata", extraBundle);
            NaviEngine.doJumpForwardFinish(activity, intent2);
        }
    }

    /**
     * Wires the click handlers. The confirm button and join image were found in initViews, and the
     * store view is found here.
     */
    private void initListeners(){
        confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Network availability is checked first; without it only a notice dialog
                    // appears and no request is sent.
                    if(!NetworkUtils.isNetworkAvailable(activity)) {
                        OneButtonOptions option = new OneButtonOptions();
                        option.message = getString(R.string.net_fail_wait);
                        DialogFactory.createOneButtonDialog(activity, option);
                        return;
                    }

                    // The store field must hold text, filled from the picker result, before a join
                    // is sent; otherwise an error dialog asks for store information.
                    if(!TextUtils.isEmpty(inputActivateView.getText().toString())) {
                        showProgress(R.string.subs_wait);
                        String user_id = UserManager.getInstance(activity).getCurrentUser().getUserId();
                        String user_mobile = UserManager.getInstance(activity).getCurrentUser().getMobile();

                        // Sends the dealer id, the current user's id and mobile, the activity code
                        // and businessId.
                        final JoinActivityRequest joinRequest = new JoinActivityRequest(activity, dealerId, user_id, acvtData.getCode(), user_mobile, businessId);
                        joinRequest.setListener(new ProtocolListener() {

                                @Override
                                public void onProtocolResult(int arg0, ResponseParser arg1, String arg2) {
                                    dismissProgress();
                                    // The reply is handled through UiThread.post because it shows
                                    // dialogs.
                                    UiThread.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(joinRequest.getResponse().error == 0) {//参加活动成功
                                                    // Uses the server's join message when present,
                                                    // otherwise the default success string.
                                                    String alertMsg = joinRequest.getJoinAlertMessage() == null ? activity.getString(R.string.subs_ok) : joinRequest.getJoinAlertMessage();
                                                    OneButtonOptions option = new OneButtonOptions();
                                                    option.title = getString(R.string.gsk_tishi);
                                                    option.message = alertMsg;
                                                    
                                                    option.onConfirm = new Runnable() {
														
														@Override
														public void run() {
															onJoinConfirmed();
														}
													};
													
                                                    DialogFactory.createOneButtonDialog(activity, option);
                                                } else if(456002 == joinRequest.getResponse().error) {
                                                    OneButtonOptions option = new OneButtonOptions();
                                                    option.message = getString(R.string.acvt_past_not_join);
                                                    DialogFactory.createOneButtonDialog(activity, option);
                                                } else {
                                                    OneButtonOptions option = new OneButtonOptions();
                                                    option.message = getString(R.string.subs_fail);
                                                    DialogFactory.createOneButtonDialog(activity, option);
                                                }
                                            }
                                        });
                                }
                            });
                        joinRequest.send(true);
                    } else {
                        OneButtonOptions option = new OneButtonOptions();
                        option.message = getString(R.string.error_store_info);
                        DialogFactory.createOneButtonDialog(activity, option);
                    }
                }
            });

        // The store field is found here, so onActivityResult and the confirm handler depend on
        // initListeners having run in onCreate.
        inputActivateView = (TextView)findViewById(R.id.input_activateTV);
        inputActivateView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity, SalesCheckStoreActivity.class);
                    intent.putExtra("json_sotres", storesJson);
                    // The launching bundle is reused with "dealerid" added, and request code 0
                    // matches the check in onActivityResult.
                    Bundle bundle = getIntent().getBundleExtra("bundledata");
                    bundle.putString("dealerid", dealerId);
                    intent.putExtra("bundledata", bundle);
                    NaviEngine.doJumpForwardWithResult(activity, intent, 0);
                    WinStatUtils.addEvent(activity, "SalesStoreInfoChoiceClick",activity.getString(R.string.SalesStoreInfoChoiceClick));
                }
            });

        joinImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Jumps by a fixed treecode and records the click as a statistics event.
                    new NaviTreecodeJump(activity).doJump("gskedp_canyufangshiliebiao");
                    WinStatUtils.addEvent(activity, "PartInActivityMethod",activity.getString(R.string.PartInActivityMethod));
                }
            });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // The back key is consumed and routed through NaviEngine.doJumpBack, the same path as the
        // title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consumed = true;
            NaviEngine.doJumpBack(activity);
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

}
