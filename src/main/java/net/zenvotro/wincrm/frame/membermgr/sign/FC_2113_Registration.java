/*
 * Collects a phone number and a password typed twice, enables the register button only when the
 * inputs pass validation, and then registers in two network steps through UserManager. A click
 * shows a blocking progress dialog and calls requestRegistrationBrief with a hashed password.
 * RequestCallback posts that answer to RegisterHandler as what 1, and on success the handler calls
 * requestSms, whose ResultCallback posts what 2. Both callbacks hand their results to the handler,
 * so every widget and flag change runs on the thread that built it in onCreate. The registering
 * and registered flags carry state from the first step to the final dialog, which returns
 * RESULT_OK only after the second step succeeds.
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
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;

public class FC_2113_Registration extends WinStatBaseActivity {

    public static final String TAG = FC_2113_Registration.class.getSimpleName();

    private UserManager userMgr;
    private UserCallback requestCallback;
    private UserCallback resultCallback;
    /**
     * Receives what 1 from RequestCallback and what 2 from ResultCallback, so network answers
     * touch views only on the main thread.
     */
    private RegisterHandler handler;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private Button registerButton;
    /**
     * Shown by submitRegister and kept up between the two steps; it is cancelled when the first
     * step fails or when the second step answers.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once the first step succeeds, so that a failed second step still ends in the success
     * dialog.
     */
    private boolean registering;
    /**
     * Set only when the second step returns error 0, and decides whether the final dialog reports
     * RESULT_OK to the caller.
     */
    private boolean registered;
    private Activity activity;
    private String pageCode;
    private String pfcCode;
    private TextView phoneErrorView;
    private TextView passwordErrorView;
    private TextView passwordAgainErrorView;

    /**
     * One watcher is shared by all three fields, so an edit in any of them revalidates the whole
     * form.
     */
    private InputWatcher inputWatcher = new InputWatcher();

    /**
     * The back arrow leaves through NaviEngine without calling setResult, so the caller gets the
     * default canceled result.
     */
    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });

        titleBar.setBackBtnVisiable(View.VISIBLE);
        String registeStr = getString(R.string.login_btv_register);
        titleBar.setTitle(registeStr);
    }

    /**
     * The single button returns RESULT_OK only when the second step succeeded, and then navigates
     * back in either case.
     */
    private void showRegisterSuccess(String msg) {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = activity.getString(R.string.register_success);
        options.buttonCallback = new Runnable() {
            @Override
            public void run() {
                if (registered) {
                    setResult(RESULT_OK);
                }
                NaviEngine.doJumpBack(activity);
            }
        };

        DialogFactory.createOneButtonDialog(activity, options);
    }

    /**
     * First step: shows a non-cancelable indeterminate dialog and hashes the trimmed password,
     * with SHA-1 on channels flagged for it and MD5 otherwise. It then sends the phone number and
     * the hash with empty strings for the other fields, and the answer comes back as what 1.
     */
    private void submitRegister() {
        progressDialog = ProgressDialog.show(this,
                getResources().getText(R.string.login_pd_title),
                getResources().getText(R.string.reg_pd_message), true, false);
        String pwd = passwordEdit.getText().toString().trim();
        if (pwd != null) {
            if (ChannelChecks.isSha1PasswordChannel()) {
                pwd = BaseRequest.sha1(pwd);
            } else {
                pwd = BaseRequest.md5(pwd);
            }
        }
        userMgr.requestRegistrationBrief(phoneEdit.getText().toString().trim(), null, pwd, "", "", "", "", requestCallback);
    }

    /**
     * Handles the first step's answer. Error 0 starts the second step and leaves the dialog up;
     * any other code cancels the dialog and toasts the server message when it is not empty.
     */
    private void handleRegisterResponse(int error, String msg) {
        try {
            switch (error) {
            case 0:
                registering = true;
                String orginPassword = null;

                if (passwordEdit.getText() != null) {
                    orginPassword = passwordEdit.getText().toString();
                }

                // The password is read and hashed again here. A trimmed value whose length already
                // equals a hex digest length is sent unchanged: for example, a 40-character entry
                // on a SHA-1 channel skips hashing, while a 10-character one is hashed.
                if (orginPassword != null) {
                    orginPassword = orginPassword.trim();
                    if (ChannelChecks.isSha1PasswordChannel()) {
                        if (orginPassword.length() != 40) {
                            orginPassword = BaseRequest.sha1(orginPassword);
                        }
                    } else {
                        if (orginPassword.length() != 32) {
                            orginPassword = BaseRequest.md5(orginPassword);
                        }
                    }
                } else {
                    // Null text sends an empty password with the SMS request.
                    orginPassword = "";
                }

                this.userMgr.requestSms(phoneEdit.getText().toString().trim(), orginPassword, resultCallback);
                // Clearing msg keeps the success path from toasting.
                msg = null;
                break;
            default:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                break;
            }

            if (!TextUtils.isEmpty(msg)) {
                ToastHelper.showMessage(this, msg);
            }
        } catch (Exception ex) {
            // Any exception from the block is only logged, and the dialog state stays as it was.
            Logger.timeTraceArgs(new String[]{TAG, ex.getMessage()});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2113_register_layout);
        this.userMgr = UserManager.getInstance(this);
        this.requestCallback = new RequestCallback();
        this.resultCallback = new ResultCallback();
        this.handler = new RegisterHandler();
        this.registering = false;
        this.registered = false;
        this.activity = this;
        pageCode = "FC_2113";

        Intent intent = this.getIntent();
        if (intent != null) {
            // pfc stays null when the launching intent has no such extra.
            pfcCode = intent.getStringExtra("pfc");
        }

        setPageInfo(pageCode, null, pfcCode);

        this.setPageDescription(this.getString(R.string.login_btv_register));

        initTitleBar();
        this.registerButton = (Button) findViewById(R.id.activate_btv_active);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WinStatUtils.addEvent(activity, "FC-2113-Registe", FeedbackMessages.getMessage("FC-2113-Registe"));
                KeyboardUtil.hideSoftKeyboard(activity);
                submitRegister();

            }
        });
        // Stays disabled until InputWatcher finds every field filled and valid.
        registerButton.setEnabled(false);

        phoneEdit = (EditText) findViewById(R.id.activate_edv_phonenum);
        phoneErrorView = (TextView) findViewById(R.id.activate_edv_phonenum_valid);
        phoneEdit.addTextChangedListener(inputWatcher);

        passwordEdit = (EditText) findViewById(R.id.activate_edv_pwd);
        passwordErrorView = (TextView) findViewById(R.id.activate_edv_pwd_valid);
        passwordEdit.addTextChangedListener(inputWatcher);

        passwordAgainEdit = (EditText) findViewById(R.id.activate_edv_pwd_again);
        passwordAgainErrorView = (TextView) findViewById(R.id.active_tv_pwd_again_valid);
        passwordAgainEdit.addTextChangedListener(inputWatcher);
    }

    /**
     * Re-evaluates the whole form on every edit. It enables the button first and then disables it
     * for any empty, invalid or mismatched field. The password fields are checked only when the
     * phone is valid, so an invalid phone leaves their messages as they were.
     */
    private class InputWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {

            String mobilePhone = phoneEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            String passwordAgain = passwordAgainEdit.getText().toString();
            // Becomes false when a password field fails its format check; an empty field does not
            // clear it.
            boolean isValid = true;

            registerButton.setEnabled(true);
            if ("".equals(mobilePhone)) {
                phoneErrorView.setText("");
                registerButton.setEnabled(false);
            } else if (!InputValidator.isValidPhone(mobilePhone)) {
                phoneErrorView.setText(getString(R.string.register_mobile_num_err));
                registerButton.setEnabled(false);
            } else {
                phoneErrorView.setText("");

                if ("".equals(password)) {
                    passwordErrorView.setText("");
                    registerButton.setEnabled(false);
                } else if (!InputValidator.isValidPassword(password)) {
                    passwordErrorView.setText(getString(R.string.register_pwd_least_len));
                    registerButton.setEnabled(false);
                    isValid = false;
                } else {
                    passwordErrorView.setText("");

                }

                if ("".equals(passwordAgain)) {
                    passwordAgainErrorView.setText("");
                    registerButton.setEnabled(false);
                } else if (!InputValidator.isValidPassword(passwordAgain)) {
                    passwordAgainErrorView.setText(getString(R.string.register_pwd_least_len));
                    registerButton.setEnabled(false);
                    isValid = false;
                } else {
                    passwordAgainErrorView.setText("");

                }

                // The match check runs only when both passwords are non-empty and well-formed.
                if (isValid && !"".equals(password) && !"".equals(passwordAgain)) {
                    if (!password.equals(passwordAgain)) {
                        registerButton.setEnabled(false);
                        // The mismatch message goes under whichever password field has focus: an
                        // edit in the second field marks only that field, and the first field's
                        // message stays as set above.
                        if (passwordEdit.isFocused()) {
                            passwordErrorView.setText(getString(R.string.register_pwd_not_cosistent));
                            registerButton.setEnabled(false);
                        }

                        if (passwordAgainEdit.isFocused()) {
                            passwordAgainErrorView.setText(getString(R.string.register_pwd_not_cosistent));
                            registerButton.setEnabled(false);
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

    }

    /**
     * what 1 carries the first step's result; what 2 carries the SMS step's result, with the error
     * code in arg1.
     */
    private class RegisterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                handleRegisterResponse(msg.arg1, (String) msg.obj);
                break;
            case 2:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                switch (msg.arg1) {
                case 0:
                    registered = true;
                    showRegisterSuccess(getString(R.string.register_success));
                    break;
                default:
                    // After a successful first step, a failed second step still shows the success
                    // dialog, but without RESULT_OK because registered stays false.
                    if (registering) {
                        showRegisterSuccess(getString(R.string.register_success));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Forwards the error code and reason of the second step as what 2 rather than touching views
     * from the callback.
     */
    public class ResultCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String reason, Object data) {
            Message msg = handler.obtainMessage(2, parser.error, 0, reason);
            handler.sendMessage(msg);
        }
    }

    /**
     * Forwards the error code and reason of the first step as what 1 to the handler.
     */
    public class RequestCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String reason, Object data) {
            Message msg = handler.obtainMessage(1, parser.error, 0, reason);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
