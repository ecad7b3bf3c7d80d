/*
 * Lets a member sign in with a phone number or user name and a password, and fetches the
 * navigation address first when none is stored. A click on the login button either starts that
 * sync through requestNavi or checks the fields and calls doLogin, which hashes the password and
 * asks UserManager to log in. Both network answers come back through listener objects, which turn
 * them into handler messages (what 1 for login, 2 for sync). The handler passes these to
 * onLoginResult and onSyncResult on the activity. A successful sync goes straight on to doLogin,
 * and a successful login or child registration closes the screen with RESULT_OK.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;

/**
 * Screen registered under page code FC_2132 for statistics; it sets RESULT_OK only after a login
 * or a child registration succeeds.
 */
public class FC_2100_Login extends WinStatBaseActivity {
    /**
     * Receives listener results as messages; it is created in onCreate before any request can be
     * sent.
     */
    private LoginHandler handler;

    private Button loginButton;
    /**
     * Shown by doLogin and cancelled in onLoginResult; the dialog is cancelable, so it may already
     * be gone when the result arrives.
     */
    ProgressDialog loginProgress;
    private LoginResultListener loginListener;
    private UserManager userManager;
    /**
     * Holds the stored navigation JSON; whether that JSON is present decides if a click syncs
     * first or logs in directly.
     */
    private ChannelConfig accountManager;
    private RequestManager syncRequester;
    private NaviSyncListener syncListener;
    /**
     * Id under which syncListener is registered in onCreate and removed in onDestroy; requestNavi
     * also sends the request under it.
     */
    private int syncRequestId;
    private Activity activity;
    /**
     * pfc extra from the launching intent, passed to setPageInfo together with pfcCode.
     */
    private String extraPfc;
    private String pfcCode;
    private Intent registerIntent;
    private EditText phoneEdit;
    private EditText passwordEdit;
    /**
     * Dialog shown while the navigation address syncs; onSyncResult dismisses it whatever the
     * outcome.
     */
    private ProgressDialog waitDialog;
    public static final String TAG = FC_2100_Login.class.getSimpleName();

    /**
     * Attached to both input fields, but its callbacks are empty, so input is only checked when
     * the login button is clicked.
     */
    protected EmptyTextWatcher textWatcher = new EmptyTextWatcher();

    /**
     * Shows the back button and sets the title; going back through NaviEngine here leaves the
     * result unset.
     */
    private void initTitleBar() {
        Button backBtn = (Button)findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
        backBtn.setVisibility(View.VISIBLE);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(getResources().getString(R.string.login_label));
    }

    /**
     * Shows a cancelable progress dialog, turns the password into a hex digest and starts the
     * login request; loginListener receives the answer.
     */
    private void doLogin(String phone, String password) {
        loginProgress = ProgressDialog.show(activity, getResources()
                .getText(R.string.login_pd_title),
                getResources().getText(R.string.login_pd_message), true, true);
        // A null password is sent as an empty string and is not hashed.
        String passwordDigest = "";
        if (password != null) {
            passwordDigest = password.trim();
            // The channel picks the algorithm. A trimmed value that is already 40 characters long
            // (SHA-1) or 32 (MD5) is taken as an existing hex digest and sent unchanged. An
            // 8-character password is hashed, but a 40-character one on a SHA-1 channel is not.
            if (ChannelChecks.isSha1PasswordChannel()) {
                // sha1加密
                if (passwordDigest.length() != 40)
                    passwordDigest = BaseRequest.sha1(passwordDigest);
            }else {
                // md5加密
                if (passwordDigest.length() != 32)
                    passwordDigest = BaseRequest.md5(passwordDigest);
            }
        }
        // The phone is trimmed here, so surrounding spaces do not reach the request.
        userManager.requestSms(phone.trim(), passwordDigest, loginListener);
    }

    // 显示等待框并同步导航地址
    private void requestNavi() {
        // The title comes from the application label resource; touches outside the dialog do not
        // close it.
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(getApplicationInfo().labelRes);
        waitDialog.setMessage(getString(R.string.waiting_promote));
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        // 正式上线的网络设置
        String naviaddress = ConfigProperties.getInstance().getProperty("NAVI_ADDRESS");
        syncRequester.sendRequest(syncRequestId, -1,
                naviaddress, null, false);
    }

