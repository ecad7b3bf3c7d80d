/*
 * Runs the member signup screen, which collects a phone number, a password and a verification
 * code. The code button checks the phone number, starts a 60-second countdown and sends one of two
 * verification requests, picked by channel. The register button checks the input, hashes the
 * password by channel and calls requestRegistration with registerCallback. The countdown timer and
 * registerCallback never touch the views themselves; they post numbered messages to the one
 * Handler, which updates the code button, opens the welcome page or shows an error dialog. The UI
 * fields, activity and userManager are all assigned in onCreate, before any click can arrive.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.naviengine.NaviEngine;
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
 * 会员注册
 * activity for member signup
 */

@SuppressLint("HandlerLeak")
public class FC_2135_Registration extends WinStatBaseActivity implements View.OnClickListener {

    /**
     * 标题栏 title bar
     */
    private TitleBarView titleBar;

    /**
     * 手机号码 密码 验证码
     * phone, password and verify code
     */
    private EditText phoneEditText, pwdEditText,codeEditText;

    /**
     * 上下文对象
     */
    private Activity activity;

    /**
     * 设置密码按钮
     */
    private Button setPasswdButton;

    /**
     * 获取验证码按钮
     */
    private Button countButton;
    /**
     * 会员管理对象
     *  member management manager
     */
    private UserManager userManager;

    /**
     * A new timer is built on each code request in startCountDown, replacing this reference, and
     * the current one is cancelled in onDestroy.
     */
    private CountDownTimer downTimer;

    /**
     * 进度条控件
     */
    private ProgressDialog progressDialog;

