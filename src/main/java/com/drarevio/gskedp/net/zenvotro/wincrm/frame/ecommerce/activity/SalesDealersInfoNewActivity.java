/*
 * Shows a dealer's name, phone and address, taken from a serialized item in the launching intent,
 * and lets the user confirm that dealer. onCreate sets the layout, records page statistics and
 * stores the activity reference, then fills the dealer fields and the title bar. loadDealerInfo
 * must run before any click, because onClick reads the dealer code from dealerItem. Pressing the
 * confirm button sends a join request with the current user's customer id and business license. A
 * progress dialog stays up until the reply arrives. A zero error then opens a one-button dialog
 * whose button logs an event, posts a location-updated message and jumps to the main screen.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.JoinActivityRequest;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.OptionItem2;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winscanner.old.UiThread;

/**
 * 首次注册用户，免费领取优惠券页面
 */
public class SalesDealersInfoNewActivity extends WinStatBaseActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate and used as the context for the back listener, the dialogs and the
     * request.
     */
    private Activity activity;
    /**
     * Filled by loadDealerInfo: label, value and note feed the three text views, and code is the
     * dealer id sent on confirm.
     */
    private OptionItem2 dealerItem;
    /**
     * Created lazily by showProgress and reused on later presses.
     */
    private ProgressDialog progressDialog;

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.saler_infomation));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    /**
     * 加载数据，设定文本
     */
    private void loadDealerInfo() {
        // Precondition: the launching intent carries a "bundledata" bundle holding the dealer
        // under "dealersItem".
        Bundle bundledata = getIntent().getBundleExtra("bundledata");
        dealerItem = (OptionItem2) bundledata.getSerializable("dealersItem");

        TextView dealerName = (TextView) findViewById(R.id.dealer_name_tv);
        TextView dealerPhone = (TextView) findViewById(R.id.dealer_phone_tv);
        TextView dealerAddress = (TextView) findViewById(R.id.dealer_address_tv);
        // The item's label is shown as the name, its value as the phone and its note as the
        // address.
        dealerName.setText(dealerItem.getLabel());
        dealerPhone.setText(dealerItem.getValue());
        dealerAddress.setText(dealerItem.getNote());
    }

    /**
     * 彈出对话框，赠送优惠券
     */
    private void showCouponDialog() {
        OneButtonOptions option = new OneButtonOptions();
        option.message = getString(R.string.get_coupons_warnning);
        option.buttonText = getString(R.string.ok);
        // Runs only when the user presses the dialog's single button.
        option.buttonCallback = new Runnable() {
            @Override
            public void run() {
                WinStatUtils.addEvent(activity, "FC_NewUser_Check_Details",getString(R.string.FC_NEWUSER_CHECK_DETAILS));
                MsgCenter.post(MsgType.LOCATION_UPDATED, Boolean.valueOf(true));
                NaviEngine.doJumpForward(activity, ResourceBase.getMainIntent(activity));
            }
        };
        DialogFactory.createOneButtonDialog(activity, option);
    }

    /**
     * 弹出进度条
     */
    private void showProgress() {
        // The first call creates an indeterminate, cancelable dialog. Later calls only reshow it
        // if it is hidden, so repeated presses don't stack dialogs.
        if(progressDialog == null){
            progressDialog = ProgressDialog.show(activity,null, getString(R.string.start_activity_waiting),true,true);
        }else if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    /**
     * 隐藏进度条
     */
    private void hideProgress(){
        // Does nothing if showProgress has never run.
        if(progressDialog != null){
            progressDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button starts the request; any other view routed here shows the
        // error_store_info dialog.
        if (v.getId() == R.id.sure_btn) {
            String cid = UserManager.getInstance(activity).getCurrentUser().getCustomerId();
            String businessLicense = UserManager.getInstance(activity).getCurrentUser().getBusinessLicense(); //营业执照号
            String dealerId = dealerItem.getCode();  //经销商id
            showProgress();
            JoinActivityRequest request = new JoinActivityRequest(activity, dealerId, cid, "0000000000000000000000000000000", businessLicense,"");
            request.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int status, final ResponseParser response, final String description) {
                    // The progress dialog is hidden for every reply. The result is then handled on
                    // the UI thread, and only error 0 leads to the coupon dialog; other errors
                    // show nothing.
                    hideProgress();
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if(response.error==0){
                                showCouponDialog();
                            }
                        }
                    });
                }
            });
            request.send(true);
        } else {
            OneButtonOptions option = new OneButtonOptions();
            option.message = getString(R.string.error_store_info);
            DialogFactory.createOneButtonDialog(activity, option);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_sales_dealer_info_new_layout);
        setPageInfoWithExtra("FC_NewUser_Dealer_Details",null,null,getString(R.string.FC_NEWUSER_DEALER_DETAILS));
        // Assigned before the helpers run so their listeners and dialogs have a context.
        activity = this;
        loadDealerInfo();

        initTitleBar();

    }

}
