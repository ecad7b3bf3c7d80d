/*
 * Logs a member in with a phone number and password. onClick checks the network, the phone format
 * and the password, hashes the password with SHA-1 or MD5 depending on the channel, and sends it
 * through UserManager.requestSms. The callback turns the response error code into a handler
 * message. The handler closes the progress dialog, then goes back on success or shows a toast on
 * failure. The screen also opens password reset and registration, and an OK result shows a
 * confirmation dialog.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.login.AnonymousLogin;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's HandlerLeak check is suppressed for the anonymous Handler below, which holds this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class FC_2135_LoginActivity extends WinStatBaseActivity implements View.OnClickListener {

    private final static String TAG = FC_2135_LoginActivity.class.getSimpleName();

    private Activity activity;
    private EditText phoneInput;
    private EditText passwordInput;
    private UserManager userManager;
    private TitleBarView titleBar;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView for the window feature to apply.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wincrm_acvt_mmbr_fc_2135_login);
        this.setPageInfoWithExtra("FH_LOGIN_VIEW", null, null, this.getString(R.string.FH_LOGIN_VIEW));

        activity = this;
        initTitleBar();

        this.userManager = UserManager.getInstance(this.activity);

        this.phoneInput = (EditText) this.findViewById(R.id.fh_phone);
        this.passwordInput = (EditText) this.findViewById(R.id.fh_passwd);

        this.findViewById(R.id.fh_forget_pwd).setOnClickListener(this);
        this.findViewById(R.id.fh_login).setOnClickListener(this);
        this.findViewById(R.id.register_tv).setOnClickListener(this);

        // Anonymous login is started on every creation of this screen.
        new AnonymousLogin(this.activity, null).login();
    }

    /**
     * Checks run in order and stop at the first failure with a toast, so when offline the network
     * message shows even if the phone is invalid.
     */
    private boolean validateInput(String phone, String pwd) {
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            ToastHelper.showMessage(this, this.getString(R.string.network_failure_promote));
            return false;
        }
        if (!InputValidator.isValidPhone(phone)) {
            ToastHelper.showMessage(this, this.getString(R.string.input_valid_phone));
            return false;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastHelper.showMessage(this, R.string.please_input_pwd);
            return false;
        }
        return true;
    }

    private void initTitleBar() {
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        this.titleBar.setTitle(this.getString(R.string.login));
        this.titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fh_forget_pwd) {
            WinStatUtils.addEvent(this.activity, "FH_FORGET_PWD_BTN_CLICK ", this.getString(R.string.FH_FORGET_PWD_BTN_CLICK));
            Intent intent = new Intent(this.activity, FC_2135_ResetPassword.class);
            // Launched with request code 2; onActivityResult reacts to its OK result.
            NaviEngine.doJumpForwardWithResult(this.activity, intent, 2);
        } else if (id == R.id.fh_login) {
            WinStatUtils.addEvent(this.activity, "FH_LOING_BTN_CLICK ", this.getString(R.string.FH_LOING_BTN_CLICK));

            String phone = phoneInput.getText().toString();
            String pwd = passwordInput.getText().toString();

            if (this.validateInput(phone, pwd)) {
                // The dialog stays open until the handler gets any message from the callback.
                this.showProgress();
                String msd5pwd = "";
                if (pwd != null) {
                    msd5pwd = pwd;
                    // The channel decides the hash, and only the hash is passed to requestSms.
                    if (ChannelChecks.isSha1PasswordChannel()) {
                        msd5pwd = BaseRequest.sha1(msd5pwd);
                    } else {
                        msd5pwd = BaseRequest.md5(msd5pwd);
                    }
                }
                this.userManager.requestSms(phone, msd5pwd, loginCallback);
            }
        } else if(id == R.id.register_tv) {
            Intent intent = new Intent(this.activity, FC_2135_Registration.class);
            NaviEngine.doJumpForward(this.activity, intent);
        }
    }

    private UserCallback loginCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser parser, String phone, Object object) {

            // Error 0 means success; 102100 and any unlisted code both become what 3; -1 becomes
            // what 4.
            if (parser.error == 0) {
                handler.sendMessage(handler.obtainMessage(0, parser.content));
            } else if (parser.error == 102100) {
                handler.sendEmptyMessage(3);
            } else if (parser.error == -1) {
                // The toast for what 4 shows this phone argument as its text.
                handler.sendMessage(handler.obtainMessage(4, phone));
            } else {
                // login failed
                handler.sendEmptyMessage(3);
            }
        }
    };

    private void showProgress() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(this.getString(R.string.please_waitting));
        this.progressDialog.show();
    }

    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including unknown ones, so the progress dialog never stays
            // up after a reply.
            dismissProgress();
            switch (msg.what) {
            case 0:
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    if (jsonObject.has("customer")) {
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                // On success the JSON is only parsed; a parse failure is logged and the screen
                // still goes back.
                NaviEngine.doJumpBack(FC_2135_LoginActivity.this.activity);
                break;
            case 1:
                ToastHelper.showMessage(FC_2135_LoginActivity.this.activity, R.string.login_resp_user_pwd_not_match);
                break;
            case 3:
                ToastHelper.showMessage(FC_2135_LoginActivity.this.activity, R.string.login_fail);
                break;
            case 4:
                // An empty message shows no toast.
                if ((!TextUtils.isEmpty(msg.obj.toString()))) {
                    ToastHelper.showMessage(FC_2135_LoginActivity.this.activity, msg.obj.toString());
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through NaviEngine, and the key event is still passed to the superclass.
            NaviEngine.doJumpBack(FC_2135_LoginActivity.this.activity);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result shows the reset-success dialog; the request code is not checked.
        if (resultCode == RESULT_OK) {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = this.getString(R.string.forget_pwd_reset_success);
            DialogFactory.createOneButtonDialog(this.activity, options);
        }
    }
}
