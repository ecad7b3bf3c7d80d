/*
 * Runs a member sign-up screen: the user enters a name, phone number and SMS code, requests the
 * code, then registers and is logged in automatically. Each server call goes through UserManager
 * with a UserCallback that only posts a Message to RegisterHandler, so every result is handled on
 * the handler's thread, which first dismisses the shared progress dialog. Registration chains two
 * calls: requestUserUpdate reports to onRegisterResult, which on success calls requestSms, whose
 * reply reaches onLoginResult. A successful automatic login, or a successful return from the login
 * screen, ends the activity with RESULT_OK.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;
import net.zenvotro.toast.ToastHelper;

public class FC_2116_Registration extends WinStatBaseActivity implements View.OnClickListener {

    /**
     * A string resource ID reused as the request code for the login screen; onActivityResult
     * matches the reply against this same value.
     */
    private static final int REQUEST_LOGIN = R.string.login;

    /**
     * Message.what codes for RegisterHandler; each callback posts one of them with the server
     * error code in arg1 and the command string in obj.
     */
    private static final int VALIDATE_VCODE = 1;
    private static final int REQUEST_UPDATE = 2;
    private static final int DISABLE_VCODE_BUTTON = 3;
    private static final int AUTO_LOGIN = 4;

    private EditText phoneInput;
    private EditText usernameInput;
    private EditText vcodeInput;
    private View getVcodeButton;
    private RegisterHandler handler;

    private ProgressDialog2 progressDialog;
    private UserManager userManager;

    private TitleBarView titleBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the login screen started in onClick closes this screen,
        // passing RESULT_OK on to the caller; any other result leaves it open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
            setResult(RESULT_OK);
            NaviEngine.doJumpBack(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acvt_mmbr_fc2116_regis:
                register();
                break;
            case R.id.acvt_mmbr_fc2116_getVcode:
                requestVcode();
                break;
            case R.id.acvt_mmbr_fc2116_to_login_label:
                NaviEngine.doJumpToLogin(this, REQUEST_LOGIN);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc2116_layout);

        userManager = UserManager.getInstance(this);
        handler = new RegisterHandler();
        initViews();
        initTitleBar();

        // Records this page for statistics under the FC_2116 flow code, with the register title as
        // its description.
        setPageInfoWithExtra("FC_2116", null, null, getString(R.string.mmbr_register));
    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);

        usernameInput = (EditText)findViewById(R.id.acvt_mmbr_fc2116_username);
        phoneInput = (EditText) findViewById(R.id.acvt_mmbr_fc2116_phone);
        vcodeInput = (EditText) findViewById(R.id.acvt_mmbr_fc2116_vcode);
        getVcodeButton = findViewById(R.id.acvt_mmbr_fc2116_getVcode);
        // The get-code button is both kept in a field, so its enabled state can be toggled, and
        // wired to the shared onClick.
        findViewById(R.id.acvt_mmbr_fc2116_regis).setOnClickListener(this);
        findViewById(R.id.acvt_mmbr_fc2116_getVcode).setOnClickListener(this);
        findViewById(R.id.acvt_mmbr_fc2116_to_login_label).setOnClickListener(this);

        setLabelWithStar(R.string.user_name_label, R.id.name_label);
        setLabelWithStar(R.string.login_tv_emailorphone, R.id.phone_label);
    }

    /**
     * Creates one non-cancelable dialog on first use and reuses it; calling again while it is
     * shown only swaps the message, so chained requests keep a single dialog on screen.
     */
    private void showProgress(int stringId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog2(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.setMessage(stringId);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void initTitleBar() {
        titleBar.setBackTitle("");
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack(FC_2116_Registration.this);
            }
        });
        titleBar.setTitle(getString(R.string.mmbr_register));
        titleBar.setRightBtnVisiable(View.INVISIBLE);
    }

    /**
     * Handles the registration reply: code 0 starts the automatic login, anything else shows the
     * callback's text as a toast. The value sent as the password comes from the name field,
     * matching what register hashed.
     */
    private void onRegisterResult(int code, String text) {
        if (code == 0) {
            showProgress(R.string.login_pd_message);

            String mobileNo = phoneInput.getEditableText().toString().trim();
            String simpyPassword = usernameInput.getEditableText().toString().trim();

            String simplePwdCipher = "";
            if (simpyPassword != null) {
                // A value that already has the digest length is taken as hashed and sent
                // unchanged: on a SHA-1 channel a 40-character name passes through as is, while a
                // 6-character name goes through BaseRequest.sha1; the MD5 branch does the same
                // with 32.
                if(ChannelChecks.isSha1PasswordChannel()) {
                    if(simpyPassword.length() != 40) {
                        simplePwdCipher = BaseRequest.sha1(simpyPassword);
                    } else {
                        simplePwdCipher = simpyPassword;
                    }
                } else {
                    if(simpyPassword.length() != 32) {
                        simplePwdCipher = BaseRequest.md5(simpyPassword);
                    } else {
                        simplePwdCipher = simpyPassword;
                    }
                }
            }
            // The progress dialog shown above stays up until autoLoginCallback's message arrives,
            // since the handler dismisses it on every message.
            userManager.requestSms(mobileNo, simplePwdCipher, autoLoginCallback);
        } else {
            ToastHelper.showMessage(this, text);
        }
    }

    private void requestVcode() {
        String mobileNo = phoneInput.getEditableText().toString().trim();
        if (!InputValidator.isValidPhone(mobileNo)) {
            ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
            return;
        }

        // The button stays disabled until the request fails or, after a successful send, a delayed
        // message turns it back on, so a second code cannot be requested while one is pending.
        getVcodeButton.setEnabled(false);
        showProgress(R.string.forget_pwd_wait_verifycode);

        // The listed channels send VerifyCodeRequest; every other channel sends
        // MobileVerifyRequest for the same trimmed number.
        BaseRequest reqBase = null;
        if (ChannelChecks.isSmsVerifyChannel()
        || ChannelChecks.isStudentUnion()
        || ChannelChecks.isCosmeticsBaChannel()
        || ChannelChecks.isSha1PasswordChannel()
        || ChannelChecks.isInfantNutritionChannel()
        || ChannelChecks.isMakeupBaChannel()) {
            reqBase = new VerifyCodeRequest(this, mobileNo);
        } else {
            reqBase = new MobileVerifyRequest(this, mobileNo);
        }

        userManager.performProtocol(reqBase, vcodeCallback);
    }

    private void onVcodeResult(int arg1, String value) {
        if (arg1 == 0) {
            ToastHelper.showMessage(this, R.string.active_get_smscode_success);
            // The DISABLE_VCODE_BUTTON message, handled 30000 ms (30 seconds) later, turns the
            // button back on.
            handler.sendEmptyMessageDelayed(DISABLE_VCODE_BUTTON, 30000);
        } else {
            getVcodeButton.setEnabled(true);
            ToastHelper.showMessage(this, R.string.active_get_smscode_failed);
        }
    }

    /**
     * Checks name, phone and code in that order, showing a toast and stopping at the first
     * failure; the code is not trimmed, so only an empty field is rejected.
     */
    private void register() {
        String username = usernameInput.getEditableText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastHelper.showMessage(this, R.string.member_hint_name);
            return;
        }

        String mobileNo = phoneInput.getEditableText().toString().trim();
        if (!InputValidator.isValidPhone(mobileNo)) {
            ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
            return;
        }

        String vcode = vcodeInput.getEditableText().toString();
        if (TextUtils.isEmpty(vcode)) {
            ToastHelper.showMessage(this, R.string.activate_tv_input_vcode_hint);
            return;
        }

        showProgress(R.string.active_pd_message);
        // The entered name is hashed with SHA-1 or MD5, depending on the channel, and sent as the
        // password together with the name itself.
        String simpleOrigPwd = username;
        String simpyPassword = "";
        if(ChannelChecks.isSha1PasswordChannel()) {
            simpyPassword = BaseRequest.sha1(simpleOrigPwd);
        } else {
            simpyPassword = BaseRequest.md5(simpleOrigPwd);
        }
        // The reply comes back through registerCallback as REQUEST_UPDATE.
        userManager.requestUserUpdate(mobileNo, vcode, null, simpyPassword, username, null, registerCallback);
    }

    private void onLoginResult(int code, String msg) {
        if (code == 0) {
            ToastHelper.showMessage(this, R.string.login_success_msg);
            setResult(RESULT_OK);
            NaviEngine.doJumpBack(this);
        } else {
            // Error 102100 takes its text from ErrorCodes; other failures show the text the
            // callback supplied.
            if (code == 102100) {
                ToastHelper.showMessage(this, ErrorCodes.getErrorMessage(code));
            } else {
                ToastHelper.showMessage(this, msg);
            }
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Every message, including the timed button re-enable, first dismisses the progress dialog and
     * is then dispatched by its what code.
     */
    @SuppressLint("HandlerLeak")
    private class RegisterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            switch (msg.what) {
                case VALIDATE_VCODE:
                    onVcodeResult(msg.arg1, (String) msg.obj);
                    break;
                case REQUEST_UPDATE:
                    onRegisterResult(msg.arg1, (String) msg.obj);
                    break;
                case DISABLE_VCODE_BUTTON:
                    getVcodeButton.setEnabled(true);
                    break;
                case AUTO_LOGIN:
                    onLoginResult(msg.arg1, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * 在label前加上带颜色的星号
     */
    private void setLabelWithStar(int stringId, int textViewId) {
        // The colored span covers only index 0 to 1 and is exclusive at both ends, so the label
        // text appended after it keeps its default color.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString redSpannable= new SpannableString("*");
        redSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mmbr_default_star_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
        builder.append(redSpannable);
        builder.append(getString(stringId));
        ((TextView) findViewById(textViewId)).setText(builder);
    }

    /**
     * The callbacks read the handler field only when a reply arrives, which is after onCreate has
     * assigned it; obj carries the command string that the result methods show on failure.
     */
    private UserCallback registerCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String command, Object object) {
            Message msg = handler.obtainMessage(REQUEST_UPDATE, response.error, 0, command);
            handler.sendMessage(msg);
        }
    };

    private UserCallback vcodeCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String command, Object object) {
            Message msg = handler.obtainMessage(VALIDATE_VCODE, response.error, 0, command);
            handler.sendMessage(msg);
        }
    };

    private UserCallback autoLoginCallback = new UserCallback() {
        @Override
        public void onResult(final ResponseParser response, final String command, Object object) {
            // Unlike the other two callbacks, this one passes through a ForegroundTask before
            // posting AUTO_LOGIN to the handler.
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    Message msg = handler.obtainMessage(AUTO_LOGIN, response.error, 0, command);
                    handler.sendMessage(msg);
                }
            }.start();
        }
    };
}
