/*
 * Login screen that submits the phone and password typed into two fields through
 * UserManager.requestLoginByMode, using a login type taken from the launching intent. A PrefStore
 * keeps the phone, password and checkbox states: the login button saves them, and onResume loads
 * them back. On resume the screen may skip the request and go straight to the main screen, or
 * submit on its own when auto-login is set. The request result is posted to the main thread, and
 * onLoginResult then either opens the main screen or shows the returned message. The
 * remember-password and auto-login checkboxes stay in step: auto-login turns remember on, and
 * clearing remember clears auto-login.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.storage.PrefStore;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

public class LoginActivity extends WinStatBaseActivity {

    /**
     * Remember-password checkbox; its state decides whether saveLoginInfo keeps PREF_PWD and
     * whether the offline shortcut in restoreLoginInfo applies.
     */
    private CheckBox regPwdBox;
    private CheckBox autoLoginBox;
    private Button loginButton;

    // 登录类型
    private int loginType = 4;

    /**
     * Opened in onCreate and closed in onDestroy, so every read and write must happen between
     * those two calls.
     */
    private PrefStore prefs;
    /**
     * Replaced on each showProgress call; dismissProgress only affects the most recent dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs on the main thread through doLogin's postMain, and re-enables the button that doLogin
     * disabled. On success it starts a user sync and opens the main screen at once, without
     * waiting for the sync callback.
     */
    private void onLoginResult(boolean success, String message) {
        dismissProgress();
        loginButton.setEnabled(true);
        if (success) {

            // loginWith reads the phone and password from prefs, not from the fields; the button
            // path calls saveLoginInfo first, so these hold the submitted values.
            loginWith(new UserCallback() {

                @Override
                public void onResult(ResponseParser response, String extra, Object reqExtra) {
                }
            });

            openMain();

        } else {
            // On failure the dialog body is the callback's extra string, passed through unchanged.
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.title = null;
            options.message = message;
            DialogFactory.createOneButtonDialog(this, options);
        }
    }

    private void openForgetPassword() {
        NaviEngine.doJumpForward(this, new Intent(
                this, FC_2142_ForgetPassword.class));
    }

    /**
     * Loaded values fall back to an empty phone, an empty password, remember on and auto-login off
     * when nothing is stored.
     */
    private void restoreLoginInfo() {
        String user = prefs.getString(PREF_PHONE, "");
        setTextById(R.id.login_id, user);
        String pwd = prefs.getString(PREF_PWD, "");
        setTextById(R.id.login_pwd, pwd);
        boolean regPwd = prefs.getBoolean(PREF_REG_PWD, true);
        regPwdBox.setChecked(regPwd);

        boolean autoLogin = prefs.getBoolean(PREF_CHK_AUTO, false);
        autoLoginBox.setChecked(autoLogin);

        // Offline shortcut. With no network, a logged-in state in UserManager (its flag is true
        // for EDP or consumer channels), remember on and both stored values non-empty, the main
        // screen opens with no request. Example: offline with a saved phone and password goes to
        // openMain; online with auto-login on falls through to doLogin.
        if (!NetworkUtils.isNetworkAvailable(this)
                && UserManager.getInstance(LoginActivity.this)
                    .isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())
                && regPwd
                && !TextUtils.isEmpty(user)
                && !TextUtils.isEmpty(pwd)) {
            openMain();
        } else if (autoLogin
                && !TextUtils.isEmpty(user)
                && !TextUtils.isEmpty(pwd)) {
            // Auto-login submits the restored field values without calling saveLoginInfo, so prefs
            // keep what was loaded.
            doLogin();
        }
    }

    /**
     * The phone is always stored, but the password only while remember is checked; otherwise its
     * key is removed.
     */
    private void saveLoginInfo() {
        String phone = getTextById(R.id.login_id).toString();
        String pwd = getTextById(R.id.login_pwd).toString();
        prefs.putString(PREF_PHONE, phone);
        boolean rpwd = regPwdBox.isChecked();
        if (rpwd) {
            prefs.putString(PREF_PWD, pwd);
        } else {
            prefs.remove(PREF_PWD);
        }
        prefs.putBoolean(PREF_REG_PWD, rpwd);
        // Auto-login is stored as remember AND auto, so it is never saved as true without a
        // remembered password.
        prefs.putBoolean(PREF_CHK_AUTO, rpwd && autoLoginBox.isChecked());
    }

    /**
     * Disables the button and shows progress before the asynchronous request; onLoginResult undoes
     * both.
     */
    private void doLogin() {
        UserCallback cb;
        String user, pwd;
        loginButton.setEnabled(false);
        showProgress();
        user = getTextById(R.id.login_id).toString();
        pwd = getTextById(R.id.login_pwd).toString();

        Logger.debugObjects("user, type: ", user, loginType);

        cb = new UserCallback() {
            @Override
            public void onResult(ResponseParser response, String extra, Object reqExtra) {

                // The error code is copied into a final local before posting, because
                // onLoginResult touches views and must run on the main thread; an error of 0
                // counts as success.
                final int error = response.error;
                ThreadUtils.postMain(new Runnable(){
                    @Override
                    public void run(){
                        onLoginResult(error == 0, extra);
                    }
                });
            }
        };

        UserManager.getInstance(LoginActivity.this).requestLoginByMode(user, pwd, cb, loginType);
    }

    /**
     * doJumpForwardFinish closes this activity, and then the show-page broadcast is sent with
     * extra value 0.
     */
    public void openMain() {

        Logger.timeTraceInMain();
        NaviEngine.doJumpForwardFinish(this, ResourceBase.getMainIntent(getApplicationContext()));

        // 发送展示页面的广播
        Intent intent = new Intent("net.zenvotro.action.ACTION_SHOW_PAGE");
        intent.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 0);
        sendBroadcast(intent);
    }

    public void loginWith(final UserCallback callback) {
        String user, pwd;
        user = prefs.get(PREF_PHONE);
        pwd = prefs.get(PREF_PWD);
        UserManager.getInstance(LoginActivity.this).requestCurrentUserSyncWith(callback, user, pwd);
    }

    /**
     * The dialog is indeterminate and cancelable.
     */
    protected void showProgress() {
        progressDialog = ProgressDialog.show(LoginActivity.this, null,
                getResources().getString(R.string.login_pd_message), true, true);
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_login_layout);

        Intent intent = getIntent();
        if(intent != null) {
            // Without the "logintype" extra, the type stays 4.
            loginType = intent.getIntExtra("logintype", 4);
        }

        prefs = new PrefStore(this, "login", "settings");

        regPwdBox = (CheckBox) findViewById(R.id.login_reg_pwd);
        autoLoginBox = (CheckBox) findViewById(R.id.login_auto);
        loginButton = (Button) findViewById(R.id.login_btn);

        // 绑定登录按钮响应函数
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving before the login keeps the stored phone and password equal to what
                // doLogin submits.
                saveLoginInfo();
                doLogin();
            }
        });

        // 绑定是否记住用户密码的响应函数
        regPwdBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking remember deletes the stored password right away and unchecks
                // auto-login, which needs a stored password to work.
                if( !regPwdBox.isChecked()) {
                    prefs.remove(PREF_PWD);
                    autoLoginBox.setChecked(false);
                }
            }
        });

        // 绑定是否自动登录的响应函数
        autoLoginBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking auto-login forces remember on. Unchecking it removes the key, so the
                // next restore reads the default of false.
                if(autoLoginBox.isChecked()) {
                    regPwdBox.setChecked(true);
                }
                else {
                    prefs.remove(PREF_CHK_AUTO);
                }
            }
        });

        setClickListener(R.id.login_forget_pwd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgetPassword();
            }
        });

        initTitleBar();
    }

    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        titleBarView.setTitle(getString(R.string.login));
        // 隐藏返回按钮
        titleBarView.setBackBtnVisiable(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Prefs are closed before super.onDestroy.
        prefs.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restoring on every resume re-runs the offline and auto-login checks whenever the screen
        // returns to the foreground.
        restoreLoginInfo();
    }

    /**
     * Keys inside the "login"/"settings" PrefStore opened in onCreate.
     */
    private static final String PREF_PHONE = "phone";
    private static final String PREF_PWD = "pwd";
    private static final String PREF_REG_PWD = "reg_pwd";
    private static final String PREF_CHK_AUTO = "auto_login";
}
