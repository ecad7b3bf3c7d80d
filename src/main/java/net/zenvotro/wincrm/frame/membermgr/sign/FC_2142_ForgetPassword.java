/*
 * Resets a forgotten password by phone number: the user requests an SMS verification code, then
 * submits the code with a new password typed twice. Button clicks go to onClick, which leads to
 * requestVcode or checkAndSubmit; server replies come back through VcodeCallback and
 * ResetCallback, which post a Message to ResultHandler so handleVcodeResult and handleResetResult
 * run on the looper that built the handler in onCreate. After a code is sent, CountdownTask ticks
 * once a second on timerHandler to relabel the button and ButtonEnableTask re-enables it after 60
 * seconds. The shared state is countdown and phoneInvalid, and many steps branch on ChannelChecks
 * for layout, hashing, request type and post-reset navigation.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.common.MainTabActivity;
import net.zenvotro.component.libadapter.bayercomsumer.WinBayerComsumerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileLoginRequest;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.storage.PrefStore;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

/**
 * 忘记密码
 */
public class FC_2142_ForgetPassword extends BaseWinstatActivity implements View.OnClickListener{

    private static final String TAG = FC_2142_ForgetPassword.class.getSimpleName();

    private EditText phoneEdit, vcodeEdit, pwdEdit, pwdAgainEdit;
    private Button confirmButton, getVcodeButton;

    private UserManager userManager;
    /**
     * handler carries server results back to the UI thread; timerHandler runs the countdown and
     * re-enable tasks and is cleared in onDestroy.
     */
    private Handler handler, timerHandler;
    private ResetCallback resetCallback;
    private VcodeCallback vcodeCallback;

    /**
     * Seconds left before a new code can be asked for; reset to 60 on each successful send and
     * lowered by one per CountdownTask tick.
     */
    private int countdown = 60;
    protected PhoneTextWatcher phoneWatcher = new PhoneTextWatcher();
    /**
     * Written only by PhoneTextWatcher; ButtonEnableTask reads it so the button comes back only
     * when the phone field still holds a valid number.
     */
    private boolean phoneInvalid = true;

    private Activity activity;
    private String pfc;
    private String pageId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Three layouts are chosen by channel, and initViews expects the same view ids in each of
        // them.
        if(ChannelChecks.isDedicatedLayoutChannel()){
            setContentView(R.layout.wincrm_acvt_mmbr_forget_pwd_layout_dihonet);
        }else {
            if(ChannelChecks.isPharmaChannel() || ChannelChecks.isConsumerChannel() ){
                setContentView(R.layout.wincrm_acvt_mmbr_forget_pwd_icon);
            }else{
                setContentView(R.layout.wincrm_acvt_mmbr_forget_pwd_layout);
            }

        }
        // Bound to the calling thread's looper, so the delayed countdown tasks run on the UI
        // thread where they touch the button.
        timerHandler = new Handler(Looper.myLooper());
        activity = this;

        userManager = UserManager.getInstance(this);
        handler = new ResultHandler(this);
        initTitleBar();
        initViews();

