/*
 * Runs the password-reset screen: it requests a verification code with a 60-second countdown and
 * resets the password for a phone number. The reset button checks phone, password and code, then
 * asks for confirmation in an AlertDialog. Only when the user confirms is the password hashed by
 * channel and requestModifyPassword sent with resetCallback. The timer and resetCallback post
 * numbered messages to one Handler, which updates the code button, returns RESULT_OK and finishes
 * on success, or shows a fixed failure dialog.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

/**
 * @Description 重置密码
 */
@SuppressLint("HandlerLeak")
public class FC_2135_ResetPassword extends WinStatBaseActivity implements View.OnClickListener {

    /**
     * 标题栏 title bar
     */
    private TitleBarView titleBar;

    /**
     * 上下文对象
     */
    private Activity activity;

    /**
     * 密码 手机 验证码
     */
    private EditText pwdEditText, codeEditText, phoneEditText;

    /**
     * 会员管理对象
     * member management manager
     */
    private UserManager userManager;

    /**
     * 获取验证码按钮
     */
    private Button countButton;

    /**
     * 验证码倒计时
     */
    private CountDownTimer countDownTimer;

    /**
     * 进度条
     */
    private ProgressDialog progressDialog;

    /**
     * 重设密码
     */
    private UserCallback resetCallback = new UserCallback() {
        // Only error 0 counts as success; every other code posts message 3, which shows the same
        // generic failure text and not the server's detail.
        @Override
        public void onResult(ResponseParser response, String cmd, Object data) {

            if (response.error == 0) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(3);
            }
        }
    };

    /**
     * init title bar
     */
    private void initTitleBar() {

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.member_info_reset_pwd));
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FC_2135_ResetPassword.this.finish();
            }
        });
    }

    /**
     * 获取验证码
     */
    private UserCallback emptyCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String cmd, Object data) {

            // The result of the code request is read, but no branch acts on it, so the countdown
            // is the only visible feedback.
            int err = response.error;
            if (err == 0) {

            }
        }
    };

    private void startCountdown() {

        // 60000 ms with 1000 ms ticks; each tick posts the truncated remaining seconds and also
        // logs them.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                android.os.Message msg = handler.obtainMessage(0, millisUntilFinished / 1000);
                handler.sendMessage(msg);
                Logger.traceArgs("TAG", new String[]{"" + millisUntilFinished / 1000});
            }

            @Override
            public void onFinish() {
                android.os.Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
                this.cancel();
            }
        };
        countDownTimer.start();

    }

    /**
     * 校验输入信息
     * check params for resetting password
     *
     * @return 有效性
     */
    private boolean validateInput(String phone, String password, String code) {
        // Checks run in the order phone, password, code, and the first failure shows its own toast
        // and returns false.
        if (!InputValidator.isValidPhone(phone)) {
            ToastHelper.showMessage(activity, getString(R.string.input_valid_phone));
            return false;
        } else if (TextUtils.isEmpty(password)) {
            ToastHelper.showMessage(activity, R.string.please_input_pwd);
            return false;
        } else if (!InputValidator.isValidVerifyCode(code)) {
            ToastHelper.showMessage(activity, R.string.please_input_right_vcode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 显示进度条
     * show progress dialog
     */
    private void showProgress() {
        // Each call builds a new dialog and overwrites the field, so dismissProgress closes only
        // the most recent one.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.please_waitting));
        progressDialog.show();
    }

    /**
     * 显示确认对话框
     * 重置密码请求业务逻辑
     */
    private void showConfirmDialog(String phone, String code, String passsword) {
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(getString(R.string.modify_pwd_modify_sure));
        ab.setNegativeButton(getString(R.string.cancel), null);
        ab.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The SHA-1 channel uses sha1; the cosmetics BA and makeup BA channels send the
                // password as typed; all other channels use md5. Registration hashes those two
                // channels with md5.
                String psw = passsword;
                if (ChannelChecks.isSha1PasswordChannel()) {
                    psw = BaseRequest.sha1(psw);
                } else if (!ChannelChecks.isCosmeticsBaChannel() && !ChannelChecks.isMakeupBaChannel()) {
                    psw = BaseRequest.md5(psw);
                }

                // The request is sent before the progress dialog is shown; the dialog closes when
                // the handler receives any message.
                userManager.requestModifyPassword(phone, code, psw, resetCallback);
                showProgress();
            }

        });
        ab.create().show();
    }

    /**
     * 关闭进度条
     * close progress dialog
     */
    private void dismissProgress() {
        // Does nothing when no dialog has been created yet.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * 重置成功回调
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every message, countdown ticks included, closes the progress dialog first, so a tick
            // during a pending reset also hides it.
            dismissProgress();
            switch (msg.what) {
                case 0:
                    countButton.setClickable(false);
                    countButton.setText(getString(R.string.reget) + "(" + msg.obj.toString() + ")");
                    break;
                case 1:
                    countButton.setClickable(true);
                    countButton.setText(getString(R.string.reget));
                    break;
                case 2:
                    // The result intent names the login activity, is returned with RESULT_OK, and
                    // then the screen finishes so the caller sees success in onActivityResult.
                    Intent intent = new Intent(activity, FC_2135_LoginActivity.class);
                    setResult(RESULT_OK, intent);
                    activity.finish();
                    break;
                case 3:
                    DialogFactory.OneButtonOptions oOptions = new DialogFactory.OneButtonOptions();
                    oOptions.message = getString(R.string.forget_pwd_reset_failed);
                    DialogFactory.createOneButtonDialog(activity, oOptions);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.count_btn) {
            if (InputValidator.isValidPhone(phoneEditText.getText().toString())) {
                startCountdown();
                String phoneNo = phoneEditText.getText().toString();
                BaseRequest request;
                if (ChannelChecks.isSmsVerifyChannel() || ChannelChecks.isStudentUnion() || ChannelChecks.isCosmeticsBaChannel() || ChannelChecks.isSha1PasswordChannel() || ChannelChecks.isInfantNutritionChannel() || ChannelChecks.isMakeupBaChannel()) {
                    request = new VerifyCodeRequest(this, phoneNo);
                } else {
                    request = new MobileVerifyRequest(this, phoneNo);
                }
                userManager.performProtocol(request, emptyCallback);
            } else {
                ToastHelper.showMessage(activity, getString(R.string.input_valid_phone));
            }

        } else if (id == R.id.set_passwd) {
            WinStatUtils.addEvent(activity, "FH_RESET_PWD_BTN_CLICK", getString(R.string.FH_RESET_PWD_BTN_CLICK));
            String phone = phoneEditText.getText().toString();
            String password = pwdEditText.getText().toString();
            String code = codeEditText.getText().toString();
            // The confirmation dialog appears only when all three inputs pass; on failure the
            // toast from validateInput is the only feedback.
            if (validateInput(phone, password, code)) {
                showConfirmDialog(phone, code, password);

            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2135_reset_password);
        activity = this;

        initTitleBar();
        userManager = UserManager.getInstance(activity);

        countButton = (Button) findViewById(R.id.count_btn);
        countButton.setOnClickListener(this);

        // The reset button is not kept in a field; only its click listener is attached.
        findViewById(R.id.set_passwd).setOnClickListener(this);

        phoneEditText = (EditText) findViewById(R.id.phone_et);
        codeEditText = (EditText) findViewById(R.id.code_et);
        pwdEditText = (EditText) findViewById(R.id.pwd_et);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks from reaching the handler after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
