/*
 * Screen for changing the logged-in user's phone number. The current number is read once on
 * creation and shown. One button sends a verification code to that current number, choosing the
 * request type by channel. The confirm button validates the new number and submits it with the
 * typed code, the customer id and the old number. On success, the cached user record is updated
 * and persisted, and the screen returns RESULT_OK and navigates back. Both buttons share one
 * progress dialog field, which their callbacks dismiss.
 */
package net.zenvotro.wincrm.frame.secrap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;

public class FC_2207_Activity extends WinStatBaseActivity {

    private final static String TAG = FC_2207_Activity.class.getSimpleName();

    private ProgressDialog progressDialog;
    private UserManager userManager;
    /**
     * Holds this screen so the anonymous listeners can pass it as a context.
     */
    private Activity activity;

    private TextView currentPhoneText;
    private EditText checkCodeInput;
    private EditText newPhoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_modify_phone_layout);
        activity = this;
        userManager = UserManager.getInstance(this);
        currentPhoneText = (TextView) this.findViewById(R.id.current_mobilenum);
        checkCodeInput = (EditText) this.findViewById(R.id.checkcode);
        newPhoneInput = (EditText) this.findViewById(R.id.newmobilenum);
        TitleBarView title = (TitleBarView) findViewById(R.id.title_bar);


        title.setTitle(getString(R.string.user_change_phonenum));
        // Assumes a current user exists. This number is captured once and used by the code button,
        // so the code is always sent to the old number, never to the new one.
        String mobile = userManager.getCurrentUser().getMobile();
        currentPhoneText.setText(mobile);

        title.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }

        });
        title.setBackBtnVisiable(View.VISIBLE);
        title.setRightBtnVisiable(View.INVISIBLE);
        Button getCheckCode = (Button) findViewById(R.id.getcheckcode);
        getCheckCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An invalid current number shows a dialog and sends no request.
                if (!InputValidator.isValidPhone(mobile)) {
                    OneButtonOptions ops = new OneButtonOptions();
                    ops.message = FC_2207_Activity.this.getString(R.string.invalid_phone);
                    DialogFactory.createOneButtonDialog(FC_2207_Activity.this,
                            ops);
                    return;
                }

                WinStatUtils.addEvent(activity, "FC-2207-GetVerifyCode", FeedbackMessages.getMessage("FC-2207-GetVerifyCode"));

                // Indeterminate and not cancelable, so only the request callback can close this
                // dialog.
                progressDialog = ProgressDialog.show(activity, null, getString(R.string.active_pls_wait_get_smscode), true, false);

                BaseRequest request = null;
                // These six channels use VerifyCodeRequest. Every other channel uses
                // MobileVerifyRequest, both for the same number.
                if (ChannelChecks.isRetailNetworkChannel() ||
                        ChannelChecks.isStudentUnion() ||
                        ChannelChecks.isSkincareBaChannel() ||
                        ChannelChecks.isMaternityStoreChannel() ||
                        ChannelChecks.isInfantFormulaChannel() ||
                        ChannelChecks.isMakeupBaChannel()) {
                    request = new VerifyCodeRequest(activity, mobile);
                } else {
                    request = new MobileVerifyRequest(activity, mobile);
                }

                userManager.performProtocol(request,
                        new UserCallback() {
                            @Override
                            public void onResult(ResponseParser response,
                                          String message, Object o) {
                                try {
                                    // The dialog is closed first, whatever the outcome. Any
                                    // exception in this callback, including one from a null
                                    // response, is only logged.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    if (response.error != 0) {
                                        String eMsg = ErrorCodes.getErrorMessage(activity, response.error);
                                        // The test is on the server message, not on eMsg. An empty
                                        // server message gives the generic failure text. A
                                        // non-empty one shows the error-table text, and the server
                                        // message itself is never shown.
                                        if (TextUtils.isEmpty(message)) {
                                            eMsg = getString(R.string.active_get_smscode_failed);
                                        }
                                        if (!TextUtils.isEmpty(eMsg)) {
                                            ToastHelper.showMessage(activity, eMsg);
                                        }
                                    } else {
                                        ToastHelper.showMessage(activity, getString(R.string.active_get_smscode_success));
                                    }
                                } catch (Exception ex) {
                                    Logger.timeTraceArgs(TAG, ex.getMessage());
                                }

                            }
                        });

            }
        });
        Button confirmButton = (Button) findViewById(R.id.confirmbtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the new number is validated. The check code is sent exactly as typed, even
                // if empty.
                final String newMobile = newPhoneInput.getEditableText().toString();

                if (!InputValidator.isValidPhone(newMobile)) {
                    OneButtonOptions ops = new OneButtonOptions();
                    ops.message = FC_2207_Activity.this.getString(R.string.invalid_phone);
                    DialogFactory.createOneButtonDialog(FC_2207_Activity.this,
                            ops);
                    return;
                }

                WinStatUtils.addEvent(activity, "FC-2207-Change_Phone", FeedbackMessages.getMessage("FC-2207-Change_Phone"));
                // This reuses the field set by the code button, so a dialog from an earlier
                // request is no longer referenced once this one opens.
                progressDialog = ProgressDialog.show(activity, null, getString(R.string.active_pls_wait_active), true, false);
                final String checkCode = checkCodeInput.getEditableText().toString();
                String customerId = userManager.getCurrentUser().getCustomerId();
                userManager.requestBindInfo(customerId, userManager.getCurrentUser().getMobile(), newMobile, checkCode, new UserCallback() {
                    @Override
                    public void onResult(ResponseParser response, String message,
                                  Object o) {
                        // can dismiss, show information
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (response.error != 0) {
                                OneButtonOptions ops = new OneButtonOptions();
                                // A non-empty error-table text replaces the server message.
                                // Otherwise the server message is shown.
                                String eMsg = ErrorCodes.getErrorMessage(activity, response.error);
                                if (!TextUtils.isEmpty(eMsg)) {
                                    message = eMsg;
                                }
                                ops.message = message;
                                DialogFactory.createOneButtonDialog(activity,
                                        ops);
                            } else {
                                // store the new mobile number
                                CustomerInfo info = userManager.getCurrentUser();
                                // Both names refer to the same object, so the cached current user
                                // is changed in place before it is stored as a JSON array string.
                                CustomerInfo customer = info;
                                customer.setMobile(newMobile);
                                UserInfoStore.storeUserInfo(FC_2207_Activity.this, CustomerInfo.toJsonArray(customer).toString());
                                OneButtonOptions ops = new OneButtonOptions();
                                ops.message = getString(R.string.change_phone_success);
                                // Whether the activity is finishing is checked once, when the
                                // dialog is built. If it is already finishing, closing the dialog
                                // sets no result and does not navigate.
                                ops.dismissCallback = activity.isFinishing() ? null : new Runnable() {

                                    @Override
                                    public void run() {
                                        activity.setResult(RESULT_OK);
                                        NaviEngine.doJumpBack(activity);

                                    }
                                };
                                DialogFactory.createOneButtonDialog(activity,
                                        ops);
                            }
                        } catch (Exception ex) {
                            Logger.timeTraceArgs(TAG, ex.getMessage());
                        }
                    }
                });
            }
        });
    }
}
