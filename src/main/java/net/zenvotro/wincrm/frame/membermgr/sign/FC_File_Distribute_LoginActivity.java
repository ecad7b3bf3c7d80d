/*
 * Member login screen that checks the typed account and password, requests a mode-0 login through
 * UserManager and routes the result. LoginCallback receives the reply, saves organization info and
 * credentials on success, and turns each error code into a message for MessageHandler.
 * MessageHandler opens the main screen, shows the server's message in a dialog, or shows a toast.
 * The activity also hosts the organization selection and retry dialogs that
 * FC_File_Distribute_LoginActivity$1 drives through the package-private fields orgList, orgNames
 * and orgProtocol. Preferences keys "remmber_pwd_tag", "account", "password" and "key_org_code"
 * persist these choices across launches.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.KeyValuePair;
import net.zenvotro.component.protocol.p3xx.DataSyncRequest;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.toast.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员登录页面
 */
public class FC_File_Distribute_LoginActivity extends BaseWinstatActivity implements View.OnClickListener {

    /**
     * Log tag used when saving organization info fails.
     */
    private static final String TAG = FC_File_Distribute_LoginActivity.class.getName();

    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private RelativeLayout rootLayout;
    private CheckBox rememberCheckBox;

    private TitleBarView titleBar;
    /**
     * Package-private so FC_File_Distribute_LoginActivity$1 can also issue the mode-1 login.
     */
    UserManager userManager;
    /**
     * Shared with FC_File_Distribute_LoginActivity$1 so both login paths report to the same
     * callback.
     */
    LoginCallback loginCallback;
    private MessageHandler messageHandler;

    /**
     * Written by FC_File_Distribute_LoginActivity$1; the selection dialog maps a clicked index to
     * an entry's key through it.
     */
    List<KeyValuePair> orgList;

    String[] orgNames;
    /**
     * Built only on the first showOrgSelectDialog call; later calls reuse it together with the
     * item list it was built with.
     */
    private AlertDialog orgDialog;
    private AlertDialog retryDialog;

