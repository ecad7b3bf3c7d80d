/*
 * Runs a login screen that takes a name and a phone number, checks them, shows a non-cancelable
 * loading dialog and calls requestSms with loginCallback. The callback hands its work to a
 * ForegroundTask, which closes the dialog and shows the result; success sets RESULT_OK and
 * navigates back. The register link starts registration with request code 2136, and an OK result
 * from it finishes this page with OK too. The forget link opens the forgot-password screen.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

/**
 * 登陆
 *
 */
public class FC_2136_LoginActivity extends WinStatBaseActivity implements View.OnClickListener {

    /**
     * Read from the "pfc" intent extra and passed to setPageInfo as the source tag; it stays null
     * when the extra is absent.
     */
    private String fromTag;

    private TitleBarView titleBar;

    private ProgressDialog2 loadingDialog;

    private EditText phoneEditText, nameEditText;

    private Button loginButton;

    private View registerView;

    private UserManager userManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only an OK result for request code 2136, the one used by the register link, is
            // passed on to this page's caller; other results are ignored.
            if (requestCode == 2136) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        phoneEditText = (EditText) findViewById(R.id.acvt_cmmn_fc2136_phone);
        nameEditText = (EditText) findViewById(R.id.acvt_cmmn_fc2136_name);
        loginButton = (Button) findViewById(R.id.acvt_cmmn_fc2136_login);
        loginButton.setOnClickListener(this);
        registerView = findViewById(R.id.acvt_cmmn_fc2136_register);
        registerView.setOnClickListener(this);
        findViewById(R.id.acvt_cmmn_fc2136_forget).setOnClickListener(this);
        initTitleBar();
    }

    /**
     * 显示提示对话框
     * activity for showing Dialog
     */
    private void showLoading(int messageId) {
        // The dialog is built once and reused; making it non-cancelable keeps the user from
        // closing it while the request is pending, and its message is updated on every call.
        if (null == loadingDialog) {
            loadingDialog = new ProgressDialog2(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        loadingDialog.setMessage(messageId);

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private UserCallback loginCallback = new UserCallback() {

        @Override
        public void onResult(final ResponseParser response, final String cmd, Object data) {
            // response and cmd are final so the anonymous task can capture them; onForeground
            // closes the loading dialog before handling the result.
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    dismissLoading();
                    handleLoginResult(response, cmd);
                }
            }.start();
        }
    };

    private void handleLoginResult(ResponseParser response, String error) {
        // 0 is success; 102100 shows the text that ErrorCodes maps to that code; any other code
        // shows the cmd string, received here as the error parameter.
        if (response.error == 0) {
            ToastHelper.showMessage(this, R.string.login_success_msg);
            setResult(RESULT_OK);
            NaviEngine.doJumpBack(this);
        } else if (response.error == 102100) {
            ToastHelper.showMessage(this, ErrorCodes.getErrorMessage(response.error));
        } else {
            ToastHelper.showMessage(this, error);
        }
    }

    private void initTitleBar() {

        titleBar.setTitle(getString(R.string.login_label));
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NaviEngine.doJumpBack(FC_2136_LoginActivity.this);

            }
        });

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.acvt_cmmn_fc2136_register) {
            // Request code 2136 must match the check in onActivityResult for a completed signup to
            // close this page.
            NaviEngine.doJumpToRegisterWithResult(this, 2136, "FC_2136");
        } else if (id == R.id.acvt_cmmn_fc2136_login) {

            login();
        } else if (id == R.id.acvt_cmmn_fc2136_forget) {

            NaviEngine.doJumpForward(this, new Intent(this, FC_2142_ForgetPassword.class));
        }
    }

    private void login() {
        // Name is checked first, then the phone for emptiness, then its format; each failure shows
        // a toast and returns before the loading dialog is shown.
        String name = nameEditText.getEditableText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastHelper.showMessage(this, R.string.member_hint_name);
            return;
        }

        String phone = phoneEditText.getEditableText().toString();

        if (TextUtils.isEmpty(phone)) {
            ToastHelper.showMessage(this, R.string.member_active_no_phone);
            return;
        } else if (!InputValidator.isValidPhone(phone)) {
            ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
            return;
        }

        showLoading(R.string.login_pd_message);
        if (name != null) {

            String trimmedName = name.trim();
            // 哈希结果未使用，请求仍传原始输入
            if (ChannelChecks.isSha1PasswordChannel()) {
                if (trimmedName.length() != 40) {
                    //SHA1 加密
                    BaseRequest.sha1(trimmedName);
                }
            } else {
                if (trimmedName.length() != 32) {
                    //MD5 加密
                    BaseRequest.md5(trimmedName);
                }
            }
        }
        userManager.requestSms(phone, name, loginCallback);

    }

    private void dismissLoading() {

        // Dismisses only a showing dialog and keeps the instance so showLoading can reuse it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The no-title feature is requested before super.onCreate and setContentView, so it is in
        // place before any content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_cmmn_fc2136_login_layout);

        // initViews attaches the click listeners; userManager is assigned just after, still inside
        // onCreate, before any click can be delivered.
        initViews();
        userManager = UserManager.getInstance(this);
        Intent intent = getIntent();
        if (intent != null) {
            fromTag = intent.getStringExtra("pfc");
        }
        setPageInfo("FC_2136", null, fromTag);
        setPageDescription(getString(R.string.login_label));
    }
}