    /**
     * Runs from the handler with the response error code and message. Code 0 means success; any
     * other value shows the message in a one-button dialog.
     */
    public void onLoginResult(int error, Object msg) {
        try {
            // demiss the progress bar.
            if (loginProgress != null && loginProgress.isShowing()) {
                loginProgress.cancel();
            }
            switch (error) {
            case 0:
                // tell the User have logined in.
                boolean hasActivated = userManager.isActivated();
                String loginSuccMsg = activity.getString(R.string.login_success_msg);
                String successMsg = hasActivated ? activity.getString(R.string.login_success_msg_award) : loginSuccMsg;
                Toast.makeText(activity, successMsg, Toast.LENGTH_SHORT).show();
                // Setting RESULT_OK before jumping back tells the caller the user is now logged
                // in.
                setResult(RESULT_OK);

                NaviEngine.doJumpBack(activity);
                break;

            default:
                // the error message for the response.
                String errorMessage = (String) msg;
                if ("failure".equals(errorMessage)) {
                    errorMessage = activity.getString(R.string.login_failed_msg);
                }

                DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
                option.message = errorMessage;
                DialogFactory.createOneButtonDialog(this, option);

                break;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Used for local validation failures and shows the same one-button dialog style as server
     * errors.
     */
    public void showErrorDialog(String msg) {
        DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
        option.message = msg;
        DialogFactory.createOneButtonDialog(this, option);
    }

    /**
     * Handles the sync answer. Code 0 stores the JSON and logs in with whatever the fields hold
     * now; code 1 shows a network failure alert; any other code only closes the wait dialog.
     */
    public void onSyncResult(int error, Object obj) {
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (error) {
            case 0:
                String result = (String) obj;
                // Once this is saved, later clicks skip the sync, because the click handler checks
                // getNaviJson.
                accountManager.saveNavi(result);
                String phone = phoneEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Login continues at once with the current field text, so a single click both
                // syncs and logs in.
                doLogin(phone, password);

                break;

            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.error_promote)
                        .setMessage(R.string.network_failure_promote);
                builder.setPositiveButton(getString(R.string.confirm_promote), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            default:
                break;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Forwards only the response error code and the error message to the handler as what 1; the
     * data argument is not passed on.
     */
    private class LoginResultListener implements UserCallback {
        @Override
        public void onResult(ResponseParser response, String errorMessage, Object data) {
            // arg1 carries response.error, which onLoginResult reads as its error code.
            Message message = handler.obtainMessage(1,
                    response.error, 0, errorMessage);
            handler.sendMessage(message);
        }
    };

    /**
     * Turns the sync answer into a what 2 message. With no error message, arg1 is 0 and obj is the
     * response content; otherwise arg1 is 1 and obj is the error message.
     */
    private class NaviSyncListener implements ChannelListener {
        @Override
        public void onResponse(int requestId, int channelId, ResponseParser response,
                String errorMessage) {
            switch (requestId) {
            // Only responses reported with request id -1 are forwarded; any other id is ignored.
            case -1:
                if (errorMessage == null) {
                    handler.sendMessage(handler.obtainMessage(
                            2, 0, 0,
                            response.content));
                    Logger.debugObjects(TAG,
                            "we sync the navi is: " + response.content);
                } else {
                    handler.sendMessage(handler.obtainMessage(
                            2, 1, 0, errorMessage));
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Request code 10 belongs to the registration screen opened from the register link. When
     * registration succeeds, this screen also closes with RESULT_OK, so the caller sees a
     * signed-in user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (10 == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);

                NaviEngine.doJumpBack(activity);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this step comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_fc_2100_layout);
        activity = this;

        loginListener = new LoginResultListener();
        accountManager = ChannelConfig.getInstance(this);
        syncRequester = RequestManager.getInstance(this);
        syncRequestId = RequestManager.generateRequestId();
        syncListener = new NaviSyncListener();
        handler = new LoginHandler(this);

        // Registered before any click can trigger requestNavi, so a sync answer always finds a
        // listener.
        syncRequester.registerListener(syncRequestId, syncListener);
        userManager = UserManager.getInstance(activity);

        // Page code for statistics; it is also sent as the pfc extra to the forget-password and
        // registration screens.
        pfcCode = "FC_2132";
        Intent intfist = this.getIntent();
        if (intfist != null) {
            extraPfc = intfist.getStringExtra("pfc");
        }
        setPageInfo(pfcCode, null, extraPfc);
        setPageDescription(getString(R.string.login_label));

        initTitleBar();

        ((TextView) findViewById(R.id.login_tv_forget_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FC_2142_ForgetPassword.class);
                intent.putExtra("pfc", pfcCode);
                NaviEngine.doJumpForward(activity, intent);
            }
        });

        ((TextView) findViewById(R.id.login_tv_register_note)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A setting of "0" opens FC_2112_Registration, "1" opens
                        // FC_2113_Registration, and any other value opens FC_2115_Registration.
                        // Each is started for a result with code 10.
                        String mobilebinding = AppConfig.getRegistrationMember();
                        if(mobilebinding.equals("0")) {
                            registerIntent = new Intent(activity,
                                    FC_2112_Registration.class);
                        } else if(mobilebinding.equals("1")) {
                            registerIntent = new Intent(activity,
                                    FC_2113_Registration.class);
                        } else {
                            registerIntent = new Intent(activity,
                                    FC_2115_Registration.class);
                        }
                        registerIntent.putExtra("pfc", pfcCode);
                        NaviEngine.doJumpForwardWithResult(activity, registerIntent, 10);
                    }
                });

        loginButton = (Button) findViewById(R.id.login_btv_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without stored navigation JSON, the click only starts the sync; the login then
                // follows from onSyncResult.
                if (accountManager.getNaviJson() == null) {
                    requestNavi();
                } else {
                    String phone = phoneEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    boolean bNum = InputValidator.isValidPhone(phone);
                    // 先按手机号码校验
                    if (bNum ? !bNum : !InputValidator.isValidUserName(phone)) {
                        showErrorDialog(getString(R.string.login_invalid_userinfo));
                        return;
                    }

                    if (!InputValidator.isValidPassword(password)) {
                        showErrorDialog(getString(R.string.login_invalid_userinfo));
                        return;
                    }

                    KeyboardUtil.hideSoftKeyboard(activity);

                    // 登陆打点
                    Context mContext = activity;
                    // Records a statistics event before the login request goes out.
                    String code = FeedbackMessages.getMessage("FC-2132-Login");
                    WinStatUtils.addEvent(mContext, "FC-2132-Login", code);

                    doLogin(phone, password);
                }
            }
        });

        phoneEdit = (EditText) findViewById(R.id.phonenumeditext);
        phoneEdit.addTextChangedListener(textWatcher);

        passwordEdit = (EditText) findViewById(R.id.passwordeditext);
        passwordEdit.addTextChangedListener(textWatcher);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sync answers for this id from reaching a destroyed screen.
        syncRequester.unregisterListener(syncRequestId);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity
     * reachable; messages that arrive after it is collected are dropped.
     */
    private static class LoginHandler extends Handler {
        private WeakReference<FC_2100_Login> activityRef;
        public LoginHandler(FC_2100_Login activity) {
            activityRef = new WeakReference<FC_2100_Login>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FC_2100_Login activity = activityRef.get();
            // the activity may already be gone
            if (activity == null) {
                return;
            }
            // what 1 is a login result and 2 a sync result; arg1 is the error code, and obj is the
            // message or content.
            switch (msg.what) {
            case 1:
                activity.onLoginResult(msg.arg1, msg.obj);
                break;
            case 2:
                activity.onSyncResult(msg.arg1, msg.obj);
                break;
            }
        }
    }

    private static class EmptyTextWatcher implements TextWatcher{

        @Override
        public void afterTextChanged(Editable arg0) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {

        }
    }
}
