/*
 * Shows one coupon's dealer details, rules and validity from the serialized item passed under the
 * "acvt_feedback" extra, and lets the user redeem it. onCreate assigns the activity field, then
 * initViews fills the views from the item, then initTitleBar wires the back arrow. Redeeming goes
 * from the use button through a confirm dialog to an award request for the item's first detail. On
 * success that detail's state becomes "3" and the used label replaces the button. Both back paths
 * hand the item, possibly updated, back to the caller with RESULT_OK.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361ResponseItem;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.AwardDetailRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;

public class CouponsInfoActivity extends WinStatBaseActivity implements View.OnClickListener {

    /* result And feedback */
    private M361ResponseItem couponItem;

    private ImageLoader imageLoader;

    /**
     * Holds this same activity. It serves as the Context for inflaters, dialogs, requests and
     * callbacks, and stays null until onCreate assigns it.
     */
    private Activity activity;

    private TitleBarView titleBar;

    private TextView businessNameView;
    private TextView businessAddressView;
    private TextView phoneView;
    private TextView productNameView;
    private TextView timeLimitView;
    private ImageView activityImageView;
    private LinearLayout rulesLayout;
    private Button useButton;
    private ProgressDialog progressDialog;
    private TextView usedTextView;

    private void initViews() {
        imageLoader = ImageLoader.getInstance();
        Intent intent = getIntent();
        if (intent != null) {
            // Everything below dereferences couponItem, so initViews requires this extra to be
            // present.
            couponItem = (M361ResponseItem) intent.getSerializableExtra("acvt_feedback");
        }
        /* Find the UI during initialization */
        productNameView = (TextView) findViewById(R.id.prod_name_tv);
        timeLimitView = (TextView) findViewById(R.id.time_limit_tv);
        activityImageView = (ImageView) findViewById(R.id.acvtNameIV);
        useButton = (Button) findViewById(R.id.discount_coupon_use_btn);
        usedTextView = (TextView) findViewById(R.id.discount_coupon_useed_tv);
        businessNameView = (TextView) findViewById(R.id.business_name_tv);
        businessAddressView = (TextView) findViewById(R.id.business_address_tv);
        phoneView = (TextView) findViewById(R.id.gsk_phone_tv);
        rulesLayout = (LinearLayout) findViewById(R.id.rules_layout);

        businessNameView.setText(couponItem.dealername);
        productNameView.setText(couponItem.productname);
        businessAddressView.setText(couponItem.dealeraddress);
        phoneView.setText(couponItem.dealertelephone);
        addRules(couponItem.longdesc);
        // With no details there is nothing to redeem. The button is disabled and given the input
        // background, and the time label shows the dealer-confirm string instead of a validity.
        if (couponItem.details == null || couponItem.details.size() == 0) {
            useButton.setEnabled(false);
            timeLimitView.setText(getString(R.string.gsk_coupons_dealer_sure));
            useButton.setBackgroundResource(R.drawable.bg_mmbr_activity_input);
        } else {
            // Only the first detail is consulted, both here and in requestCoupon. Its state picks
            // the case: "2" leaves the button usable, "3" shows the used label, and any other
            // value disables the button as in the empty case.
            timeLimitView.setText(couponItem.details.get(0).validity);
            if ("2".equals(couponItem.details.get(0).state)) {
                // the use button stays enabled
            } else if ("3".equals(couponItem.details.get(0).state)) {
                showUsed();
            } else {
                useButton.setEnabled(false);
                timeLimitView.setText(getString(R.string.gsk_coupons_dealer_sure));
                useButton.setBackgroundResource(R.drawable.bg_mmbr_activity_input);
            }
        }
        ApkInfoUtils.toKey(couponItem.activedetailimg);
        // ImageLoader fetches the image asynchronously and sets it on the view when it arrives, so
        // the page appears before the picture.
        imageLoader.displayImage(couponItem.activedetailimg, activityImageView);
    }

    /**
     * Adds one inflated row per rule to rulesLayout. A null description adds no rows.
     */
    private void addRules(String longdesc) {
        if (longdesc != null) {
            /* Create a rule */
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Each semicolon starts a new rule. For example "a;b" gives two rows and "a;;b" gives
            // three with an empty middle one. Trailing empty pieces are dropped by String.split,
            // so "a;b;" still gives two.
            String[] rulesString = longdesc.split(";");
            View itemView;
            for (String rule : rulesString) {
                // With a null parent the row is inflated without layout params from a container.
                // addView then supplies the container's default params.
                itemView = inflater.inflate(R.layout.item_coupons_rules_layout, null);
                TextView ruleText = (TextView) itemView.findViewById(R.id.rules_content_tv);
                ruleText.setText(rule);
                rulesLayout.addView(itemView);
            }
        }
    }

    /**
     * Swaps the use button for the used label. The GONE button no longer takes up space in the
     * layout.
     */
    private void showUsed() {
        useButton.setVisibility(View.GONE);
        usedTextView.setVisibility(View.VISIBLE);
    }

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.coupons_info_detail));
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Returns the item with RESULT_OK so the caller receives any state change made on
                // this page, the same as the hardware back key in onKeyDown.
                Intent intent = new Intent();
                intent.putExtra("acvt_feedback", couponItem);
                activity.setResult(Activity.RESULT_OK, intent);
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    private void showUseConfirmDialog() {
        MessageOptions options = new MessageOptions();
        options.title = getString(R.string.alert_title);
        options.message = getString(R.string.gsk_coupons_warning);
        // The confirming action is attached as the dialog's negative callback, so requestCoupon
        // runs when that button is chosen. The event is logged before the request starts.
        options.negativeCallback = new Runnable() {

            @Override
            public void run() {
                WinStatUtils.addEvent(activity, "FC_NewUser_Confirm_GetDiscount",
                        getString(R.string.FC_NEWUSER_CONFIRM_GETDISCOUNT));
                requestCoupon();
            }
        };
        DialogFactory.buildMessageDialog(activity, options);
    }

    private void requestCoupon() {
        // An empty detail list returns silently, which matches the disabled button that initViews
        // sets in that case.
        if (couponItem.details.size() == 0) {
            return;
        } else {
            // request the coupon for the current user, activity and first detail
            String userToken = UserManager.getInstance(activity).getCurrentUser().getToken();
            String activeid = couponItem.activeid;
            String detailId = (couponItem.details.get(0)).detailid;
            AwardDetailRequest protocol = new AwardDetailRequest(activity, userToken, activeid,
                    detailId);
            // The spinner shows before the send and is hidden first thing in the result callback,
            // whatever the outcome.
            showProgress();
            protocol.setListener(new ProtocolListener() {

                @Override
                public void onProtocolResult(int resultCode, final ResponseParser response, String errorMsg) {
                    hideProgress();
                    // Only response.error decides success. resultCode and errorMsg are not
                    // read.
                    if (response.error == 0) {
                        // View.post runs the update on the UI thread. Setting the state to "3"
                        // makes the item returned on back report the coupon as used, and it
                        // matches the used case in initViews.
                        usedTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                couponItem.details.get(0).state = "3";
                                showUsed();
                            }
                        });
                    } else {
                        // On failure the item is left unchanged, so the button stays available for
                        // another try.
                        usedTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showMessage(activity, R.string.request_error_wait);
                            }
                        });
                    }
                }
            });
            // Nothing happens after the send; the outcome arrives only through the listener above.
            protocol.sendForced();
        }

    }

    private void showProgress() {
        // The dialog is created once, as indeterminate and cancelable. Later calls reshow the same
        // instance if it is hidden.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, null, getString(R.string.start_activity_waiting), true,
                    true);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            // Cancelling keeps the instance, so the next showProgress reuses it instead of
            // creating another.
            progressDialog.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the use button is handled here. The statistics event is logged after the confirm
        // dialog is built.
        if (view.getId() == R.id.discount_coupon_use_btn) {
            showUseConfirmDialog();
            WinStatUtils.addEvent(activity, "FC_NewUserSalesActivitiesFeedbackDetailedConfirmClick",
                    activity.getString(R.string.ok));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_coupons_info_layout);
        setPageInfoWithExtra("FC_NewUserSalesActivitiesFeedbackDetailed", null, null,
                getString(R.string.FC_NEWUSER_DISCOUNT_DETAILS));
        // Must be set before initViews, which inflates rule rows with it.
        activity = this;
        initViews();
        initTitleBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // Handles the hardware back key the same way as the title-bar back, returning the item
            // with RESULT_OK. Returning true consumes the key so the default finish does not also
            // run.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("acvt_feedback", couponItem);
                activity.setResult(Activity.RESULT_OK, intent);
                NaviEngine.doJumpBack(activity);
                ret = true;
                break;
            default:
                // Every other key keeps the platform's default handling.
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

}
