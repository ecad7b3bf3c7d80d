/*
 * Drives a screen with two tabbed panels: one signs in with a phone number or user name and a
 * password, the other registers a new account with a phone number and a password typed twice.
 * Before login it makes sure navigation data is stored. If ChannelConfig has none, it sends a
 * request through RequestManager, and SyncListener routes the reply into WeakHandler, which saves
 * it and then logs in. Login and registration results arrive through UserCallback objects and
 * reach handleLoginResult or handleRegisterResult on the main thread through handlers.
 * Registration chains a MobileLoginRequest, a registration request and a login call, with
 * registerPending and registerSucceeded deciding whether success is shown.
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileLoginRequest;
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
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

/**
 * Acts as its own RadioGroup listener so that onCheckedChanged can switch panels. onCreate assigns
 * nearly every field below, so it must finish before any button, watcher or callback path can run.
 */
public class FC_2132_Login extends WinStatBaseActivity implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = FC_2132_Login.class.getSimpleName();

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed screen reachable. Message what 1 routes to handleLoginResult and what 2 to
     * handleSyncResult, with arg1 as the status code and obj as the payload.
     */
    private static class WeakHandler extends Handler {

        private WeakReference<FC_2132_Login> activityRef;

        public WeakHandler(FC_2132_Login addUserActivity) {
            this.activityRef = new WeakReference<FC_2132_Login>(addUserActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            // get() returns null once the activity has been collected, and the message is then
            // dropped without effect.
            FC_2132_Login addUserActivity = this.activityRef.get();
            if (addUserActivity == null) {
                return;
            }

            switch (msg.what) {
            case 1:
                addUserActivity.handleLoginResult(msg.arg1, msg.obj);
                break;

            case 2:
                addUserActivity.handleSyncResult(msg.arg1, msg.obj);
                break;
            }
        }
    }

    /**
     * Receives the reply to requestNavi, which passes -1 as its action, and ignores every other
     * action. A null fourth argument counts as success, so the response content is forwarded with
     * arg1 0. Otherwise that argument's text is forwarded with arg1 1, and handleSyncResult
     * branches on that value.
     */
    private class SyncListener implements ChannelListener {

        @Override
        public void onResponse(int act, int appId, ResponseParser respCode, String getResponseCode) {

            switch (act) {
            case -1:
                if (getResponseCode == null) {
                    // Message what 2 is dispatched by WeakHandler to handleSyncResult, which saves
                    // obj as the navigation data.
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(2, 0, 0,
                            respCode.content));

                    Logger.debugObjects(new Object[] { TAG, "we sync the navi is: " + respCode.content });
                } else {
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(2, 1, 0,
                            getResponseCode));
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Last step of registration: receives the result of the login call made in
     * handleRegisterResult and sends it as message 2, with the error code in arg1.
     * RegisterResultHandler then decides from the error code and registerPending whether to show
     * the success dialog.
     */
    public class ActivateCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String msg, Object holder) {
            int error = parser.error;
            Message regMsg = registerHandler.obtainMessage(2, error, 0, msg);
            registerHandler.sendMessage(regMsg);
        }
    }

    /**
     * Receives the result of requestRegistrationBrief and sends it as message 1, with the error
     * code in arg1 and the server text in obj. RegisterResultHandler hands both to
     * handleRegisterResult.
     */
    public class RegisterCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser parser, String msg, Object holder) {
            int what = 1;
            int error = parser.error;
            Message regMsg = registerHandler.obtainMessage(what, error, 0, msg);
            registerHandler.sendMessage(regMsg);
        }
    }

    /**
     * Rechecks all three registration fields whenever any of them changes. The activate button
     * stays enabled only when the phone number is valid, both passwords are non-empty and pass
     * InputValidator, and the two passwords match. Hints go into the TextView under each field.
     */
    private class RegisterWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean isValid = true;
            String phoneNum = activatePhoneEdit.getText().toString();
            String newPassword = activatePwdEdit.getText().toString();
            String confirmPassword = activatePwdAgainEdit.getText().toString();
            // Starts enabled, and each failing check below turns it off, so the end state reflects
            // every rule at once.
            activeButton.setEnabled(true);
            // 手机
            if ("".equals(phoneNum)) {
                phoneValidView.setText("");
                activeButton.setEnabled(false);
            } else if (!InputValidator.isValidPhone(phoneNum)) {
                phoneValidView.setText(getString(R.string.register_mobile_num_err));
                activeButton.setEnabled(false);
            } else {
                phoneValidView.setText("");
                // 第一次输入密码
                if ("".equals(newPassword)) {
                    pwdValidView.setText("");
                    activeButton.setEnabled(false);
                } else if (!validatePassword(pwdValidView, newPassword)) {
                    // validatePassword has already disabled the button and set the hint, so only
                    // the result needs recording here.
                    isValid = false;
                }
                // 第二次确认密码
                if ("".equals(confirmPassword)) {
                    pwdAgainValidView.setText("");
                    activeButton.setEnabled(false);
                } else if (!validatePassword(pwdAgainValidView, confirmPassword)) {
                    isValid = false;
                }
                // 判断两次输入密码是否一致
                if (isValid && !"".equals(newPassword) && !"".equals(confirmPassword)
                        && !newPassword.equals(confirmPassword)) {
                    activeButton.setEnabled(false);
                    // The mismatch text goes only under the focused field. If neither field has
                    // focus, the disabled button is the only sign of the mismatch.
                    if (activatePwdEdit.isFocused()) {
                        pwdValidView.setText(getString(R.string.register_pwd_not_cosistent));
                        activeButton.setEnabled(false);
                    }
                    if (activatePwdAgainEdit.isFocused()) {
                        pwdAgainValidView.setText(getString(R.string.register_pwd_not_cosistent));
                        activeButton.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * 登录的回调
     */
    private class LoginCallback implements UserCallback {
        /**
         * Builds the message to show: code 0 uses a fixed server string, and any other code is
         * looked up in ErrorCodes. When that lookup yields empty text, the msg from the server is
         * used instead. A null parser is ignored.
         */
        @Override
        public void onResult(ResponseParser parser, String msg, Object holder) {
            if (parser != null) {
                int error = parser.error;
                String errMsg = null;
                switch (error) {
                case 0:
                    errMsg = activity.getString(R.string.server_err_code_0);
                    break;

                default:
                    errMsg = ErrorCodes.getErrorMessage(activity, error);
                    break;
                }

                errMsg = TextUtils.isEmpty(errMsg) ? msg : errMsg;

                // Goes through postLoginResult so that handleLoginResult runs from the main
                // thread's queue, where it closes dialogs and navigates.
                postLoginResult(parser.error, errMsg);
            }
        }
    }

    /**
     * Reacts to no edits; the login input is validated only inside the login button's click
     * handler.
     */
    private static class EmptyTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private RadioGroup tabGroup;
    private Button loginButton;
    private Button activeButton;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private Activity activity;
    private ProgressDialog waitDialog;
    /**
     * Holds the navigation data. When getNaviJson returns null, the login button fetches the data
     * instead of logging in.
     */
    private ChannelConfig syncManager;
    private RequestManager requestManager;
    /**
     * Generated once per screen in onCreate. It keys SyncListener in RequestManager, is passed to
     * sendRequest, and is used again to unregister in onDestroy.
     */
    private int requestId;
    private SyncListener syncListener;

    private LoginCallback loginCallback;
    private UserCallback registerCallback;
    private UserCallback activateCallback;
    /**
     * Created in onCreate on the main thread, so the registration and activation results sent to
     * it are handled there.
     */
    private RegisterResultHandler registerHandler;
    private Handler callbackHandler;
    private ScrollView loginPanel;
    private ScrollView registerPanel;

    /**
     * Shown while a login request is in flight and cancelled at the start of handleLoginResult.
     */
    ProgressDialog loginDialog;
    /**
     * Non-cancelable progress dialog shown by submitRegister and dismissed as soon as the
     * MobileLoginRequest answers.
     */
    private ProgressDialog registerDialog;

    protected EmptyTextWatcher emptyWatcher = new EmptyTextWatcher();
    private RegisterWatcher registerWatcher = new RegisterWatcher();

    private EditText activatePhoneEdit;
    private TextView phoneValidView;
    private EditText activatePwdEdit;
    private TextView pwdValidView;
    private EditText activatePwdAgainEdit;
    private TextView pwdAgainValidView;

    private TextView activeCounterView;

    /**
     * Page codes for statistics. onCreate calls setPageInfo first with the login code and then
     * with this register code, and both calls use the pfc extra from the launching intent.
     */
    private String registerPageCode;
    private String registerPfc;
    private String loginPfc;
    private String intentPfc;

    /**
     * Set when the registration request succeeds, before the follow-up login. It lets
     * RegisterResultHandler still show success if that login then fails.
     */
    private boolean registerPending;
    /**
     * Set only when the follow-up login after registration succeeds. The success dialog's button
     * returns RESULT_OK only in that case.
     */
    private boolean registerSucceeded;

    private UserManager userManager;
    /**
     * Built during construction on the main thread, so Runnables posted by postLoginResult run
     * there.
     */
    private Handler mainHandler = new Handler();

    /**
     * Wires both panels in one pass: login views and the navigation listener first, then
     * registration views, tab switching and the activation link. The listener is registered under
     * requestId before any click can send a navigation request, and onDestroy removes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2132_loginnew_layout);

        this.activity = this;
        this.loginCallback = new LoginCallback();
        this.syncManager = ChannelConfig.getInstance(this);
        this.requestManager = RequestManager.getInstance(this);
        this.requestId = RequestManager.generateRequestId();
        this.syncListener = new SyncListener();
        this.callbackHandler = new WeakHandler(this);

        requestManager.registerListener(this.requestId, this.syncListener);

        this.userManager = UserManager.getInstance(this.activity);

        loginPfc = "FC_2132";
        final Intent intent = getIntent();

        // The launching intent supplies the referring page code under "pfc". If the intent or the
        // extra is missing, the value stays null.
        if (intent != null) {
            intentPfc = intent.getStringExtra("pfc");
        }

        setPageInfo(loginPfc, null, intentPfc);
        setPageDescription(getString(R.string.login_label));

        initTitleBar();

        final TextView forgetPasswordView = (TextView)findViewById(R.id.login_tv_forget_password);

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                WinStatUtils.addEvent(activity, "FC-2132-ForgetPwd",
                        FeedbackMessages.getMessage("FC-2132-ForgetPwd"));

                final Intent forgetIntent = new Intent(activity, FC_2142_ForgetPassword.class);
                forgetIntent.putExtra("pfc", loginPfc);
                NaviEngine.doJumpForward(activity, forgetIntent);
            }
        });

        this.loginButton = (Button)findViewById(R.id.login_btv_login);

        this.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no stored navigation data, the click only starts a fetch. After the data is
                // saved, handleSyncResult calls login with the fields' current contents.
                if (syncManager.getNaviJson() == null) {
                    requestNavi();
                }
                // 验证账号和密码的格式
                else {

                    String phoneNumber = phoneEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    // 验证账号
                    boolean isValid = InputValidator.isValidPhone(phoneNumber);
                    // The account is accepted as either a valid phone number or a valid user name,
                    // and the user name check runs only if the phone check fails. A bad account
                    // and a bad password show the same message.
                    isValid = isValid ? isValid : InputValidator.isValidUserName(phoneNumber);
                    if (!isValid) {
                        showMessage(getString(R.string.login_invalid_userinfo));
                    } else if (!InputValidator.isValidPassword(password)) {
                        showMessage(getString(R.string.login_invalid_userinfo));
                    }

                    else {
                        // The keyboard is hidden before the progress dialog appears in login.
                        KeyboardUtil.hideSoftKeyboard(activity);
                        WinStatUtils.addEvent(activity, "FC-2132-Login", FeedbackMessages.getMessage("FC-2132-Login"));
                        login(phoneNumber, password);
                    }
                }
            }
        });

        this.phoneEdit = (EditText)findViewById(R.id.phonenumeditext);
        // Both login fields get the same shared watcher instance.
        this.phoneEdit.addTextChangedListener(emptyWatcher);
        this.passwordEdit = (EditText)findViewById(R.id.passwordeditext);
        this.passwordEdit.addTextChangedListener(emptyWatcher);
        this.registerCallback = new RegisterCallback();
        this.activateCallback = new ActivateCallback();
        this.registerHandler = new RegisterResultHandler();
        // Both flags start false on each new screen and change only inside the registration chain.
        this.registerPending = false;
        this.registerSucceeded = false;

        this.activity = this;

        // pfc
        registerPageCode = "FC_2113";

        if (intent != null) {
            registerPfc = intent.getStringExtra("pfc");
        }

        setPageInfo(registerPageCode, null, registerPfc);
        setPageDescription(getString(R.string.login_btv_register));

        // 自定义action bar
        this.initTitleBar();

        // 注册激活按钮
        this.activeButton = (Button)findViewById(R.id.activate_btv_active);
        this.activeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WinStatUtils.addEvent(activity, "FC-2113-Registe", FeedbackMessages.getMessage("FC-2113-Registe"));

                KeyboardUtil.hideSoftKeyboard(activity);

                submitRegister();
            }
        });

        // Stays disabled until RegisterWatcher sees a complete, matching entry.
        this.activeButton.setEnabled(false);

        // 注册激活界面控件
        this.activatePhoneEdit = (EditText)findViewById(R.id.activate_edv_phonenum);
        this.phoneValidView = (TextView)findViewById(R.id.activate_edv_phonenum_valid);
        // One watcher serves all three fields, so an edit to any of them revalidates the whole
        // form.
        this.activatePhoneEdit.addTextChangedListener(registerWatcher);
        this.activatePwdEdit = (EditText)findViewById(R.id.activate_edv_pwd);
        this.pwdValidView = (TextView)findViewById(R.id.activate_edv_pwd_valid);
        this.activatePwdEdit.addTextChangedListener(registerWatcher);
        this.activatePwdAgainEdit = (EditText)findViewById(R.id.activate_edv_pwd_again);
        this.pwdAgainValidView = (TextView)findViewById(R.id.active_tv_pwd_again_valid);
        this.activatePwdAgainEdit.addTextChangedListener(registerWatcher);

        this.tabGroup = (RadioGroup)findViewById(R.id.radiogroup);
        this.tabGroup.setOnCheckedChangeListener(this);

        this.loginPanel = (ScrollView)findViewById(R.id.login);
        this.registerPanel = (ScrollView)findViewById(R.id.register);

        this.activeCounterView = (TextView)findViewById(R.id.active_counter);

        // A stored count of exactly "0" hides the activation link, while an empty or any other
        // value leaves it visible.
        String count = AppConfig.getActiveOfflineMember();
        if (!TextUtils.isEmpty(count) && count.equals("0")) {
            this.activeCounterView.setVisibility(View.INVISIBLE);
        }

        this.activeCounterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                WinStatUtils.addEvent(activity, "FC-2132-ActiveUser",
                        FeedbackMessages.getMessage("FC-2132-ActiveUser"));

                final Intent intent = new Intent(activity, FC_2121_ActivateUser.class);
                intent.putExtra("pfc", loginPfc);
                NaviEngine.doJumpForward(activity, intent);
            }
        });

        // On invite-code channels, the invite field and its note are shown and the welcome label
        // and activation link are removed. submitRegister reads the invite field on every channel.
        if (ChannelChecks.isInviteCodeEnabled()) {
            findViewById(R.id.user_register_invide_note).setVisibility(View.VISIBLE);
            findViewById(R.id.user_register_invide_code).setVisibility(View.VISIBLE);
            findViewById(R.id.welcome_label).setVisibility(View.GONE);
            findViewById(R.id.active_counter).setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters the navigation listener so RequestManager stops calling into this finished
     * screen. WeakHandler separately drops any message that arrives after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.requestManager.unregisterListener(requestId);
    }

    /**
     * Sets the title and the back action. The back button mirrors onBackPressed: if the launcher
     * set the "login finished" extra, it broadcasts "login canceled" locally and then navigates
     * back through NaviEngine.
     */
    private void initTitleBar() {
        final TitleBarView titleBarView = (TitleBarView)findViewById(R.id.title_bar);

        // Title bar back button click exit
        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = activity.getIntent();
                if (intent.getBooleanExtra("login finished", false)) {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login canceled"));
                }

                NaviEngine.doJumpBack(activity);
            }
        });

        titleBarView.setTitle(getString(R.string.login_label));
    }

    /**
     * Shows a cancelable progress dialog and sends the account and hashed password through
     * UserManager, with LoginCallback receiving the result. Input of exactly 40 characters on
     * SHA-1 channels, or 32 on other channels, is treated as already hashed and sent unchanged.
     * For example, a 6-character password is hashed, while a 40-character entry on a SHA-1 channel
     * is sent as typed.
     */
    private void login(String phoneNumber, String password) {

        this.loginDialog =
                ProgressDialog.show(this.activity, getResources().getText(R.string.login_pd_title), getResources()
                        .getText(R.string.login_pd_message), true, true);
        // A null password becomes an empty string and is sent without hashing.
        String pwd = "";
        if (password != null) {
            // Surrounding spaces are trimmed before the length test, so a pasted digest with a
            // trailing space still counts as 40 or 32 characters.
            pwd = password.trim();
            if (ChannelChecks.isSha1PasswordChannel()) {
                if (pwd.length() != 40) {
                    pwd = BaseRequest.sha1(pwd);
                }
            } else {
                if (pwd.length() != 32) {
                    pwd = BaseRequest.md5(pwd);
                }
            }
        }
        this.userManager.requestSms(phoneNumber.trim(), pwd, loginCallback);
    }

    /**
     * Returns whether the password passes InputValidator. On failure it writes the length hint
     * into the given view and disables the activate button; on success it clears the hint.
     * RegisterWatcher depends on this method disabling the button, since it only records a false
     * result.
     */
    private boolean validatePassword(TextView textView, String password) {

        boolean isValid = false;

        if (!InputValidator.isValidPassword(password)) {
            textView.setText(getString(R.string.register_pwd_least_len));
            activeButton.setEnabled(false);
        } else {
            textView.setText("");
            isValid = true;
        }

        return isValid;
    }

    /**
     * Shows a wait dialog that ignores touches outside it and requests the navigation data from
     * the NAVI_ADDRESS property. The -1 action lets SyncListener pick up the reply, and
     * handleSyncResult closes the dialog.
     */
    private void requestNavi() {

        this.waitDialog = new ProgressDialog(this);
        // labelRes is the application label's resource id, so the title shows the app name.
        this.waitDialog.setTitle(getApplicationInfo().labelRes);
        this.waitDialog.setMessage(getString(R.string.waiting_promote));
        this.waitDialog.setCanceledOnTouchOutside(false);
        this.waitDialog.show();

        this.requestManager.sendRequest(this.requestId, -1, ConfigProperties
                .getInstance().getProperty("NAVI_ADDRESS"), null, false);
    }

    /**
     * Closes the login dialog, then handles the code. On 0 it shows a success toast whose text
     * depends on whether the member is activated, returns RESULT_OK and navigates back. On any
     * other code it shows obj in a one-button dialog. Exceptions are logged and not rethrown.
     */
    private void handleLoginResult(int code, Object obj) {

        try {

            if (this.loginDialog != null && this.loginDialog.isShowing()) {
                this.loginDialog.cancel();
            }

            switch (code) {

            case 0:

                // 根据会员状态选择提示信息
                boolean isActiveMember = userManager.isActivated();
                // The activated state is read from UserManager after login, and activated members
                // get the award text.
                String errorMessage = activity.getString(R.string.login_success_msg);
                if (isActiveMember) {
                    errorMessage = activity.getString(R.string.login_success_msg_award);
                }

                ToastHelper.showMessage(activity, errorMessage);

                // Login success
                setResult(Activity.RESULT_OK);

                NaviEngine.doJumpBack(activity);

                final Intent intent = activity.getIntent();

                // When the launcher set the "login finished" extra, a local broadcast with the
                // same name tells listeners that login succeeded.
                if (intent.getBooleanExtra("login finished", false)) {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login finished"));
                }
                break;

            default:
                // obj is the text LoginCallback chose. The literal "failure" is replaced by the
                // localized failed-login text.
                String message = (String)obj;

                if ("failure".equals(obj)) {
                    message = activity.getString(R.string.login_failed_msg);
                }

                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                options.message = message;

                DialogFactory.createOneButtonDialog(this, options);
                break;
            }

        } catch (Exception e) {
            Logger.debugObjects(new String[] { TAG, e.getMessage() });
        }
    }

    /**
     * Shows the register-success dialog. Its button returns RESULT_OK only when registerSucceeded
     * is set, and then navigates back in either case.
     */
    private void showRegisterSuccess(String msg) {
        DialogFactory.OneButtonOptions rsoptions = new DialogFactory.OneButtonOptions();
        rsoptions.message = getString(R.string.register_success);
        rsoptions.buttonCallback = new Runnable() {

            @Override
            public void run() {
                if (registerSucceeded) {
                    setResult(RESULT_OK);
                }

                NaviEngine.doJumpBack(activity);
            }
        };

        DialogFactory.createOneButtonDialog(this, rsoptions);
    }

    /**
     * Read again from the invite field on each submit and passed to requestRegistrationBrief. It
     * falls back to empty when reading fails.
     */
    public String inviteCode = "";

    /**
     * First step of registration: sends a MobileLoginRequest with the trimmed phone number and
     * trimmed password. On error 0 it hashes the password and calls requestRegistrationBrief,
     * whose result goes to RegisterCallback. On the listed codes it shows the ErrorCodes text in
     * an alert; on any other code it shows that text or, if it is empty, the listener's error
     * string.
     */
    private void submitRegister() {

        registerDialog =
                ProgressDialog.show(this, getResources().getText(R.string.login_pd_title), getResources().getText(
                        R.string.reg_pd_message), true, false);

        // The read is wrapped so that a missing or unreadable field gives an empty invite code
        // instead of an exception.
        EditText textView = (EditText)findViewById(R.id.user_register_invide_code);
        try {
            inviteCode = textView.getText().toString().trim();
        } catch (Exception e) {
            Logger.timeTraceError(e);
            inviteCode = "";
        }

        MobileLoginRequest mobileRequest = new MobileLoginRequest(this,
                activatePhoneEdit.getText().toString().trim(), activatePwdEdit
                        .getText().toString().trim());

        mobileRequest.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int seq, final ResponseParser response, String error) {

                // Closed first on every outcome, because each branch either starts another request
                // or shows its own dialog.
                registerDialog.dismiss();

                switch (response.error) {
                case 0: {

                    // Unlike login and handleRegisterResult, this path always hashes, with no
                    // length check for input that is already hashed.
                    String password = activatePwdEdit.getText().toString().trim();

                    if (password != null) {
                        if (ChannelChecks.isSha1PasswordChannel()) {
                            password = BaseRequest.sha1(password);
                        } else {
                            password = BaseRequest.md5(password);
                        }
                    }

                    // Only the phone number, hashed password and invite code are filled in; the
                    // other arguments are null or empty strings.
                    userManager.requestRegistrationBrief(activatePhoneEdit.getText().toString().trim(),
                            null, password, "", inviteCode, "", "", registerCallback);

                    break;
                }
                case 149005:
                    // Each alert is built inside a Runnable posted to the main handler, so it is
                    // created on the UI thread whichever thread delivers onProtocolResult.
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FC_2132_Login.this);
                            builder.setMessage(ErrorCodes.getErrorMessage(response.error));
                            builder.setPositiveButton(getText(R.string.confirm_promote),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    });
                    break;
                case 149101:
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FC_2132_Login.this);
                            builder.setMessage(ErrorCodes.getErrorMessage(response.error));
                            builder.setPositiveButton(getText(R.string.confirm_promote),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    });
                    break;
                case 149102:
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FC_2132_Login.this);
                            builder.setMessage(ErrorCodes.getErrorMessage(response.error));
                            builder.setPositiveButton(getText(R.string.confirm_promote),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    });
                    break;
                case 149103:
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FC_2132_Login.this);
                            builder.setMessage(ErrorCodes.getErrorMessage(response.error));
                            builder.setPositiveButton(getText(R.string.confirm_promote),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    });
                    break;
                case 149104:
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FC_2132_Login.this);
                            builder.setMessage(ErrorCodes.getErrorMessage(response.error));
                            builder.setPositiveButton(getText(R.string.confirm_promote),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    });
                    break;
                default:
                    // Falls back to the listener's error string when ErrorCodes has no text for
                    // this code.
                    CharSequence message = ErrorCodes.getErrorMessage(response.error);
                    showRegisterError(TextUtils.isEmpty(message) ? error : message);
                    break;
                }
            }
        });

        mobileRequest.send(true);

    }

    /**
     * Posts an alert with a confirm button whose listener is null, so pressing it only closes the
     * dialog.
     */
    private void showRegisterError(final CharSequence message) {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FC_2132_Login.this);
                builder.setMessage(message);
                builder.setPositiveButton(getText(R.string.confirm_promote), null);
                builder.show();
            }
        });
    }

    /**
     * Handles message 1. On code 0 it sets registerPending, hashes the password with the same
     * 40/32-character rule as login, and starts the login call with ActivateCallback. It then
     * clears msg so no toast appears. On any other code it closes the register dialog and toasts
     * the server text if there is any.
     */
    private void handleRegisterResult(int code, String msg) {

        try {
            switch (code) {

            case 0:

                // Register success
                this.registerPending = true;

                String password = null;

                // If getText returns null, password stays null and is sent as an empty string
                // below.
                if (activatePwdEdit.getText() != null) {
                    password = activatePwdEdit.getText().toString();
                }

                if (password != null) {
                    password = password.trim();

                    if (ChannelChecks.isSha1PasswordChannel()) {
                        if (password.length() != 40) {
                            password = BaseRequest.sha1(password);
                        }
                    } else {
                        if (password.length() != 32) {
                            password = BaseRequest.md5(password);
                        }
                    }
                } else {
                    password = "";
                }

                this.userManager.requestSms(activatePhoneEdit.getText().toString().trim(), password, activateCallback);
                msg = null;

                break;

            default:
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }
                break;
            }

            if (msg != null) {
                ToastHelper.showMessage(this, msg);
            }

        } catch (Exception e) {
            Logger.debugObjects(new String[] { TAG, e.getMessage() });
        }
    }

    /**
     * Closes the wait dialog, then uses the arg1 values set by SyncListener. On 0 it saves obj as
     * the navigation data and logs in with the current field contents. On 1 it shows a network
     * failure alert. Other codes change nothing further.
     */
    public void handleSyncResult(int code, Object obj) {

        try {
            if (this.waitDialog != null && this.waitDialog.isShowing()) {
                this.waitDialog.dismiss();
            }

            switch (code) {
            case 0:
                String token = (String)obj;
                // Must be saved before login so that a later click finds getNaviJson non-null and
                // skips the fetch.
                this.syncManager.saveNavi(token);
                // 保存同步结果后登录
                login(this.phoneEdit.getText().toString(), this.passwordEdit.getText().toString());
                break;

            case 1:
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
                alertBuilder.setIcon(R.drawable.ic_launcher).setTitle(R.string.error_promote)
                        .setMessage(R.string.network_failure_promote);
                alertBuilder.setPositiveButton(getString(R.string.confirm_promote),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertBuilder.create().show();
                break;

            default:
                break;
            }

        } catch (Exception e) {
            Logger.debugObjects(new String[] { TAG, e.getMessage() });
        }
    }

    /**
     * Shows message in a one-button dialog from DialogFactory. The login button uses it for
     * invalid account or password input.
     */
    public void showMessage(final String message) {

        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = message;

        DialogFactory.createOneButtonDialog(this, options);
    }

    /**
     * Queues handleLoginResult on mainHandler, so a call from any thread ends up on the main
     * thread. The final parameters let the Runnable capture them.
     */
    public void postLoginResult(final int error, final String msg) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                handleLoginResult(error, msg);
            }
        });
    }

    /**
     * Message 1 carries the registration result and goes to handleRegisterResult. Message 2
     * carries the follow-up login result: on success it sets registerSucceeded and shows the
     * success dialog, and on failure it still shows the dialog if registerPending is set. With
     * neither, nothing is shown.
     */
    private class RegisterResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 1:
                handleRegisterResult(msg.arg1, (String)msg.obj);
                break;

            case 2:
                // By this point the register dialog has usually been dismissed already in
                // onProtocolResult, so the isShowing check guards the cancel.
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }

                if (msg.arg1 == 0) {
                    // Register success
                    registerSucceeded = true;
                    showRegisterSuccess(getString(R.string.register_success));
                    break;
                }
                // Registration itself already succeeded
                else if (registerPending) {
                    showRegisterSuccess(getString(R.string.register_success));
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 10 with RESULT_OK passes RESULT_OK on to this screen's caller and closes
        // the screen. Other codes and results are ignored.
        switch (requestCode) {

        case 10:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                NaviEngine.doJumpBack(activity);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Sends the same "login canceled" broadcast as the title bar back button, under the same extra
     * check, then falls through to the default back handling.
     */
    @Override
    public void onBackPressed() {

        final Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("login finished", false)) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login canceled"));
        }

        super.onBackPressed();
    }

    /**
     * Gives the checked tab the rounded highlight background and white text, restyles the other
     * tab, and shows only the matching panel. Any other id leaves the screen unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.login_btn) {

            ((RadioButton)findViewById(R.id.login_btn)).setBackgroundResource(R.xml.wincrm_yellow_round_corner_shape);
            ((RadioButton)findViewById(R.id.login_btn)).setTextColor(getResources().getColor(R.color.white));
            ((RadioButton)findViewById(R.id.register_btn)).setBackgroundResource(R.color.white);
            ((RadioButton)findViewById(R.id.register_btn)).setTextColor(getResources().getColor(R.color.bg_button));

            loginPanel.setVisibility(View.VISIBLE);
            registerPanel.setVisibility(View.GONE);

        } else if (checkedId == R.id.register_btn) {
            ((RadioButton)findViewById(R.id.login_btn)).setBackgroundResource(R.color.white);
            ((RadioButton)findViewById(R.id.login_btn)).setTextColor(getResources().getColor(R.color.bg_button));
            ((RadioButton)findViewById(R.id.register_btn))
                    .setBackgroundResource(R.xml.wincrm_yellow_round_corner_shape);
            ((RadioButton)findViewById(R.id.register_btn)).setTextColor(getResources().getColor(R.color.white));

            loginPanel.setVisibility(View.GONE);
            registerPanel.setVisibility(View.VISIBLE);
        }
    }
}