        pageId = "FC_2142";
        Intent it = this.getIntent();
        if (it != null)
        {
            pfc = it.getStringExtra("pfc");

            String mobilePhone = this.getIntent().getStringExtra("mobilePhone");
            // A phone number passed by the caller is filled in and locked, so the reset always
            // targets that number.
            if(!TextUtils.isEmpty(mobilePhone)){
                this.phoneEdit.setText(mobilePhone);
                this.phoneEdit.setEnabled(false);
            }
        }
        setPageInfo(pageId, null, pfc);
        setPageDescription(getString(R.string.forget_pwd_btv_reset));
        resetCallback = new ResetCallback();
        vcodeCallback = new VcodeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerHandler != null) {
            // Dropping every pending countdown and re-enable task keeps them from running after
            // the screen is gone.
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(activity);
            }

        });

        titleBar.setTitle(getString(R.string.forget_pwd_btv_reset));
        if (ChannelChecks.isPharmaChannel()){
            titleBar.setBackground(0);
        }
    }

    private void initViews() {
        phoneEdit = (EditText)findViewById(R.id.forget_pwd_edv_phone);
        // One watcher is shared by all four fields, so editing any of them re-checks only the
        // phone field and sets the code button's enabled state from it.
        phoneEdit.addTextChangedListener(phoneWatcher);
        vcodeEdit = (EditText)findViewById(R.id.forget_pwd_edv_vcode);
        vcodeEdit.addTextChangedListener(phoneWatcher);
        pwdEdit = (EditText)findViewById(R.id.forget_pwd_edv_pwd);
        pwdEdit.addTextChangedListener(phoneWatcher);
        pwdAgainEdit = (EditText)findViewById(R.id.forget_pwd_edv_pwd_again);
        pwdAgainEdit.addTextChangedListener(phoneWatcher);
        getVcodeButton = (Button)findViewById(R.id.forget_pwd_btn_get_vcode);
        getVcodeButton.setOnClickListener(this);
        // Starts disabled until the watcher sees a valid phone number; the confirm button stays
        // enabled and relies on checkAndSubmit instead.
        getVcodeButton.setEnabled(false);

        confirmButton = (Button)findViewById(R.id.forget_pwd_btn_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_pwd_btn_confirm:
                WinStatUtils.addEvent(this, "FC_LOGIN_FORGET_PASSWORD_CONFIRM", getString(R.string.fc_login_forget_password_confirm));
                checkAndSubmit();
                break;
            case R.id.forget_pwd_btn_get_vcode:
                WinStatUtils.addEvent(activity, "COMMON_GET_CODE_CLICK", getString(R.string.COMMON_GET_CODE_CLICK));
                KeyboardUtil.hideSoftKeyboard(activity);
                WinStatUtils.addEvent(activity, "FC-2142-GetVerifyCode",
                        FeedbackMessages.getMessage("FC-2142-GetVerifyCode"));
                requestVcode();
                break;
        }
    }

    private void checkAndSubmit() {
        // Checks run in a fixed order and stop at the first failure with a toast: empty phone,
        // invalid phone, mismatched passwords, bad password format, Chinese characters, then
        // verification code format. For example, a phone field of only spaces trims to "" and
        // shows the "input mobile number" prompt.
        String phone = phoneEdit.getText().toString().trim();
        if (phone != null && phone.length() != 0) {
            if (!InputValidator.isValidPhone(phone)) {
                ToastHelper.showMessage(this , R.string.active_not_valid_phone_number);
                return;
            }
        } else {
            ToastHelper.showMessage(this , R.string.register_input_mobilenum);
            return;
        }

        String vcode = vcodeEdit.getText().toString().trim();

        String pwdOne = pwdEdit.getText().toString().trim();
        String pwdTwo = pwdAgainEdit.getText().toString().trim();
        // A mismatch shows the same message as a password that fails isValidPassword.
        if (!pwdOne.equals(pwdTwo) ) {
            ToastHelper.showMessage(this , R.string.modify_pwd_input_check_numadchar);
            return;
        }


        if (!InputValidator.isValidPassword(pwdOne)) {
            ToastHelper.showMessage(this , R.string.modify_pwd_input_check_numadchar);
            return;
        }

        if (InputValidator.containsChinese(pwdOne)) {
            ToastHelper.showMessage(this , R.string.modify_pwd_not_contain_chinese);
            return;
        }

        if (!InputValidator.isValidVerifyCode(vcode)) {
            ToastHelper.showMessage(this , R.string.forget_pwd_verifycode_input_check);
            return;
        }

        KeyboardUtil.hideSoftKeyboard(activity);
        WinStatUtils.addEvent(activity, "FC-2142-Ok",
                FeedbackMessages.getMessage("FC-2142-Ok"));
        // Retail dealer and retail saler channels first send a mobile login request with the phone
        // and the new password, and call doReset only when that returns error 0; all other
        // channels reset directly.
        if (!ChannelChecks.isRetailDealer() && !ChannelChecks.isRetailSaler()) {
            doReset();
        } else {
            MobileLoginRequest mobileLoginRequest = new MobileLoginRequest(activity, phone, pwdOne);
            mobileLoginRequest.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int method, final ResponseParser response, String reqId) {
                    if (response.error == 0){
                        // The protocol listener may be called off the UI thread, so both outcomes
                        // are posted to the main handler before touching dialogs or views.
                        UtilsThread.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                doReset();
                            }
                        });

                    }else {
                        UtilsThread.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
                                option.message = ErrorCodes.getErrorMessage(response.error);
                                DialogFactory.createOneButtonDialog(activity, option);
                            }
                        });

                    }

                }
            });
            mobileLoginRequest.send(true);

        }

    }

    private void doReset() {
        showLoading(R.string.forget_pwd_wait_reset);
        String pwd = pwdEdit.getText().toString();

        // The new password is sent SHA-1 hashed for the maternity store channel, as typed for the
        // cosmetics and makeup BA channels, and MD5 hashed for every other channel.
        if (ChannelChecks.isMaternityStoreChannel()) {
            pwd = BaseRequest.sha1(pwd);
        } else if (ChannelChecks.isCosmeticsBaChannel() || ChannelChecks.isMakeupBaChannel()) {
            // These channels send the password unhashed
        } else {
            pwd = BaseRequest.md5(pwd);
        }

        userManager.requestModifyPassword(phoneEdit.getText().toString().trim(),
                vcodeEdit.getText().toString(), pwd, resetCallback);
    }

    private void requestVcode() {

        showLoading(R.string.forget_pwd_wait_verifycode);
        String phone = phoneEdit.getText().toString().trim();

        // These channels ask for the code through UserManager.requestByCode; the rest build a
        // protocol request whose class depends on channel, and every path reports to
        // vcodeCallback.
        if (ChannelChecks.isMaternityStoreChannel()
                || ChannelChecks.isRetailDealer()
                || ChannelChecks.isRetailSaler()
                || ChannelChecks.isRetailSr()
                || ChannelChecks.isConsumerChannel()) {
            userManager.requestByCode(phone, 2, vcodeCallback);
        } else {

            BaseRequest request;
            // The maternity store check here is never reached, because that channel already takes
            // the requestByCode branch above.
            if (ChannelChecks.isDedicatedLayoutChannel() || ChannelChecks.isStudentUnion()
                    || ChannelChecks.isCosmeticsBaChannel() || ChannelChecks.isMaternityStoreChannel()
                    || ChannelChecks.isBabyCareChannel() || ChannelChecks.isMakeupBaChannel()) {
                request = new VerifyCodeRequest(this, phone);
            } else {
                request = new MobileVerifyRequest(this, phone);
            }
            userManager.performProtocol(request, vcodeCallback);
        }
    }

    private void handleVcodeResult(int error, final String msg) {
        try {
            dismissLoading();
            switch (error) {
                case 0:
                    // On success the button is disabled, the counter restarts at 60 and the first
                    // tick is scheduled a second later, while a separate task re-enables the
                    // button after 60000 ms, matching 60 ticks of 1000 ms.
                    if (ChannelChecks.isMaternityStoreChannel()) {
                        ToastHelper.showMessage(this , getString(R.string.active_get_smscode_success_2, 60));
                    } else {
                        ToastHelper.showMessage(this , R.string.forget_pwd_got_verifycode);
                    }
                    getVcodeButton.setEnabled(false);
                    countdown = 60;
                    scheduleCountdown();

                    Runnable buttonEnableTask = new ButtonEnableTask(this, getVcodeButton);
                    timerHandler.postDelayed(buttonEnableTask, 60000);

                    break;
                // Two specific error codes show the server-side message from ErrorCodes, while any
                // other failure gets a generic "failed to get code" toast.
                case 113004:
                    ToastHelper.showMessage(this , ErrorCodes.getErrorMessage(error));
                    break;
                case 113101:
                    ToastHelper.showMessage(this , ErrorCodes.getErrorMessage(error));
                    break;
                default:
                    ToastHelper.showMessage(this , R.string.forget_pwd_got_verifycode_failed);
                    break;
            }
        } catch (Exception e) {
            Logger.traceArgs(TAG, e.getMessage());
        }
    }

    private void handleResetResult(int error, String msg) {
        try {
            dismissLoading();
            switch (error) {
                case 0:
                    // Clear password
                    PrefStore prefStore = new PrefStore(this, "login", "settings");
                    prefStore.remove("pwd");
                    prefStore.remove("reg_pwd");
                    prefStore.remove("auto_login");
                    prefStore.commit();

                    if (ChannelChecks.isPharmaChannel()) {
                        ToastHelper.showMessage(this , R.string.wincrm_retrieve_password_success);
                    } else {
                        ToastHelper.showMessage(this , R.string.forget_pwd_reset_success);
                    }
                    // Log out and return to the login page.
                    if (ChannelChecks.isPharmaChannel()) {
                        UserManager.getInstance(this).forceLogout(this);
                        MsgCenter.send(this, MsgType.MSG_LOGOUT);
                        try {
                            Class<?> clazz = Class.forName("com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity");
                            NaviEngine.doJumpForwardFinish(this, new Intent(this, clazz));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (ChannelChecks.isConsumerChannel()) {
                        UserManager.getInstance(this).forceLogout(this);
                        // The consumer channel also finishes the activity MainTabActivity reports
                        // as current before broadcasting logout, then opens the helper's login
                        // activity only if one is returned; other channels just navigate back.
                        Activity act = MainTabActivity.getCurrentActivity();
                        if (act != null) {
                            act.finish();
                        }
                        MsgCenter.send(this, MsgType.MSG_LOGOUT);
                        Class<?> clazz = WinBayerComsumerHelper.getLoginActivity();
                        if (clazz != null) {
                            NaviEngine.doJumpForwardFinish(this, new Intent(this, clazz));
                        }
                    } else {
                        NaviEngine.doJumpBack(activity);
                    }
                    break;
                // The reset error codes are grouped so that two codes always show the server
                // message, while two others show a fixed verification-code message only for the
                // pharma channel.
                case 115002:
                case 115252:
                    ToastHelper.showMessage(this , ErrorCodes.getErrorMessage(error));
                    break;
                case 115250:
                case 115800:
                    if (ChannelChecks.isPharmaChannel()) {
                        ToastHelper.showMessage(this , R.string.wincrm_verify_code_error);
                    } else {
                        ToastHelper.showMessage(this , ErrorCodes.getErrorMessage(error));
                    }
                    break;
                default:
                    ToastHelper.showMessage(this , ErrorCodes.getErrorMessage(error));
                    break;
            }
        } catch (Exception e) {
            Logger.traceArgs(TAG, e.getMessage());
        }
    }

    private void updateCountdownText() {
        // Retail channels use the "get check code" label and the rest use "get register code";
        // each shows the seconds left in parentheses, for example "(59)" after the first tick.
        if (ChannelChecks.isRetailSaler()
                || ChannelChecks.isRetailDealer()
                || ChannelChecks.isRetailSr()) {
            getVcodeButton.setText(getString(R.string.user_get_checkcode) + "(" + countdown + ")");
        } else {
            getVcodeButton.setText(getString(R.string.get_register_code) + "("
                    + countdown + ")");
        }

    }

    private void scheduleCountdown() {
        // Each tick schedules only the next one, so there is at most one pending CountdownTask per
        // countdown chain.
        Runnable r = new CountdownTask(this);
        timerHandler.postDelayed(r, 1000);
    }

    private class PhoneTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Only the phone field is validated here, whichever field changed; the result both
            // toggles the code button and records phoneInvalid.
            if (InputValidator.isValidPhone(phoneEdit.getText().toString().trim())) {
                getVcodeButton.setEnabled(true);
                phoneInvalid = false;
            } else {
                getVcodeButton.setEnabled(false);
                phoneInvalid = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    }

    private class VcodeCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String jsonStr, Object obj) {
            // what 1 marks a verification-code result; arg1 carries the server error code and obj
            // the raw JSON string.
            Message msg = handler.obtainMessage(1, parser.error, 0, jsonStr);
            handler.sendMessage(msg);
        }
    }

    private class ResetCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser parser, String jsonStr, Object obj) {
            // what 2 marks a reset result, with the same arg1 and obj layout as the
            // verification-code message.
            Message msg = handler.obtainMessage(2, parser.error, 0, jsonStr);
            handler.sendMessage(msg);
        }
    }

    /**
     * Holds the activity through a WeakReference so queued result messages do not keep a finished
     * screen in memory; a message arriving after the activity is collected is dropped.
     */
    static class ResultHandler extends Handler {
        private WeakReference<FC_2142_ForgetPassword> fcRef;
        public ResultHandler(FC_2142_ForgetPassword fc) {
            this.fcRef = new WeakReference<>(fc);
        }
        @Override
        public void handleMessage(Message msg) {
            final FC_2142_ForgetPassword fc = this.fcRef.get();
            if (fc != null) {
                switch (msg.what) {
                    case 1:
                        fc.handleVcodeResult(msg.arg1, (String) msg.obj);
                        break;
                    case 2:
                        fc.handleResetResult(msg.arg1, (String) msg.obj);
                        break;
                }
            }
        }
    }

    static class CountdownTask implements Runnable {
        private WeakReference<FC_2142_ForgetPassword> fcRef;
        public CountdownTask(FC_2142_ForgetPassword fc) {
            this.fcRef = new WeakReference<>(fc);
        }
        @Override
        public void run() {
            final FC_2142_ForgetPassword fc = this.fcRef.get();
            if (fc != null) {
                // Decrements first, then reschedules while the count is above zero: starting at
                // 60, ticks show 59 down to 1, and the sixtieth tick reaches 0 and restores the
                // plain label without scheduling again.
                fc.countdown--;
                if (fc.countdown > 0) {
                    fc.scheduleCountdown();

                    fc.updateCountdownText();
                } else {
                    if (ChannelChecks.isRetailSaler()
                            || ChannelChecks.isRetailDealer()
                            || ChannelChecks.isRetailSr()) {
                        fc.getVcodeButton.setText(fc.getString(R.string.user_get_checkcode));
                    } else {
                        fc.getVcodeButton.setText(fc.getString(R.string.get_register_code));
                    }
                }
            }
        }
    }

    /**
     * Holds both the button and the activity weakly and does nothing if either has been collected.
     */
    static class ButtonEnableTask implements Runnable {
        private WeakReference<View> viewRef;
        private WeakReference<FC_2142_ForgetPassword> fcRef;
        public ButtonEnableTask(FC_2142_ForgetPassword fc, View view) {
            this.viewRef = new WeakReference<>(view);
            this.fcRef = new WeakReference<>(fc);
        }
        @Override
        public void run() {
            final View view = this.viewRef.get();
            final FC_2142_ForgetPassword fc = this.fcRef.get();
            if (view != null && fc != null) {
                // If the phone field became invalid during the wait, the button stays disabled
                // until the watcher sees a valid number again.
                if (!fc.phoneInvalid) {
                    view.setEnabled(true);
                }
            }
        }
    }

}
