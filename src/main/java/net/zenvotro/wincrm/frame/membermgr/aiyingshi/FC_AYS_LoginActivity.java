/*
 * Shows a login form for either a phone number or, in web-user mode, a plain user name, then
 * checks the input, hashes the password and sends it through UserManager.requestLoginByMode.
 * onCreate picks the mode from the launching intent's extras and wires the two buttons to onClick,
 * which either opens password recovery or calls submitLogin. submitLogin shows a loading indicator
 * before the request. loginListener gets the reply, moves the work into a ForegroundTask, hides
 * the indicator and passes the result to handleLoginResult. On success that broadcasts the user
 * change, sets RESULT_OK and closes the screen.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2142_ForgetPassword;

/**
 * 登录
 *
 */
public class FC_AYS_LoginActivity extends BaseWinstatActivity implements OnClickListener {
    private EditText pwdEdit;
    private EditText phoneEdit;
    /**
     * Set once in onCreate: true accepts any non-empty account text with an email-style keyboard,
     * false requires a valid phone number.
     */
    private boolean webUser;
    private UserManager userManager;
    private TitleBarView titleBar;

    /**
     * Reply handler given to requestLoginByMode; each reply is routed through a ForegroundTask, so
     * dismissLoading and the toasts run inside its onForeground rather than directly in the
     * callback.
     */
    private UserCallback loginListener = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String code, Object bizError) {
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    dismissLoading();

                    handleLoginResult(response, code);
                }
            }.start();
        }
    };

    private void initTitleBar() {
        titleBar = (TitleBarView) this.findViewById(R.id.title_bar);

        titleBar.setTitle(getString(R.string.login_label));
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_AYS_LoginActivity.this);
            }
        });
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(ResponseParser response, String code) {
        // Error 0 is success; the two listed codes show the message ErrorCodes maps them to, and
        // any other error shows the reply's code string as the toast text.
        if (response.error == 0) {
            ToastHelper.showMessage(this, R.string.login_success_msg);

            // 用户切换, 消息广播
            MsgCenter.post(MsgType.USER_INFO_CHANGED);
            // Runs before setResult and doJumpBack, so the baby-info check starts while this
            // screen is still open.
            AysUserGuide.checkBabyInfo(this);
            setResult(Activity.RESULT_OK);
            // 成功登录后跳转
            NaviEngine.doJumpBack(this);
        } else if (response.error == 102100 || response.error == 102101) {
            ToastHelper.showMessage(this,  ErrorCodes.getErrorMessage(response.error));
        } else {
            ToastHelper.showMessage(this, code);
        }
    }

    /**
     * 提交登录
     */
    private void submitLogin() {
        // phone
        final String phone = phoneEdit.getEditableText().toString();
        // Each failing check shows its own toast and returns before showLoading, so bad input
        // never leaves an indicator open.
        if (webUser) {
            if (TextUtils.isEmpty(phone)) {
                ToastHelper.showMessage(this, R.string.mmbr_input_uname);
                return;
            }
        } else {
            if (TextUtils.isEmpty(phone)) {
                ToastHelper.showMessage(this, R.string.member_active_no_phone);
                return;
            }

            if (!InputValidator.isValidPhone(phone)) {
                ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
                return;
            }
        }

        // password
        final String password = pwdEdit.getEditableText().toString();
        if (password.length() == 0) {
            ToastHelper.showMessage(this, R.string.please_input_pwd);
            return;
        }

        // From here the indicator stays up until loginListener's foreground task dismisses it.
        showLoading(R.string.login_pd_message);

        // request
        String newEncryptPwd = "";
        if(password != null) {
            newEncryptPwd = password.trim();
            // a value with the digest's hex length is taken as already hashed
            if(ChannelChecks.isSha1PasswordChannel()) {
                // Example: an 8-character password is always hashed, while on the MD5 path a typed
                // value of exactly 32 characters is sent as it is.
                if(newEncryptPwd.length() != 40) {
                    newEncryptPwd = BaseRequest.sha1(newEncryptPwd);
                }
            } else {
                if (newEncryptPwd.length() != 32) {
                    newEncryptPwd = BaseRequest.md5(newEncryptPwd);
                }
            }
        }
        // The account text is sent unmodified; only the password is trimmed and hashed. The last
        // argument is fixed at 0.
        this.userManager.requestLoginByMode(phone, newEncryptPwd,
                this.loginListener, 0);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result closes this screen; only RESULT_OK for request code
        // AysUserGuide.memberActiveUser is passed on to the caller as RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == AysUserGuide.memberActiveUser) {
                this.setResult(Activity.RESULT_OK);
            }
        }
        NaviEngine.doJumpBack(FC_AYS_LoginActivity.this);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ays_login_2_findpwd_v) {
            WinStatUtils.addEvent(this, "FC_LOGIN_FORGET_PASSWORD", this.getString(R.string.fc_login_forget_password));

            Intent toLogin = new Intent(this, FC_2142_ForgetPassword.class);
            // Hands the current account text to the recovery screen, even when it is empty.
            toLogin.putExtra("mobilePhone", phoneEdit.getEditableText().toString());

            NaviEngine.doJumpForward(FC_AYS_LoginActivity.this, toLogin);
        } else if (id == R.id.ays_login_v) {
            WinStatUtils.addEvent(this, "FC_LOGIN_LOGIN", this.getString(R.string.fc_login_login));

            // login
            submitLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wincrm_acvt_mmbr_ays_login_layout);

        // user manager
        userManager = UserManager.getInstance(this);

        // init
        Intent intent = getIntent();
        String mobilePhone = intent.getStringExtra("mobilePhone");


        initTitleBar();


        // phone
        phoneEdit = (EditText) this.findViewById(R.id.ays_login_phone_v);
        // A phone number supplied by the caller is locked into the field and forces phone mode,
        // ignoring any webUser extra; without one, webUser comes from the extra and defaults to
        // false.
        if (!TextUtils.isEmpty(mobilePhone)) {
            phoneEdit.setText(mobilePhone);
            phoneEdit.setEnabled(false);
            webUser = false;
        } else {
            webUser = getIntent().getBooleanExtra("webUser", false);
        }
        if (webUser) {
            // Only web-user mode changes the input type and hint; phone mode keeps the layout's
            // settings.
            phoneEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            phoneEdit.setHint(R.string.user_name_label);
        }

        // pwd
        pwdEdit = (EditText) this.findViewById(R.id.ays_login_pwd_v);
        // forget pwd
        this.findViewById(R.id.ays_login_2_findpwd_v).setOnClickListener(this);
        // login
        this.findViewById(R.id.ays_login_v).setOnClickListener(this);
        // stat
        this.setPageInfoWithExtra("FC_LOGIN", null, null, this.getString(R.string.login_label));

    }
}