    public void dismissProgress() {
        // Dismisses only while the activity is not finishing and the dialog is showing. The field
        // is then nulled so the next showProgress builds a new dialog; a dialog that exists but is
        // hidden is kept.
        if (activity != null && !activity.isFinishing()
                && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
    }

    /**
     * 注册
     * signup
     */
    private UserCallback registerCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String cmd, Object data) {

            // The dialog is closed and the register button made clickable again on every result,
            // undoing the setClickable(false) done in onClick before the request.
            dismissProgress();
            setPasswdButton.setClickable(true);
            // Result codes map to handler messages: 0 becomes message 2 (welcome page), 103231
            // becomes message 3 carrying response.content as dialog text, and any other code
            // becomes message 4 carrying cmd.
            if (response.error == 0) {
                handler.sendEmptyMessage(2);
            } else if (response.error == 103231) {
                Object deatailErrorContent = response.content;
                Message msg = handler.obtainMessage(3, deatailErrorContent);
                handler.sendMessage(msg);
            } else {
                Message msg = handler.obtainMessage(4, cmd);
                handler.sendMessage(msg);
            }
        }
    };

    public void showProgress() {
        // The dialog is built only once per null field and reused; show is wrapped so an exception
        // from it is logged instead of propagating.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.is_checking_wait_please));
        }
        if (!progressDialog.isShowing()) {
            try {

                progressDialog.show();
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }

        }
    }

    /**
     * 获取验证码回调
     */
    private UserCallback emptyCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String errMsg, Object obj) {

            int err = response.error;
            if (err == 0) {

            } else if (err == 110241) {

            }

        }
    };

    /**
     * 进行下一步处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Message codes: 0 is a countdown tick with whole seconds left in obj, 1 is countdown
            // end, 2 is signup success, 3 and 4 show a one-button dialog with obj as the text.
            switch (msg.what) {
                case 0:
                    countButton.setClickable(false);
                    // For example, a tick posted with 59 in obj gives the reget text followed by
                    // "(59)"; the button stays unclickable while ticks arrive.
                    countButton.setText(getString(R.string.reget) + "("
                            + msg.obj.toString() + ")");
                    break;
                case 1:
                    countButton.setClickable(true);
                    countButton.setText(R.string.reget);
                    break;
                case 2:
                    Intent intent = new Intent(activity,FC_2135_WelcomeActivity.class);
                    NaviEngine.doJumpForwardFinish(activity, intent);
                    break;
                case 3:
                    // Case 3 calls toString on obj directly, so it expects a non-null content
                    // object; a dialog appears only when that text is non-empty.
                    if (!TextUtils.isEmpty(msg.obj.toString())) {
                        DialogFactory.OneButtonOptions oOptions = new DialogFactory.OneButtonOptions();
                        oOptions.message = msg.obj.toString();
                        DialogFactory.createOneButtonDialog(activity, oOptions);
                    }
                    break;
                case 4:
                    // Case 4 guards against a null cmd as well as an empty one before building the
                    // dialog.
                    if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
                        DialogFactory.OneButtonOptions oOptions = new DialogFactory.OneButtonOptions();
                        oOptions.message = msg.obj.toString();
                        DialogFactory.createOneButtonDialog(activity, oOptions);
                    }
                    break;
            }
        }
    };

    /**
     * 校验输入信息
     * check params for signup
     * @return 有效性
     */
    private boolean validateInput(String phone,String password) {
        // The phone is checked first, so when both inputs are bad only the phone toast shows; the
        // password only needs to be non-empty, and the verification code is not checked here.
        if (!InputValidator.isValidPhone(phone)) {
            ToastHelper.showMessage(activity, getString(R.string.input_valid_phone));
            return false;
        }else if(TextUtils.isEmpty(password)){
            ToastHelper.showMessage(activity, R.string.please_input_pwd);
            return false;
        }else{
            return true;
        }
    }

    /**
     * 页面初始化开始
     * init ui widgets
     */
    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.login_btv_register));
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FC_2135_Registration.this.finish();

            }
        });

    }

    /**
     * 页面初始化结束
     * init ui widgets
     */
    private void initViews() {
    	countButton = (Button) findViewById(R.id.count_btn);
        phoneEditText = (EditText) findViewById(R.id.phone_et);   
        phoneEditText.setHint(R.string.please_input_phone_num);
        pwdEditText = (EditText) findViewById(R.id.pwd_et);
        codeEditText = (EditText) findViewById(R.id.code_et);
        setPasswdButton = (Button) findViewById(R.id.set_passwd);
    }


    /**
     * 倒计时处理
     * count down
     */
    private void startCountDown(){
        // 60000 ms in total with a tick every 1000 ms. onTick sends remaining milliseconds divided
        // by 1000, truncated, so 59600 ms left shows as 59.
        downTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                android.os.Message msg = handler.obtainMessage(0, millisUntilFinished/1000);
                handler.sendMessage(msg);
            }

            @Override
            public void onFinish() {
                // Message 1 makes the code button clickable again and restores its plain label.
                android.os.Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
                this.cancel();
            }
        };
        downTimer.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.count_btn) {
            WinStatUtils.addEvent(activity, "FH_OBTAIN_VERIFY_CODE_BTN_CLICK", getString(R.string.FH_OBTAIN_VERIFY_CODE_BTN_CLICK));
            // The countdown starts before the request is sent and runs whatever the request's
            // result is.
            if (InputValidator.isValidPhone(phoneEditText.getText().toString())) {
                startCountDown();
                String phoneNo = phoneEditText.getText().toString();
                BaseRequest request;
                // Any one of these six channel checks selects VerifyCodeRequest; every other
                // channel sends MobileVerifyRequest.
                if(ChannelChecks.isSmsVerifyChannel()||ChannelChecks.isStudentUnion()||ChannelChecks.isCosmeticsBaChannel()||ChannelChecks.isSha1PasswordChannel()||ChannelChecks.isInfantNutritionChannel()||ChannelChecks.isMakeupBaChannel()){
                    request = new VerifyCodeRequest(this, phoneNo);
                }else{
                    request = new MobileVerifyRequest(this, phoneNo);
                }
                userManager.performProtocol(request,emptyCallback);
            } else {
                ToastHelper.showMessage(activity, getString(R.string.input_valid_phone));
            }
        } else if (id == R.id.set_passwd) {
            WinStatUtils.addEvent(activity, "FH_REGIST_BTN_CLICK ", getString(R.string.FH_REGIST_BTN_CLICK));
            // The progress dialog is shown before validation, so the else branch below must
            // dismiss it when the input is rejected.
            showProgress();
            String phoneNo = phoneEditText.getText().toString();
            String pass = pwdEditText.getText().toString();
            String vcode = codeEditText.getText().toString();

            if (validateInput(phoneNo, pass)) {
                // Disabling the button until registerCallback re-enables it stops a second
                // registration being sent while one is pending.
                setPasswdButton.setClickable(false);
                if (pass != null) {
                    // The SHA-1 channel hashes the password with sha1 and every other channel with
                    // md5, so the typed password is never sent as entered.
                    if (ChannelChecks.isSha1PasswordChannel()) {
                        pass = BaseRequest.sha1(pass);
                    } else {
                        pass = BaseRequest.md5(pass);
                    }
                }
                // Only phone, password hash and code are filled; the other arguments are passed as
                // empty strings.
                userManager.requestRegistration(phoneNo,"",pass,vcode,"","","","",registerCallback);
            } else {
                dismissProgress();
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
        // The window feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2135_reset_password);
        setPageInfoWithExtra("FH_FORGET_PWD", null, null, getString(R.string.FH_FORGET_PWD));
        // activity is set before the init calls and userManager because toasts, dialogs and the
        // progress dialog all use it.
        activity = this;
        initTitleBar();// 对页面控件赋值
        initViews();
        userManager = UserManager.getInstance(activity);
        // Listeners are attached only after initViews has assigned both buttons and userManager is
        // set, since onClick uses all of them.
        countButton.setOnClickListener(this);
        setPasswdButton.setOnClickListener(this);

        setPasswdButton.setText(getString(R.string.login_btv_register));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting to the handler after the screen is gone.
        if (downTimer != null) {
            downTimer.cancel();
        }
    }
}
