/*
 * Activity that holds a login form and a registration form in two scroll views, switched by a
 * radio group, and runs both flows through UserManager. Login first checks that navigation data is
 * cached. If it is not, requestNavi fetches it through RequestManager; NaviSyncListener posts a
 * what=2 message to uiHandler, and onRegisterResult saves the data and then calls login. The login
 * result comes back through LoginResultCallback as a what=1 message on the same handler.
 * Registration submits the account, then logs in with the new credentials, and each step is
 * relayed as a message through registerHandler.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;

/**
 * 此 Activity 用于完成以下功能
 * 1、登录和注册
 *
 */
public class FC_BA_Login extends WinStatBaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Log tag passed to Logger in the catch blocks and in the navigation debug output.
     */
    public static final String TAG = FC_2132_Login.class.getSimpleName();

    //login
    private Activity activity;

    private Button loginButton;

    private EditText phoneEdit;
    private EditText passwordEdit;

    /**
     * Shown by login() and cancelled at the start of onLoginResult.
     */
    ProgressDialog loginProgressDialog = null;
    /**
     * Page id and source "pfc" extra, taken from the launching intent and passed to setPageInfo.
     */
    private String loginPageId;
    private String loginPfc;

    /**
     * LoginHandler instance: what=1 carries login results and what=2 carries navigation-sync
     * results, so UI work happens on the thread that created it in onCreate.
     */
    private Handler uiHandler;

    /**
     * getNaviJson() returning null means navigation data has not been fetched yet, which sends a
     * login click to requestNavi first.
     */
    private ChannelConfig naviCache;
    private RequestManager naviManager;
    /**
     * Generated once in onCreate and used both to register naviListener and to tag the outgoing
     * request, so the response reaches this screen; unregistered in onDestroy.
     */
    private int naviRequestId;
    private NaviSyncListener naviListener;

    private LoginResultCallback loginCallback;
    /**
     * Shown by requestNavi and dismissed in onRegisterResult.
     */
    private ProgressDialog waitDialog;

    private UserManager userManager;

    /**
     * Static with a WeakReference so queued messages do not hold the Activity; messages that
     * arrive after it has been collected are dropped.
     */
    private static class LoginHandler extends Handler {
        private WeakReference<FC_BA_Login> activityRef;

        public LoginHandler(FC_BA_Login activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FC_BA_Login activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // arg1 is the status code and obj the message text; for what=2, status 0 means success
            // with obj holding the navigation content, and 1 means failure with obj holding the
            // reason.
            switch (msg.what) {
                case 1:
                    activity.onLoginResult(msg.arg1, msg.obj);
                    break;
                case 2:
                    activity.onRegisterResult(msg.arg1, msg.obj);
                default:
                    break;
            }
        }

    }

    // register
    private UserCallback loginCallbackUi;
    /**
     * Callback for the login that follows a successful registration; its result reaches
     * registerHandler as what=2.
     */
    private UserCallback registerCallback;
    private ProgressDialog registerProgressDialog;
    /**
     * Handles the two-step registration chain; created without a Looper argument in onCreate, so
     * it runs on the UI thread.
     */
    private RegisterHandler registerHandler;
    /**
     * Set once the server has accepted the registration and the follow-up login has started; lets
     * a failed follow-up login still end with the register-success dialog.
     */
    private boolean registerPending;
    /**
     * True only when the follow-up login also succeeded; decides whether RESULT_OK is set when the
     * success dialog is confirmed.
     */
    private boolean registerSuccess;
    private Button registerButton;
    private EditText registerPhoneEdit;
    private EditText registerPwdEdit;
    private EditText registerPwdAgainEdit;

    /**
     * Inline error labels under the three register fields, filled in by RegisterTextWatcher.
     */
    private TextView phoneValidText;
    private TextView pwdValidText;
    private TextView pwdAgainValidText;

    private String registerPageId;
    private String registerFromPfc;

    /**
     * One watcher is shared by all three register fields, so an edit in any of them revalidates
     * the whole form.
     */
    private RegisterTextWatcher registerWatcher = new RegisterTextWatcher();

    // 页面切换相关
    private ScrollView loginLayout;
    /**
     * Exactly one of the two layouts is visible at a time; onCheckedChanged swaps them.
     */
    private ScrollView registerLayout;

    /**
     * Back leaves through NaviEngine rather than finish(); the title is always the login label,
     * even while the register layout is shown.
     */
    private void initTitleBar() {
        TitleBarView tbv = (TitleBarView) this.findViewById(R.id.title_bar);
        tbv.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(activity);
            }
            
        });
        tbv.setTitle(this.getString(R.string.login_label));
    }

    protected EmptyTextWatcher emptyWatcher = new EmptyTextWatcher();

    /**
     * Turns the UserManager result into a what=1 message (arg1 = resp.error, obj = errMsg) so
     * onLoginResult runs on the handler thread; resp must not be null.
     */
    private class LoginResultCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser resp, String errMsg, Object arg2) {
            Message msg = FC_BA_Login.this.uiHandler.obtainMessage(1, resp.error, 0, errMsg);
            FC_BA_Login.this.uiHandler.sendMessage(msg);
        }

    }

    /**
     * Shows an indeterminate, cancelable progress dialog and sends trimmed credentials with mode
     * 0; the answer arrives through loginCallback.
     */
    private void login(String userName, String password) {
        this.loginProgressDialog = ProgressDialog.show(activity,
                getResources().getText(R.string.login_pd_title), getResources()
                        .getText(R.string.login_pd_message), true, true);
        userManager.requestLoginByMode(userName.trim(), password.trim(), loginCallback, 0);
    }

    /**
     * Error 0 is success; any other code shows the server message in a one-button dialog.
     * Exceptions are only logged, so a failure here leaves the screen as it is.
     */
    public void onLoginResult(int error, Object errMsg) {
        try {
            if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
                loginProgressDialog.cancel();
            }

            switch (error) {
                case 0:
                    // Broadcast with action "update.profile" so that registered receivers can
                    // refresh profile data after login.
                    Intent intent = new Intent();
                    intent.setAction("update.profile");
                    sendBroadcast(intent);
                    boolean isActivated = userManager.isActivated();

                    String loginSuccessMsg = activity.getString(R.string.login_success_msg);
                    String loginSuccessMsgAward = activity.getString(R.string.login_success_msg_award);
                    // Activated users get the award variant of the success text.
                    String msg = isActivated ? loginSuccessMsgAward : loginSuccessMsg;

                    ToastHelper.showMessage(activity, msg);

                    // RESULT_OK tells the calling screen the login succeeded before navigating
                    // back.
                    this.setResult(Activity.RESULT_OK);
                    NaviEngine.doJumpBack(activity);
                    break;
                default:
                    // The generic "failure" string is replaced by the localized failure text; any
                    // other message is shown unchanged.
                    if ("failure".equals(errMsg)) {
                        errMsg = activity.getString(R.string.login_failed_msg);
                    }
                    DialogFactory.OneButtonOptions opt = new DialogFactory.OneButtonOptions();
                    opt.message = (String) errMsg;
                    DialogFactory.createOneButtonDialog(activity, opt);
                    break;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public void showMessage(String message) {
        DialogFactory.OneButtonOptions opt = new DialogFactory.OneButtonOptions();
        opt.message = message;
        DialogFactory.createOneButtonDialog(activity, opt);
    }

    // 导航同步结果：成功时保存导航信息并继续登录，失败时提示网络错误
    public void onRegisterResult(int status, Object data) {
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            switch (status) {
                case 0:
                    // data is resp.content from NaviSyncListener; after saving it, login uses
                    // whatever is in the login fields at this moment.
                    String navi = (String) data;
                    this.naviCache.saveNavi(navi);
                    login(phoneEdit.getText().toString(), passwordEdit.getText().toString());
                    break;
                // Status 1 means the fetch failed with a reason; nothing is retried, so the user
                // has to tap login again.
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.error_promote)
                            .setMessage(R.string.network_failure_promote);
                    builder.setPositiveButton(getString(R.string.confirm_promote),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    builder.create().show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Only status -1 is handled: a null reason is success (arg1 0, content as obj), a non-null
     * reason is failure (arg1 1, reason as obj); other statuses post nothing.
     */
    private class NaviSyncListener implements ChannelListener {

        @Override
        public void onResponse(int status, int tid, ResponseParser resp, String reason) {
            switch (status) {
                case -1:
                    if (reason == null) {
                        FC_BA_Login.this.uiHandler.sendMessage(FC_BA_Login.this.uiHandler
                                .obtainMessage(2, 0, 0, resp.content));
                        Logger.debugObjects(TAG, "we sync the navi is: " + resp.content);
                    } else {
                        FC_BA_Login.this.uiHandler.sendMessage(FC_BA_Login.this.uiHandler
                                .obtainMessage(2, 1, 0, reason));
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The dialog cannot be dismissed by touching outside it; the address comes from the
     * NAVI_ADDRESS config property, and naviRequestId routes the response to naviListener.
     */
    private void requestNavi() {
        this.waitDialog = new ProgressDialog(this);
        this.waitDialog.setTitle(getApplicationInfo().labelRes);
        this.waitDialog.setMessage(this.getString(R.string.waiting_promote));
        this.waitDialog.setCanceledOnTouchOutside(false);
        this.waitDialog.show();
        String addr = ConfigProperties.getInstance().getProperty("NAVI_ADDRESS");
        this.naviManager.sendRequest(naviRequestId, -1, addr, null, false);
    }



    /**
     * Only request code 10 is acted on: if that child returned RESULT_OK, this screen also reports
     * RESULT_OK and leaves; any other result keeps it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(10 == requestCode) {

            if(resultCode == RESULT_OK){
                this.setResult(RESULT_OK);
                NaviEngine.doJumpBack(activity);
            }

            return;

        }
    }

    /**
     * what=1 is the registration result (from LoginCallback) and what=2 is the follow-up login
     * result (from RegisterCallback).
     */
    private class RegisterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onRegisterStep(msg.arg1, (String) msg.obj);
                    break;
                case 2:
                    // The registration progress dialog stays up through both steps and is closed
                    // only here or on a registration error.
                    if (registerProgressDialog != null
                            && registerProgressDialog.isShowing()) {
                        registerProgressDialog.cancel();
                    }
                    // Follow-up login succeeded, so confirming the dialog will return RESULT_OK.
                    if (msg.arg1 == 0) {
                        registerSuccess = true;
                        String regSucStr = getString(R.string.register_success);
                        showRegisterSuccess(regSucStr);
                    } else {
                        if(registerPending) {           //注册下发成功 && 登录失败，依然提示注册成功
                            String regSucStr = getString(R.string.register_success);
                            showRegisterSuccess(regSucStr);
                        }
                    }
                    break;
                    default:
                        break;
            }
        }

    }

    /**
     * Error 0 means the registration was accepted: it marks registerPending and logs in with the
     * trimmed register phone and password, mode 0, so the result returns as what=2. Any other code
     * closes the dialog and toasts the server message.
     */
    private void onRegisterStep(int err, String errMsg) {
        try {
            switch (err) {
                case 0:
                    this.registerPending = true;
                    this.userManager.requestLoginByMode(this.registerPhoneEdit.getText().toString().trim(),
                            this.registerPwdEdit.getText().toString()
                            .trim(), this.registerCallback, 0);
                    break;
                default:
                    if (FC_BA_Login.this.registerProgressDialog != null
                            && FC_BA_Login.this.registerProgressDialog.isShowing()) {
                        FC_BA_Login.this.registerProgressDialog.cancel();
                    }
                    ToastHelper.showMessage(this, errMsg);
                    break;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Relays the follow-up login result to registerHandler as what=2 with the error code in arg1.
     */
    public class RegisterCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser paser, String errMsg, Object data) {
            Message msg = FC_BA_Login.this.registerHandler.obtainMessage(2, paser.error, 0, errMsg);
            FC_BA_Login.this.registerHandler.sendMessage(msg);
        }

    };

    /**
     * Passed to requestRegistrationBrief as loginCallbackUi, so it relays the registration result
     * as what=1.
     */
    public class LoginCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser paser, String errMsg, Object data) {
            Message msg = FC_BA_Login.this.registerHandler.obtainMessage(1, paser.error, 0, errMsg);
            FC_BA_Login.this.registerHandler.sendMessage(msg);
        }

    };

    /**
     * Always shows the register_success string; on confirm it sets RESULT_OK only when
     * registerSuccess is true, then navigates back in both cases.
     */
    private void showRegisterSuccess(String regSucStr) {
        DialogFactory.OneButtonOptions opt = new DialogFactory.OneButtonOptions();
        opt.message = this.getString(R.string.register_success);
        opt.onConfirm = new Runnable() {

            @Override
            public void run() {
                if (FC_BA_Login.this.registerSuccess) {
                    FC_BA_Login.this.setResult(RESULT_OK);
                }
                NaviEngine.doJumpBack(activity);
            }

        };
        DialogFactory.createOneButtonDialog(this, opt);
    }

    /**
     * The progress dialog is indeterminate and not cancelable (last argument false), so the user
     * waits for the chain to finish.
     */
    private void submitRegister() {
        this.registerProgressDialog = ProgressDialog.show(
                FC_BA_Login.this,
                FC_BA_Login.this.getResources().getText(
                        R.string.login_pd_title), FC_BA_Login.this
                .getResources().getText(R.string.reg_pd_message), true,
                false);
        String password = this.registerPwdEdit.getText().toString().trim();
        if (password != null) {
            // The trimmed password is hashed with SHA-1 or MD5, depending on the channel, before
            // it is sent; the phone is trimmed and the other profile fields are sent as null or
            // empty strings.
            if (ChannelChecks.isSha1PasswordChannel()) {
                password = BaseRequest.sha1(password);
            } else {
                password = BaseRequest.md5(password);
            }
        }
        this.userManager.requestRegistrationBrief(this.registerPhoneEdit.getText()
                .toString().trim(), null, password, "", "", "", "", this.loginCallbackUi);
    }

    /**
     * Any checked id other than login_btn shows the register layout.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) { // 点击RadioButton的监听器
        if (checkedId == R.id.login_btn) {
            this.loginLayout.setVisibility(View.VISIBLE);
            this.registerLayout.setVisibility(View.GONE);
        } else {
            this.loginLayout.setVisibility(View.GONE);
            this.registerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_ba_login);
        this.activity = this;
        this.loginCallback = new LoginResultCallback();
        this.naviCache = ChannelConfig.getInstance(this);
        this.naviManager = RequestManager.getInstance(this);
        this.naviRequestId = RequestManager.generateRequestId();
        this.naviListener = new NaviSyncListener();
        this.uiHandler = new LoginHandler(this);
        // The listener is registered before any request can be sent, so the first navigation
        // response is not lost.
        this.naviManager.registerListener(naviRequestId, naviListener);
        this.userManager = UserManager.getInstance(activity);

        this.loginPageId = "FC_2132";
        Intent intent = getIntent();
        if (intent != null) {
            this.loginPfc = intent.getStringExtra("pfc");
        }
        setPageInfo(this.loginPageId, null, this.loginPfc);
        setPageDescription(getString(R.string.login_label));
        this.initTitleBar();

        TextView ForgetBtv = (TextView) this.findViewById(R.id.login_tv_forget_password);
        ForgetBtv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                WinStatUtils.addEvent(activity,
                        "FC-2132-ForgetPwd", FeedbackMessages
                        .getMessage("FC-2132-ForgetPwd"));
                Intent intent = new Intent(activity,
                        FC_2142_ForgetPassword.class);
                intent.putExtra("pfc", loginPageId);
                NaviEngine.doJumpForward(activity, intent);
            }

        });
        this.loginButton = (Button) findViewById(R.id.login_btv_login);
        this.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no cached navigation, the click only starts the fetch; login continues in
                // onRegisterResult once the data arrives.
                if (naviCache.getNaviJson() == null) {
                    requestNavi();
                } else {
                    boolean emptyFlag = false;
                    String userName = phoneEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    // A user name passes if it is either a valid phone or a valid user name; the
                    // password is checked only after the name passes. For example, text that fails
                    // both checks shows login_invalid_userinfo without the password being looked
                    // at.
                    boolean phoneInvalid = !InputValidator.isValidPhone(userName);
                    if (phoneInvalid) {
                        phoneInvalid = !InputValidator.isValidUserName(userName);
                    }
                    String message = null;
                    if (phoneInvalid) {
                        message = getString(R.string.login_invalid_userinfo);
                    } else {
                        emptyFlag = !InputValidator.isValidPassword(password);
                        if (emptyFlag) {
                            message = getString(R.string.login_invalid_userinfo);
                        }
                    }

                    if (message != null) {
                        showMessage(message);
                    } else {
                        // Only valid input reaches here: the keyboard is hidden and the click is
                        // recorded as a statistics event before the request.
                        KeyboardUtil.hideSoftKeyboard(activity);
                        WinStatUtils.addEvent(activity,
                                "FC-2132-Login", FeedbackMessages
                                .getMessage("FC-2132-Login"));
                        login(userName, password);
                    }
                }
            }
        });

        this.phoneEdit = (EditText) findViewById(R.id.phonenumeditext);
        this.phoneEdit.addTextChangedListener(this.emptyWatcher);
        this.passwordEdit = (EditText) findViewById(R.id.passwordeditext);
        this.passwordEdit.addTextChangedListener(this.emptyWatcher);

        // Registration state starts clean for each creation, so registerPending and
        // registerSuccess never carry over from an earlier instance.
        this.loginCallbackUi = new LoginCallback();
        this.registerCallback = new RegisterCallback();
        this.registerHandler = new RegisterHandler();
        this.registerPending = false;
        this.registerSuccess = false;
        this.activity = this;

        this.registerPageId = "FC_2113";
        if (intent != null) {
            this.registerFromPfc = intent.getStringExtra("pfc");
        }
        this.setPageInfo(registerPageId, null, this.registerFromPfc);
        this.setPageDescription(getString(R.string.login_btv_register));
        this.initTitleBar();
        this.registerButton = (Button) this.findViewById(R.id.activate_btv_active);
        this.registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                WinStatUtils.addEvent(activity,
                        "FC-2113-Registe", FeedbackMessages
                        .getMessage("FC-2113-Registe"));
                KeyboardUtil.hideSoftKeyboard(activity);
                submitRegister();
            }

        });
        // Starts disabled; RegisterTextWatcher enables it only when every field passes.
        this.registerButton.setEnabled(false);

        this.registerPhoneEdit = (EditText) this.findViewById(R.id.activate_edv_phonenum);
        this.phoneValidText = (TextView) this.findViewById(R.id.activate_edv_phonenum_valid);
        this.registerPhoneEdit.addTextChangedListener(this.registerWatcher);
        this.registerPwdEdit = (EditText) this.findViewById(R.id.activate_edv_pwd);
        this.pwdValidText = (TextView) this.findViewById(R.id.activate_edv_pwd_valid);
        this.registerPwdEdit.addTextChangedListener(this.registerWatcher);
        this.registerPwdAgainEdit = (EditText) this.findViewById(R.id.activate_edv_pwd_again);
        this.pwdAgainValidText = (TextView) this.findViewById(R.id.active_tv_pwd_again_valid);
        this.registerPwdAgainEdit.addTextChangedListener(this.registerWatcher);

        // 页面切换相关
        this.loginLayout = (ScrollView) this.findViewById(R.id.login);
        this.registerLayout = (ScrollView) this.findViewById(R.id.register);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared RequestManager so responses stop reaching this destroyed
        // screen.
        this.naviManager.unregisterListener(this.naviRequestId);
    }

    // 定义EditText监听TextChanged的事件
    private static class EmptyTextWatcher implements TextWatcher {

        public EmptyTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        /**
         * All three callbacks are empty, so the login fields get no live validation; the checks
         * run only on the login click.
         */
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Every edit first enables the register button and then disables it on each failed check, so
     * it stays enabled only when all checks pass. The password fields are examined only when the
     * phone is valid; otherwise their labels keep their previous text.
     */
    private class RegisterTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            String phoneStr = registerPhoneEdit.getText().toString();
            String pwdStr = registerPwdEdit.getText().toString();
            String pwdAgainStr = registerPwdAgainEdit.getText().toString();
            boolean flag = false;
            registerButton.setEnabled(true);

        // 非空检验

        if ( "".equals(phoneStr))
        {
            phoneValidText.setText("");
            registerButton.setEnabled(false);
        }
        else if (!InputValidator.isValidPhone(phoneStr)) {
            phoneValidText.setText(getString(R.string.register_mobile_num_err));
            registerButton.setEnabled(false);
        } else {
            phoneValidText.setText("");

            // An empty field clears its label without an error, while a field that fails
            // isValidPassword shows the minimum-length message and sets flag.
            if ( "".equals(pwdStr))
            {
                pwdValidText.setText("");
                registerButton.setEnabled(false);
            }
            else if (!InputValidator.isValidPassword(pwdStr)) {
                pwdValidText.setText(getString(R.string.register_pwd_least_len));
                flag = true;
                registerButton.setEnabled(false);
            } else {
                pwdValidText.setText("");
            }

            if ( "".equals(pwdAgainStr))
            {
                pwdAgainValidText.setText("");
                registerButton.setEnabled(false);
            }
            else if (!InputValidator.isValidPassword(pwdAgainStr)) {
                pwdAgainValidText.setText(getString(R.string.register_pwd_least_len));
                flag = true;
                registerButton.setEnabled(false);
            } else {
                pwdAgainValidText.setText("");
            }

            // Mismatch is checked only when both passwords are non-empty and individually valid.
            // For example, "abc123" vs "abc124" while typing in the confirm field: flag is false
            // and the texts differ, so only pwdAgainValidText gets the mismatch message.
            if (!flag) {
                if (!( "".equals(pwdStr)||"".equals(pwdAgainStr)))
                {
                    if (!pwdStr.equals(pwdAgainStr)) {
                        registerButton.setEnabled(false);
                        if (registerPwdEdit.isFocused()) {
                            pwdValidText.setText(getString(R.string.register_pwd_not_cosistent));
                            registerButton.setEnabled(false);
                        }

                        // When neither password field has focus (say, the phone field does), the
                        // mismatch message goes to the confirm label.
                        if (registerPwdAgainEdit.isFocused() || !registerPwdEdit.isFocused()) {
                            pwdAgainValidText.setText(getString(R.string.register_pwd_not_cosistent));
                            registerButton.setEnabled(false);
                        }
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

}
