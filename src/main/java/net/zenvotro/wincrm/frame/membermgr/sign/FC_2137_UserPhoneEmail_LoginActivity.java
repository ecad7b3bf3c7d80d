/*
 * Android screen that takes a company, user name and email, sends them as a brief registration
 * through UserManager, and moves on to the main screen. onCreate binds the three input fields,
 * wires the register and skip buttons, starts an anonymous login, and then may jump straight to
 * the main screen. A register click checks the network, the fields and the email format before it
 * sends the request and shows a progress dialog. loginCallback closes that dialog and, on success,
 * stores the "crm_if_login" preference and opens the main screen; on failure it shows an error
 * toast. checkAutoLogin reads the same preference, so once it is set, later launches skip the
 * form.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.login.AnonymousLogin;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

public class FC_2137_UserPhoneEmail_LoginActivity extends WinStatBaseActivity {
    private static final String TAG = FC_2137_UserPhoneEmail_LoginActivity.class.getSimpleName();

    private EditText companyEdit;
    private EditText userEdit;
    private EditText emailEdit;

    private UserManager userManager;
    private static ProgressDialog checkingDialog;
    private Context context;

    private void initButtons() {
        Button register = (Button) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WinStatUtils.addEvent(FC_2137_UserPhoneEmail_LoginActivity.this, TAG,
                        getString(R.string.FC_2137_login_action));

                String company = companyEdit.getText().toString();
                String user = userEdit.getText().toString();
                String email = emailEdit.getText().toString();

                // Connectivity is checked first, so when offline no request is sent and no dialog
                // is shown, only a toast.
                if (!NetworkUtils.isNetworkAvailable(FC_2137_UserPhoneEmail_LoginActivity.this)) {
                    ToastHelper.showMessage(context, context.getString(R.string.chat_net_error));
                } else if (!TextUtils.isEmpty(company) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(email)
                        && InputValidator.isValidEmail(email)) {

                    String finalPwd = "";
                    if ("" != null) {
                        // The channel check picks SHA-1 or MD5, and that digest is passed as the
                        // password argument; the screen has no password field.
                        finalPwd = ChannelChecks.isSha1PasswordChannel() ? BaseRequest.sha1("") : BaseRequest.md5("");
                    }
                    // The request is asynchronous: its result arrives later in loginCallback,
                    // which closes the dialog opened on the next line.
                    userManager.requestRegistrationBrief("", email, finalPwd, "", "", user, company, loginCallback);
                    showCheckingDialog();
                } else {
                    // Empty fields or an invalid email keep the user on this screen with a notice.
                    ToastHelper.showMessage(context, "Please fill in all fields with a valid email address.");
                }
            }
        });

        // Skipping goes to the main screen without saving the login flag, so the form appears
        // again on the next launch unless the flag was already stored.
        Button passBtn = (Button) findViewById(R.id.skip);
        passBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToMain();
            }
        });
    }

    /**
     * 不是第一次进入，则自动登录成功
     */
    private void checkAutoLogin() {
        // Auto-skip is considered only when the login type differs from 4. The preference defaults
        // to false, so the form stays until a registration succeeds.
        if (ChannelConfig.getInstance(this).getLoginType() != 4) {
            boolean isFirst = PreferenceStore
                    .getBooleanOr(FC_2137_UserPhoneEmail_LoginActivity.this, "crm_if_login", false);
            if (isFirst) {
                jumpToMain();
            }
        }
    }

    /**
     * 设置应用程序为自动登录成功
     */
    private void saveLoginFlag() {
        PreferenceStore.putBoolean(FC_2137_UserPhoneEmail_LoginActivity.this, "crm_if_login",
                true);
    }

    private void showCheckingDialog() {
        // The dialog is indeterminate and cancelable, so the user can close it with Back while the
        // request is still pending.
        checkingDialog = ProgressDialog.show(this, null, getResources()
                .getString(R.string.is_checking_wait_please), true, true);
    }

    private void dismissCheckingDialog() {
        // The guard allows this to run when no dialog was ever shown or when it was already
        // dismissed.
        if (checkingDialog != null && checkingDialog.isShowing()) {
            checkingDialog.dismiss();
        }
    }

    private void jumpToMain() {
        Logger.timeTraceInMain(new String[0]);
        NaviEngine.doJumpForwardFinish(this, ResourceBase.getMainIntent(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2137_userphoneemail_login);

        setPageInfoWithExtra(TAG, null, null,
                getString(R.string.FC_2137_LOGIN));


        this.companyEdit = (EditText)this.findViewById(R.id.company_edit);
        this.userEdit = (EditText) this.findViewById(R.id.user_edit);
        this.emailEdit = (EditText) this.findViewById(R.id.email_edit);

        this.userManager = UserManager.getInstance(this);
        context = this;
        this.initButtons();

        // The anonymous login starts before checkAutoLogin, so it runs even when the screen
        // navigates away right after.
        new AnonymousLogin(this, null).login();

        // This runs last, so the views, buttons and user manager are ready even if it jumps to the
        // main screen.
        this.checkAutoLogin();

    }

    private UserCallback loginCallback = new UserCallback() {

        @Override
        public void onResult(ResponseParser response, String error,
                               Object retained) {
            dismissCheckingDialog();

            // A response counts as success when its error code is 0, or whenever
            // ChannelChecks.isC4() is true, whatever the code.
            if (response.error == 0 || ChannelChecks.isC4()) {
                saveLoginFlag();
                jumpToMain();
            } else {
                String errMsg = ErrorCodes.getErrorMessage(
                        FC_2137_UserPhoneEmail_LoginActivity.this.context, response.error);
                // Text supplied with the callback is preferred and the mapped code message is only
                // a fallback. If both are empty, no toast appears and the user stays on the form.
                if (TextUtils.isEmpty(error)) {
                    error = errMsg;
                }
                if (!TextUtils.isEmpty(error)) {
                    ToastHelper.showMessage(context, error);
                }
            }

        }
    };
}