    /**
     * Kept as a field so the retry dialog can resend it.
     */
    DataSyncRequest orgProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fledistribute_login);
        initViews();
    }

    private void initViews() {
        accountInput = (EditText) findViewById(R.id.input_name);
        passwordInput = (EditText) findViewById(R.id.input_password);

        loginButton = (Button) findViewById(R.id.login);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        rememberCheckBox = (CheckBox) findViewById(R.id.remb_state);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        userManager=UserManager.getInstance(hostActivity);
        loginCallback=new LoginCallback();
        // Created on the main thread in onCreate, so the no-argument Handler binds to the main
        // looper and its messages run there.
        messageHandler=new MessageHandler(hostActivity);

        loginButton.setOnClickListener(this);
        rememberCheckBox.setOnClickListener(this);

        titleBar.setBackBtnVisiable(View.GONE);
        titleBar.setTitle(getString(R.string.login));

        // 读取密码
        boolean isRemember = Preferences.getBoolean(this, "remmber_pwd_tag", false);
        // Both fields are prefilled only when the remember flag is set; otherwise the inputs stay
        // as the layout leaves them.
        if (isRemember) {
            rememberCheckBox.setChecked(true);
            String account = Preferences.getString(this, "account");
            String password = Preferences.getString(this, "password");
            accountInput.setText(account);
            passwordInput.setText(password);
        } else {
            rememberCheckBox.setChecked(false);
        }

        // Hides every direct child of the root layout, leaving no visible form. For this channel,
        // FC_File_Distribute_LoginActivity$1 or the selection dialog issues the mode-1 login
        // instead.
        if (ChannelChecks.isRfdsPatient()) {
            int count = rootLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                rootLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: empty account, then empty password, then no network. The first failure
     * shows a toast and returns before the waiting dialog appears.
     */
    private void attemptLogin() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(account)) {
            ToastHelper.showMessage(hostActivity, R.string.acct_not_null);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastHelper.showMessage(hostActivity, R.string.pwd_not_null);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
            ToastHelper.showMessage(hostActivity, R.string.chat_net_error);
            return;
        }

        // LoginCallback calls dismissLoading when the result arrives.
        showWaitingDialog();

        userManager.requestLoginByMode(account.trim(), password.trim(), loginCallback, 0);
    }

    /**
     * The account is written when none is stored or the typed text differs. The password is
     * written only while the box is checked. For example, stored "a1", typed "a2", box unchecked:
     * the account becomes "a2" and the stored password stays unchanged.
     */
    private void saveCredentials() {
        String account = Preferences.getString(this, "account");
        String password = Preferences.getString(this, "password");
        String accountText = accountInput.getText().toString();
        String passwordText = passwordInput.getText().toString();
        if (TextUtils.isEmpty(account) || !accountText.equals(account)) {
            Preferences.putString(this, "account", accountText);
        }
        if (rememberCheckBox.isChecked() && (TextUtils.isEmpty(password) || !passwordText.equals(password))) {
            Preferences.putString(this, "password", passwordText);
        }
    }

    /**
     * Called on LOGIN_SUCCESS and directly from the selection dialog on the patient-channel path.
     */
    final void openMainActivity() {
        Logger.timeTraceInMain();
        Intent intent = ResourceBase.getMainIntent(hostActivity);

        NaviEngine.doJumpForwardFinish(hostActivity, intent);
    }

    /**
     * Runs the same way for mode-0 and mode-1 logins.
     */
    class LoginCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser response, String requestType, Object data) {

            dismissLoading();

            switch (response.error) {
            // On success, organization info is saved with the untrimmed account text. A JSON
            // failure is only logged, and the login still proceeds to saving credentials and
            // opening the main screen.
            case 0:
                String content = response.content;

                try {
                	UserInfoStore.saveOrgInfo(hostActivity, content,
                            accountInput.getText().toString());
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG,e.getMessage());
                }

                saveCredentials();

                // Posting through messageHandler makes the follow-up run on the main looper,
                // whichever thread delivers this callback.
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.LOGIN_SUCCESS, content));
                break;

            // Each of these three codes passes response.content along as the message object for
            // the dialog. Any other nonzero code only triggers the DATA_ERROR toast.
            case 10104:
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.LOGIN_ORG_FAIL, response.content));
                break;

            case 10113:
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.LOGIN_HAS_ACCOUNT_FAIL, response.content));
                break;

            case 101205:
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.LOGIN_IS_ACCOUNT_FAIL, response.content));
                break;

            default:
                messageHandler.sendEmptyMessage(MessageHandler.DATA_ERROR);
                break;
            }
        }
    }

    private class MessageHandler extends Handler {
        static final int DATA_ERROR = 0;
        static final int LOGIN_IS_ACCOUNT_FAIL = 1;
        static final int LOGIN_HAS_ACCOUNT_FAIL = 6;
        static final int LOGIN_ORG_FAIL = 7;
        static final int NETWORK_UNABLE = 2;
        static final int LOGIN_SUCCESS = 3;
        static final int LOGIN_DEV_CHECK_FAIL = 4;

        /**
         * Context for the dialogs and toasts.
         */
        private Activity activity;

        public MessageHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case LOGIN_SUCCESS:
                openMainActivity();
                break;

            case LOGIN_IS_ACCOUNT_FAIL:
            case LOGIN_HAS_ACCOUNT_FAIL:
            case LOGIN_ORG_FAIL: {
                try {
                    // msg.obj must be a JSON string. optString yields "" when "msg" is absent. A
                    // parse failure or a non-string object is caught and printed, and no dialog is
                    // shown.
                    JSONObject jo = new JSONObject((String) msg.obj);
                    String errMsg = jo.optString("msg");

                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                    options.title = getString(R.string.alert_title);
                    options.message = errMsg;

                    DialogFactory.createOneButtonDialog(activity, options);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                break;

            case DATA_ERROR:
                ToastHelper.showMessage(activity, R.string.login_verify_fail);
                break;

            case NETWORK_UNABLE:
                ToastHelper.showMessage(activity, activity.getString(R.string.chat_net_error));
                break;

            case LOGIN_DEV_CHECK_FAIL:
                ToastHelper.showMessage(this.activity, this.activity.getString(R.string.check_user_error));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login:
            attemptLogin();
            break;

        case R.id.remb_state:
            // The flag is saved on every click, whether or not a login later succeeds.
            Preferences.putBoolean(this, "remmber_pwd_tag", rememberCheckBox.isChecked());
            break;

        default:
            break;
        }
    }

    // 选择所属组织
    final void showOrgSelectDialog() {
        // Items come from orgNames as it stands when the dialog is first built.
        AlertDialog.Builder builder = new AlertDialog.Builder(FC_File_Distribute_LoginActivity.this);
        builder.setItems(orgNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                orgDialog.dismiss();
                // Stores the key of the entry at the clicked index, read from orgList, which runs
                // parallel to orgNames.
                Preferences.putString(WinCRMApp.getAppContext(), "key_org_code", orgList.get(which).key);

                if (ChannelChecks.isRfdsPatient()) {
                    // Sends the mode-1 login with no callback and opens the main screen at once,
                    // without waiting for that result.
                    userManager.requestLoginByMode(null, null, null, 1);
                    openMainActivity();
                }
            }
        });
        // Not cancelable, so the user must pick an organization to close it.
        builder.setCancelable(false);

        if (null == orgDialog) {
            orgDialog = builder.create();
        }

        // Shows the dialog only if it is not already showing and the activity is not finishing, so
        // repeated calls never stack dialogs.
        if (!orgDialog.isShowing() && !isFinishing()) {
            orgDialog.show();
        }
    }

    // 定位失败
    final void showRetryDialog() {
        // Posted to the main handler so the request callback can call this from any thread.
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FC_File_Distribute_LoginActivity.this);
                builder.setTitle(R.string.alert_title);
                builder.setMessage(R.string.gain_poi_fail);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.exsit_app, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit simply finishes this activity.
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.reget, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resends the same orgProtocol, so its result again reaches the listener
                        // set in FC_File_Distribute_LoginActivity$1.
                        showWaitingDialog();
                        orgProtocol.send(true);
                    }
                });

                // Built once and reused, like orgDialog.
                if (null == retryDialog) {
                    retryDialog = builder.create();
                }

                if (!retryDialog.isShowing() && !isFinishing()) {
                    retryDialog.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so a pending LOGIN_SUCCESS or error dialog is not handled after
        // destruction.
        messageHandler.removeCallbacksAndMessages(null);
    }
}
