/*
 * Runs a member activation form: the user enters a phone number, an SMS code and a password twice,
 * and the account is activated with the hashed password. FormTextWatcher re-checks all four fields
 * on every edit and drives the enabled state of the get-code and activate buttons. Both server
 * calls go through UserManager with callbacks that post a Message to ActivateHandler, which routes
 * VALIDATE_VCODE to onVcodeResult and REQUEST_UPDATE to onActivateResult. The activity reports
 * RESULT_CANCELED unless activation succeeds and the user confirms the success dialog.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;
import net.zenvotro.toast.ToastHelper;

public class FC_2121_ActivateUser extends WinStatBaseActivity {

    /**
     * Tag for logging exceptions caught in the result methods.
     */
    private static final String TAG = FC_2121_ActivateUser.class.getSimpleName();

    /**
     * Message.what codes sent by SmsCallback and ActivateCallback to ActivateHandler.
     */
    private static final int VALIDATE_VCODE = 1;
    private static final int REQUEST_UPDATE = 2;

    /**
     * Same object as this; kept so anonymous listeners and the success dialog's Runnable can refer
     * to the activity.
     */
    private Activity activity;

    private TextView phoneValidText;
    private TextView vcodeValidText;
    private TextView pwdValidText;
    private TextView pwdAgainValidText;
    private EditText phoneInput;
    private EditText vcodeInput;
    private EditText pwdInput;
    private EditText pwdAgainInput;
    private Button getVcodeButton;
    private Button activeButton;
    private ImageView backImage;
    private UserManager userManager;

    private Handler handler;

    private SmsCallback smsCallback;
    private ActivateCallback activateCallback;
    /**
     * Replaced by each request with a new ProgressDialog.show, which is non-cancelable; the result
     * methods dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Optional pfc extra from the starting intent, passed to setPageInfo.
     */
    private String pfcExtra;
    private String flowCode;

    protected FormTextWatcher formWatcher = new FormTextWatcher();

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack(activity);
            }
        });

        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setTitle(getString(R.string.activate_tv_member_active));
    }



    /**
     * Reads phone and code trimmed but the password untrimmed, so surrounding spaces become part
     * of the hashed value; the hash is SHA-1 on SHA-1 channels and MD5 otherwise.
     */
    private void activate() {
        progressDialog = ProgressDialog.show(FC_2121_ActivateUser.this, null, getString(R.string.active_pls_wait_active), true, false);
        String mobileNo = phoneInput.getEditableText().toString().trim();
        String vcode = vcodeInput.getEditableText().toString().trim();
        String password = pwdInput.getEditableText().toString();
        String simpyPassword = "";
        if(ChannelChecks.isSha1PasswordChannel()) {
            simpyPassword = BaseRequest.sha1(password);
        } else {
            simpyPassword = BaseRequest.md5(password);
        }
        // The reply is posted back as REQUEST_UPDATE through activateCallback.
        userManager.requestUserUpdate(mobileNo, vcode, null, simpyPassword, null, null, activateCallback);
    }

    /**
     * Dismisses the progress dialog, then shows a one-button dialog: on code 0 its button sets
     * RESULT_OK and closes the screen, otherwise the dialog shows the command string from the
     * reply. Any exception here is logged, not rethrown.
     */
    private void onActivateResult(int result, String cmd) {
        try {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (result) {
                case 0: {
                    DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
                    option.message = getString(R.string.active_success);
                    option.buttonCallback = new Runnable() {
                        @Override
                        public void run() {
                            activity.setResult(RESULT_OK);
                            NaviEngine.doJumpBack(activity);
                        }
                    };
                    DialogFactory.createOneButtonDialog(this, option);
                    break;
                }
                default:
                    DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
                    option.message = cmd;
                    DialogFactory.createOneButtonDialog(this, option);
                    break;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    private void requestVcode() {
        // Called only from the get-code button, which the watcher enables only for a non-empty
        // number that passes isValidPhone.
        progressDialog = ProgressDialog.show(FC_2121_ActivateUser.this, null, getString(R.string.active_pls_wait_get_smscode), true, false);
        BaseRequest reqBase = null;
        // The listed channels send VerifyCodeRequest; all others send MobileVerifyRequest for the
        // same trimmed number.
        if (ChannelChecks.isSmsVerifyChannel()
        || ChannelChecks.isStudentUnion()
        || ChannelChecks.isCosmeticsBaChannel()
        || ChannelChecks.isSha1PasswordChannel()
        || ChannelChecks.isInfantNutritionChannel()
        || ChannelChecks.isMakeupBaChannel()) {
            reqBase = new VerifyCodeRequest(activity, phoneInput.getText().toString().trim());
        } else {
            reqBase = new MobileVerifyRequest(activity, phoneInput.getText().toString().trim());
        }
        userManager.performProtocol(reqBase, smsCallback);
    }

    /**
     * Only the outcome is shown: code 0 gives the success toast and any other code the failure
     * toast, while the text from the reply is not used.
     */
    private void onVcodeResult(int result, String cmd) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String errStr = null;
            switch (result) {
                // 成功
                case 0:
                    errStr = getString(R.string.active_get_smscode_success);
                    break;
                default:
                    errStr = getString((R.string.active_get_smscode_failed));
                    break;
            }
            if (errStr != null)
                ToastHelper.showMessage(this, errStr);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, as Android requires window
        // features to be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_mmbr_fc_2121_user_layout);
        activity = this;
        userManager = UserManager.getInstance(this);
        handler = new ActivateHandler();

        flowCode = "FC_2121";
        Intent it = this.getIntent();
        if (it != null) {
            pfcExtra = it.getStringExtra("pfc");
        }

        setPageInfo(flowCode, null, pfcExtra);

        setPageDescription(getString(R.string.activate_tv_member_active));

        // init title bar
        initTitleBar();

        // 配置为 "0" 时隐藏返回图标
        backImage = (ImageView) findViewById(R.id.backimg2);
        // Any other value, including an empty or missing one, leaves the back image visible.
        String openFlag = AppConfig.getActiveOfflineMember();
        if (!TextUtils.isEmpty(openFlag) && openFlag.equals("0")) {
            backImage.setVisibility(View.GONE);
        }

        phoneInput = (EditText) findViewById(R.id.activate_tv_reg_phone);
        phoneValidText = (TextView) findViewById(R.id.activate_tv_reg_phone_valid);
        phoneInput.addTextChangedListener(formWatcher);

        vcodeInput = (EditText) findViewById(R.id.activate_edv_vcode);
        vcodeInput.addTextChangedListener(formWatcher);
        vcodeValidText = (TextView) findViewById(R.id.activate_tv_get_vcode);
        getVcodeButton = (Button) findViewById(R.id.activate_btn_get_vcode);
        getVcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WinStatUtils.addEvent(activity, "FC-2121-GetVerifyCode", FeedbackMessages.getMessage("FC-2121-GetVerifyCode"));
                requestVcode();
            }
        });
        // Starts disabled; the watcher enables it once a valid phone number is entered.
        getVcodeButton.setEnabled(false);

        activeButton = (Button) findViewById(R.id.activate_btn_active);
        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activation only proceeds while the get-code button is enabled, that is while the
                // phone number is valid; this holds even when that button is hidden, since hiding
                // does not change its enabled state.
                if (getVcodeButton.isEnabled()) {
                    // 隐藏软键盘
                    KeyboardUtil.hideSoftKeyboard(activity);
                    WinStatUtils.addEvent(activity, "FC-2121-Active", FeedbackMessages.getMessage("FC-2121-Active"));
                    activate();
                }
            }
        });

        this.pwdInput = (EditText) findViewById(R.id.activate_edv_pwd);
        pwdValidText = (TextView) findViewById(R.id.activate_edv_pwd_valid);
        pwdInput.addTextChangedListener(formWatcher);
        this.pwdAgainInput = (EditText) findViewById(R.id.activate_edv_pwd_again);
        pwdAgainValidText = (TextView) findViewById(R.id.activate_edv_pwd_again_valid);
        pwdAgainInput.addTextChangedListener(formWatcher);

        activeButton.setEnabled(false);

        smsCallback = new SmsCallback();
        activateCallback = new ActivateCallback();

        // flag stays 0 when there is no intent and becomes -1 when the intent lacks the extra; a
        // value of 0 or 1 hides the get-code button, so an intent without flag keeps it visible
        // while no intent hides it.
        int flag = 0;
        if (it != null) {
            flag = it.getIntExtra("flag", -1);
        }
        String activePhone = null;
        if (it != null) {
            activePhone = it.getStringExtra("phonenumber");
        }
        if (flag == 0 || flag == 1) {
            getVcodeButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(activePhone)) {
            // setText fires formWatcher, which is already attached, so a prefilled valid number
            // enables the get-code button at once; every field the watcher reads is assigned
            // above, which this call needs.
            phoneInput.setText(activePhone.trim());
        }

        // Default result until the success dialog replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Created in onCreate, so it handles messages on the main thread; dialogs are dismissed by the
     * result methods, not here.
     */
    private class ActivateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VALIDATE_VCODE:
                    onVcodeResult(msg.arg1, (String) msg.obj);
                    break;
                case REQUEST_UPDATE:
                    onActivateResult(msg.arg1, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An edit in any of the four fields re-evaluates the whole form, so button states depend only
     * on the current text, not on which field changed.
     */
    private class FormTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            boolean pwdValid = true;

            // Phone check: empty or invalid numbers disable both buttons and invalid ones show a
            // hint; a valid number enables only the get-code button.
            String mobileNo = phoneInput.getText().toString().trim();
            if ("".equals(mobileNo)) {
                phoneValidText.setText("");
                getVcodeButton.setEnabled(false);
                activeButton.setEnabled(false);
            } else if (InputValidator.isValidPhone(mobileNo)) {
                phoneValidText.setText("");
                getVcodeButton.setEnabled(true);
            } else {
                phoneValidText.setText(getString(R.string.active_not_valid_phone_number));
                getVcodeButton.setEnabled(false);
                activeButton.setEnabled(false);
            }

            String vcode = vcodeInput.getText().toString().trim();
            String pwd = pwdInput.getText().toString().trim();
            String pwdAgain = pwdAgainInput.getText().toString().trim();

            // The activate button is set enabled here, before the code and password checks, and
            // each failing check below turns it off again; the valid-phone requirement is enforced
            // separately in the activate click handler.
            activeButton.setEnabled(true);
            if ("".equals(vcode)) {
                vcodeValidText.setText("");
                activeButton.setEnabled(false);
            } else if (!InputValidator.isValidVerifyCode(vcode)) {
                vcodeValidText.setText(getString(R.string.active_pls_input_password));
                activeButton.setEnabled(false);
            } else {
                vcodeValidText.setText("");
                if ("".equals(pwd)) {
                    pwdValidText.setText("");
                    pwdValid = false;
                    activeButton.setEnabled(false);
                } else if (InputValidator.isValidPassword(pwd)) {
                    pwdValidText.setText("");
                    pwdValid = true;
                } else {
                    pwdValidText.setText(getString(R.string.active_not_valid_password));
                    pwdValid = false;
                    activeButton.setEnabled(false);
                }

                if ("".equals(pwdAgain)) {
                    pwdAgainValidText.setText("");
                    pwdValid = false;
                    activeButton.setEnabled(false);
                } else if (InputValidator.isValidPassword(pwdAgain)) {
                    pwdAgainValidText.setText("");
                    // Keeps pwdValid false if the first password failed.
                    pwdValid = pwdValid && true;
                } else {
                    pwdAgainValidText.setText(getString(R.string.active_not_valid_password));
                    pwdValid = false;
                    activeButton.setEnabled(false);
                }

                // Both passwords are valid but differ: for example abc123 and abc124 disable the
                // button, and the mismatch text appears only under the field that has focus.
                if (pwdValid && !"".equals(pwd) && !"".equals(pwdAgain) && !pwd.equals(pwdAgain)) {
                    activeButton.setEnabled(false);
                    if (pwdInput.isFocused()) {
                        pwdValidText.setText(getString(R.string.active_password_not_consistent));
                    }
                    if (pwdAgainInput.isFocused()) {
                        pwdAgainValidText.setText(getString(R.string.active_password_not_consistent));
                    }
                }
            }
        }

        @Override
        public void
        beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

    }

    /**
     * Forwards the activation reply to the handler as REQUEST_UPDATE with the error code in arg1
     * and the command string in obj; the handler field is set in onCreate before any request can
     * start.
     */
    private class ActivateCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser response, String command, Object object) {

            Message msg = handler.obtainMessage(REQUEST_UPDATE, response.error, 0, command);
            handler.sendMessage(msg);
        }
    }

    /**
     * Same forwarding for the SMS code reply, sent as VALIDATE_VCODE.
     */
    private class SmsCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser response, String command, Object object) {

            Message msg = handler.obtainMessage(VALIDATE_VCODE, response.error, 0, command);
            handler.sendMessage(msg);
        }
    }
}
