/*
 * Registers by phone in three network steps driven by RegisterHandler: request an SMS code, submit
 * that code with requestUserUpdate, then call requestSms, after which it opens the member info
 * screen. Each step's UserCallback posts the server error code as a message: what 1 for the SMS
 * code, 2 for the update and 3 for the last step. A delayed what 4 re-enables the get-code button
 * 30 seconds after a code is sent. phoneNumber is set when a code is requested and kept across
 * saved instance state. Later steps use it both as the account phone and as the value hashed into
 * the password. Leaving by the back key or the title bar opens a confirmation dialog, whose
 * negative button performs an anonymous login and then navigates back.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.login.AnonymousLogin;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2201_MemberInfo;

public class FC_2115_Registration extends WinStatBaseActivity {

    public static final String TAG = FC_2115_Registration.class.getSimpleName();

    private UserManager userMgr;
    /**
     * Gets what 1 to 4 from the callbacks and the get-code timer, and runs their UI work on the
     * main thread.
     */
    private RegisterHandler handler;
    private EditText phoneEdit;
    private ProgressDialog progressDialog;

    private String pageCode;
    private String pfcCode;

    private SmsCodeCallback smsCodeCallback;
    private EditText activateCodeEdit;
    private ActivateCallback activateCallback;
    private RegisterCallback registerCallback;
    private TextView activateResultView;
    private Button getCodeButton;
    private Button registerButton;
    private TextView smsResultView;
    private ProgressBar activateProgress;
    private ProgressBar smsProgress;
    private ImageView activateResultIcon;
    private ImageView smsResultIcon;

    private boolean codeSent;

    private Activity activity;
    /**
     * The number the code was requested for. It is cleared when the SMS request fails and restored
     * from saved state, so later steps use it rather than the current contents of the phone field.
     */
    private String phoneNumber;

    /**
     * Forwarded unchanged to the member info screen; it is false when the intent lacks the extra.
     */
    private boolean initLogin;

    // inviter phone fields, only shown on the vaccine channel
    private EditText friendPhoneEdit;
    private TextView friendTitleView;
    private TextView friendPhoneResultView;

    /**
     * Third step: the value is hashed unless its trimmed length already equals a hex digest
     * length, 40 on SHA-1 channels and 32 otherwise. A null value sends an empty string, and the
     * answer arrives as what 3 through registerCallback.
     */
    private void submitRegister(String mobile, String orginPassword) {
        String hashOrginPassword = "";
        if (orginPassword != null) {
            hashOrginPassword = orginPassword.trim();
            if (ChannelChecks.isSha1PasswordChannel()) {
                if (hashOrginPassword.length() != 40) {
                    hashOrginPassword = BaseRequest.sha1(hashOrginPassword);
                }
            } else {
                if (hashOrginPassword.length() != 32) {
                    hashOrginPassword = BaseRequest.md5(hashOrginPassword);
                }
            }
        }

        this.userMgr.requestSms(mobile.trim(), hashOrginPassword, registerCallback);
    }

    /**
     * On success it enables register and locks get-code for 30 seconds through
     * disableGetCodeButton. On failure it clears phoneNumber, re-enables get-code at once and
     * shows the error icon and text.
     */
    private void handleSmsCodeResult(int error, String msg) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            switch (error) {
            case 0:

                this.codeSent = true;
                this.registerButton.setEnabled(true);
                this.smsProgress.setVisibility(View.GONE);
                this.smsResultIcon.setVisibility(View.GONE);
                // The same green is the success color throughout this screen; rgb(255, 80, 3) is
                // the error color.
                this.smsResultView.setTextColor(Color.rgb(111, 186, 70));
                this.smsResultView.setText(R.string.active_get_smscode_success);
                this.disableGetCodeButton();
                break;
            default:
                this.phoneNumber = null;
                this.getCodeButton.setEnabled(true);
                this.smsProgress.setVisibility(View.GONE);
                this.smsResultIcon.setVisibility(View.VISIBLE);
                this.smsResultView.setTextColor(Color.rgb(255, 80, 3));
                this.smsResultView.setText(R.string.active_get_smscode_failed);
                break;
            }
        } catch (Exception ex) {
            Logger.timeTraceArgs(new String[]{TAG, ex.getMessage()});
        }
    }

    /**
     * Makes part of the user_agreement text clickable. The click opens the local web view activity
     * with a type extra, and nothing happens when WinCordovaHelper returns no activity class.
     */
    private void initUserAgreement() {
        TextView loginUserAgreement = (TextView) findViewById(R.id.user_agreement);
        loginUserAgreement.setTextColor(Color.rgb(51, 51, 51));

        TextView tipText = (TextView) findViewById(R.id.protect_your_info);
        tipText.setTextColor(Color.rgb(51, 51, 51));

        String agreementText = activity.getString(R.string.user_agreement);

        Spannable word = new SpannableString(agreementText);
        ClickableSpan mClickableSpan     =     new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Class<?> clazz = WinCordovaHelper.getWebViewLocalActivity();
                if (clazz != null) {
                    Intent intent = new Intent(activity, clazz);
                    intent.putExtra("type", "pifzer_agreement");
                    NaviEngine.doJumpForward(activity, intent);
                }
            }
        };

        // The end index is exclusive, so characters 27 to 32 become the link; the string must be
        // at least 33 characters long, or setSpan throws.
        word.setSpan(mClickableSpan, 27, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        loginUserAgreement.setLinkTextColor(Color.rgb(51, 51, 51));
        // LinkMovementMethod is what lets the TextView pass touches to the span's onClick.
        loginUserAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        loginUserAgreement.setText(word);

    }

    /**
     * Handles the result of requestUserUpdate. Error 0 goes on to the third step with phoneNumber
     * as both the mobile and the value to hash; -1 only shows a no-network toast. Any other code
     * shows the text ErrorCodes maps from that code, not the server's reason.
     */
    private void handleActivateResult(int error, String msg) {
        try {
            switch (error) {
            case 0: {
                submitRegister(this.phoneNumber, this.phoneNumber);
                break;
            }
            case -1:
                ToastHelper.showMessage(activity, R.string.load_acvt_no_nw);
                break;

            default: {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                msg = ErrorCodes.getErrorMessage(error);
                this.activateProgress.setVisibility(View.GONE);
                this.activateResultIcon.setVisibility(View.VISIBLE);

                this.activateResultView.setTextColor(Color.rgb(255, 80, 3));
                this.activateResultView.setText(msg);
                break;
            }
            }
        } catch (Exception ex) {
            Logger.timeTraceArgs(new String[]{TAG, ex.getMessage()});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2115_register_layout);
        this.userMgr = UserManager.getInstance(this);
        this.registerCallback = new RegisterCallback();
        this.handler = new RegisterHandler();

        this.codeSent = false;
        this.activity = this;
        pageCode = "FC_2115";

        Intent intent = this.getIntent();
        if (intent != null) {
            pfcCode = intent.getStringExtra("pfc");
            // init_login defaults to false when absent.
            initLogin = intent.getBooleanExtra("init_login", false);
        }

        setPageInfo(pageCode, null, pfcCode);
        this.setPageDescription(this.getString(R.string.login_btv_register));
        this.initTitleBar();

        this.smsCodeCallback = new SmsCodeCallback();
        this.activateCallback = new ActivateCallback();
        this.registerCallback = new RegisterCallback();
        this.activateResultView = (TextView) findViewById(R.id.activate_result_txt);
        this.activateResultIcon = (ImageView) findViewById(R.id.activate_result_icon);
        this.activateProgress = (ProgressBar) findViewById(R.id.activate_result_progress);
        this.smsResultView = (TextView) findViewById(R.id.get_activate_code_result_txt);
        this.smsResultIcon = (ImageView) findViewById(R.id.get_activate_code_result_icon);
        this.smsProgress = (ProgressBar) findViewById(R.id.get_activate_code_result_progress);

        this.getCodeButton = (Button) findViewById(R.id.get_activate_code);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideSoftKeyboard(activity);
                requestSmsCode();
            }
        });
        this.phoneEdit = (EditText) findViewById(R.id.input_mobile_number);
        this.phoneEdit.setTextColor(Color.rgb(0xc2, 0xc2, 0xc2));
        this.registerButton = (Button) findViewById(R.id.do_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideSoftKeyboard(activity);
                register();
            }
        });
        // Stays disabled until an SMS code is sent, or until a saved phone number is restored.
        registerButton.setEnabled(false);
        this.activateCodeEdit = (EditText) findViewById(R.id.input_activate_code);
        this.activateCodeEdit.setTextColor(Color.rgb(0xc2, 0xc2, 0xc2));

        initUserAgreement();

        // inviter phone fields, only shown on the vaccine channel
        this.friendPhoneEdit = (EditText) findViewById(R.id.input_friend_phone);
        this.friendTitleView = (TextView) findViewById(R.id.friend_title);
        this.friendPhoneResultView = (TextView) findViewById(R.id.friend_phone_result_txt);

        // The inviter fields are shown only on the vaccine channel; otherwise register never reads
        // them.
        if (ChannelChecks.isVaccineChannel()) {
            this.friendPhoneEdit.setVisibility(View.VISIBLE);
            this.friendTitleView.setVisibility(View.VISIBLE);
            this.friendPhoneResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Second step: a non-empty code is required, and the password sent is the hash of phoneNumber,
     * not anything typed. The answer arrives as what 2 through activateCallback.
     */
    private void register() {
        String activateCode = this.activateCodeEdit.getText().toString().trim();

        if (TextUtils.isEmpty(activateCode)) {
            this.activateResultIcon.setVisibility(View.VISIBLE);
            this.activateResultView.setTextColor(Color.rgb(255, 80, 3));
            this.activateResultView.setText(getString(R.string.member_active_no_code));
            return;
        }

        // inviter phone, only on the vaccine channel
        String friendPhoneStr = null;
        if (ChannelChecks.isVaccineChannel()) {
            friendPhoneStr = this.friendPhoneEdit.getText().toString().trim();
            // if the inviter'phone num is not empty but its len is not 6,
            // return.
            if (!TextUtils.isEmpty(friendPhoneStr) && friendPhoneStr.length() != 6) {
                this.friendPhoneResultView.setVisibility(View.VISIBLE);
                this.friendPhoneResultView.setTextColor(Color.rgb(255, 80, 3));
                this.friendPhoneResultView.setText(getString(R.string.mmbr_inviter_err));
                return;
            }

        }

        // Puts the status row into its in-progress state while the update request runs.
        this.activateProgress.setVisibility(View.VISIBLE);
        this.activateResultIcon.setVisibility(View.GONE);

        this.activateResultView.setTextColor(Color.rgb(111, 186, 70));
        this.activateResultView.setText(getString(R.string.active_pd_message));

        String pwd = null;
        if (ChannelChecks.isSha1PasswordChannel()) {
            pwd = BaseRequest.sha1(this.phoneNumber);
        } else {
            pwd = BaseRequest.md5(this.phoneNumber);
        }
        this.userMgr.requestUserUpdate(this.phoneNumber, activateCode, null, pwd, null, friendPhoneStr,
                this.activateCallback);
    }

    /**
     * Validates the phone number, then disables get-code so it cannot fire twice while waiting.
     * The channel flags choose VerifyCodeRequest or MobileVerifyRequest, and the answer arrives as
     * what 1.
     */
    private void requestSmsCode() {
        final String mobile = this.phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            this.smsResultIcon.setVisibility(View.VISIBLE);
            this.smsResultView.setTextColor(Color.rgb(255, 80, 3));
            this.smsResultView.setText(getString(R.string.member_active_no_phone));
            return;
        }

        if (!InputValidator.isValidPhone(mobile)) {
            this.smsResultIcon.setVisibility(View.VISIBLE);
            this.smsResultView.setTextColor(Color.rgb(255, 80, 3));
            this.smsResultView.setText(getString(R.string.member_active_novalid_phone));
            return;
        }

        this.getCodeButton.setEnabled(false);

        this.smsResultView.setTextColor(Color.rgb(111, 186, 70));
        this.smsResultView.setText(getText(R.string.forget_pwd_wait_verifycode));

        this.smsResultIcon.setVisibility(View.GONE);
        this.smsProgress.setVisibility(View.VISIBLE);

        // Stored before the request so that the later steps and the saved state use the number the
        // code was sent to.
        this.phoneNumber = mobile;

        BaseRequest request = null;
        if (ChannelChecks.isVerifyCodeChannel() || ChannelChecks.isStudentUnionChannel() || ChannelChecks.isBeautyAdvisorChannel()
                || ChannelChecks.isSha1PasswordChannel() || ChannelChecks.isInfantNutritionChannel() || ChannelChecks.isMakeupAdvisorChannel()) {
            request = new VerifyCodeRequest(this, mobile);
        } else {
            request = new MobileVerifyRequest(this, mobile);
        }

        this.userMgr.performProtocol(request, smsCodeCallback);
    }

    /**
     * The title-bar back arrow goes through the same confirmation as the hardware back key.
     */
    private void initTitleBar() {
        TitleBarView bar = (TitleBarView) findViewById(R.id.title_bar);
        bar.setBackTitle("");
        bar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmQuit();
            }
        });

        bar.setBackBtnVisiable(View.VISIBLE);
        String registeStr = getString(R.string.member_active_user);
        bar.setTitle(registeStr);
    }

    private void confirmQuit() {
        DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
        options.message = getString(R.string.quit_app);
        options.negativeCallback = new Runnable() {
            @Override
            public void run() {
                AnonymousLogin log = new AnonymousLogin(activity, null);
                log.login();
                NaviEngine.doJumpBack(activity);
            }
        };

        DialogFactory.createMessageDialog(activity, options);
    }

    /**
     * Finishes this screen as it opens member info, passing this page as pfc, from as 0, and
     * init_login unchanged.
     */
    private void jumpToMemberInfo() {
        Intent intent = new Intent(activity, FC_2201_MemberInfo.class);
        intent.putExtra("pfc", pageCode);
        intent.putExtra("from", 0);
        intent.putExtra("init_login", initLogin);
        NaviEngine.doJumpForwardFinish(activity, intent);
    }

    // disables the get-code button and re-enables it after 30 seconds
    public void disableGetCodeButton() {

        this.getCodeButton.setEnabled(false);

        // The delay is in milliseconds; message 4 goes through RegisterHandler, which calls
        // enableGetCodeButton.
        this.handler.sendEmptyMessageDelayed(4, 30 * 1000);
    }

    // regeting
    public void enableGetCodeButton() {

        this.getCodeButton.setEnabled(true);
        // From then on the button shows the re-get label instead of its layout text.
        this.getCodeButton.setText(getString(R.string.reget_register_code));
    }

    /**
     * Forwards the update step's error code and reason as what 2.
     */
    private class ActivateCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String reason, Object data) {
            Message msg = handler.obtainMessage(2, parser.error, 0, reason);
            handler.sendMessage(msg);
        }
    }

    /**
     * Forwards the SMS-code step's error code and reason as what 1.
     */
    private class SmsCodeCallback implements UserCallback {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmQuit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Restores the number saved by onSaveInstanceState and re-enables register whenever one was
     * saved. Null means no code was requested or the last request failed.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.phoneNumber = savedInstanceState.getString("user_mobile");
        if (this.phoneNumber != null) {
            this.phoneEdit.setText(this.phoneNumber);
            this.registerButton.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("user_mobile", this.phoneNumber);
    }

    /**
     * Routes what 1 to the SMS-code result, 2 to the update result and 3 to the final step, and
     * what 4 re-enables get-code; any other what is ignored.
     */
    private class RegisterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                handleSmsCodeResult(msg.arg1, (String) msg.obj);
                break;
            case 2:
                handleActivateResult(msg.arg1, (String) msg.obj);
                break;
            case 3:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                // 0 leaves for member info and -1 toasts no network; any other code shows the
                // ErrorCodes text in the activation status row.
                switch (msg.arg1) {
                case 0:
                    jumpToMemberInfo();
                    break;
                case -1:
                    ToastHelper.showMessage(activity, R.string.load_acvt_no_nw);
                    break;
                default:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String reason = ErrorCodes.getErrorMessage(msg.arg1);
                    activateProgress.setVisibility(View.GONE);
                    activateResultIcon.setVisibility(View.VISIBLE);
                    activateResultView.setTextColor(Color.rgb(255, 80, 3));
                    activateResultView.setText(reason);
                    break;
                }
                break;
            case 4:
                enableGetCodeButton();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Forwards the third step's error code and reason as what 3.
     */
    public class RegisterCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String reason, Object data) {
            Message msg = handler.obtainMessage(3, parser.error, 0, reason);
            handler.sendMessage(msg);
        }
    }
}
