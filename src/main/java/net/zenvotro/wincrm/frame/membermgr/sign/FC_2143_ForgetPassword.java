/*
 * Runs the forgot-password screen, where a user resets the password with a phone number and an SMS
 * verification code. PhoneWatcher enables the get-code button once the phone text is valid. A
 * click on that button starts a 30-second label countdown and asks UserManager for a code. The
 * confirm button checks every field, hashes the password as the channel requires, and asks
 * UserManager to change it. Both UserManager callbacks post their error code to MessageHandler,
 * which calls onVerifyCodeResult or onModifyResult on the looper it was created on.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.storage.PrefStore;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

public class FC_2143_ForgetPassword extends WinStatBaseActivity {
    
    /**
     * Used as the log tag when an exception is caught in either result method.
     */
    private static final String TAG = FC_2143_ForgetPassword.class.getSimpleName();
    
    private UserManager userManager;
    
    private Activity activity;
    
    private EditText phoneEdit;
    
    private EditText vcodeEdit;
    
    private EditText pwdEdit;
    
    private EditText confirmPwdEdit;
    
    private Button getCodeButton;
    
    private Button confirmButton;
    
    /**
     * Starts true, so ButtonEnabler re-enables nothing until PhoneWatcher has seen a valid phone
     * number; PhoneWatcher rewrites it on each edit of a watched field.
     */
    private boolean phoneInvalid = true;
    
    /**
     * Assigned in onCreate; the callbacks send it what 1 for a verify-code result and what 2 for a
     * reset result, with the error code in arg1.
     */
    private Handler messageHandler = null;
    
    private ResetCallback resetCallback;
    
    private ProgressDialog progressDialog;
    
    private String pageId;
    
    private String pfc;
    
    /**
     * The timer, its task and the countdown belong to the latest get-code click; countdown is
     * decremented on the Timer's thread and reset to 30 on the UI thread.
     */
    private Timer pageTimer;
    private TimerTask pageTask;
    private int countdown;
    
    /**
     * Holds the delayed ButtonEnabler posted after a code is sent, so onDestroy can remove it.
     */
    private Handler timerHandler;

    /**
     * Message 101 carries the seconds left. While the value is positive the label shows it in
     * brackets and the button is not clickable; at 0 the timer is cancelled and the label and
     * clickability are restored. For example, ticks at 0 s, 1 s and so on send 30, 29, ..., and
     * the tick at 30 s sends 0.
     */
    private Handler countdownHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 101: {
                    // The value boxed into the message when it was built, not the field, which the
                    // task has already decremented by the time this runs.
                    int countdown = (Integer) msg.obj;
                    if (countdown > 0) {
                        getCodeButton.setText(activity.getString(R.string.register_mobile_vcode_regain) + "(" + countdown + ")");
                        getCodeButton.setClickable(false);
                    } else {
                        pageTimer.cancel();
                        getCodeButton.setText(activity.getString(R.string.user_get_checkcode));
                        getCodeButton.setClickable(true);
                    }

                    break;
                }
            }
        }
        
    };
    
    /**
     * One watcher is shared by the phone, code and password fields, but it only ever tests the
     * phone text.
     */
    protected PhoneWatcher phoneWatcher = new PhoneWatcher();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc2143_forget_pwd_layout);
        
        // Bound to the looper of the thread running onCreate, so posted runnables run there.
        timerHandler = new Handler(Looper.myLooper());
        
        this.activity = this;
        this.userManager = UserManager.getInstance(this);
        
        this.messageHandler = new MessageHandler(this);
        
        // pfc stays null when the Intent has no "pfc" extra; both values go to setPageInfo.
        pageId = "FC_2143";        
        // get pfc from Intent
        Intent intent = getIntent();
        if (intent != null) {
            pfc = intent.getStringExtra("pfc");
        }
        
        setPageInfo(pageId, null, pfc); 
        setPageDescription(getString(R.string.forget_pwd_btv_reset));
        
        initTitleBar();

        phoneEdit = (EditText) findViewById(R.id.forget_pwd_edv_phone);
        phoneEdit.addTextChangedListener(phoneWatcher);

        vcodeEdit = (EditText) findViewById(R.id.forget_pwd_edv_vcode);
        // Edits in the code and password fields also re-run the phone check; the result still
        // depends only on the phone field.
        vcodeEdit.addTextChangedListener(phoneWatcher);

        pwdEdit = (EditText) findViewById(R.id.forget_pwd_edv_pwd);
        confirmPwdEdit = (EditText)findViewById(R.id.confirm_pwd_edv_pwd);

        pwdEdit.addTextChangedListener(phoneWatcher);

        getCodeButton = (Button) findViewById(R.id.forget_pwd_btn_get_vcode);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click restarts the countdown at 30 and creates a new Timer, whose task runs
                // on the Timer's own thread and reaches the label only through countdownHandler.
                countdown = 30;
                pageTimer = new Timer();
                pageTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.obj = countdown;
                        msg.what = 101;
                        countdownHandler.sendMessage(msg);
                        countdown--;
                    }
                };
                // No initial delay, so 30 is shown at once, then one tick per 1000 ms.
                pageTimer.schedule(pageTask, 0, 1000);
                KeyboardUtil.hideSoftKeyboard(activity);
                
                WinStatUtils.addEvent(activity, 
                        "FC-2142-FC-2143-GetVerifyCode", 
                        FeedbackMessages.getMessage("FC-2142-FC-2143-GetVerifyCode"));
                
                // Runs right after the countdown starts, so the label counts down even if the
                // request later fails.
                requestVerifyCode();
            }
        });
        // Stays disabled until PhoneWatcher sees a valid number.
        getCodeButton.setEnabled(false);

        confirmButton = (Button) findViewById(R.id.forget_pwd_btn_confirm);
        confirmButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 取出用户输入
                String phone = phoneEdit.getText().toString().trim();
                // After trim, input made only of spaces is empty and is rejected here.
                if (phone == null || phone.length() == 0) {
                    ToastHelper.showMessage(FC_2143_ForgetPassword.this,
                            getString(R.string.register_input_mobilenum));
                    return;
                }
                // Checks run in order (phone format, password rule, confirmation match, code
                // format); the first failure shows a toast and the click does nothing more.
                if (!InputValidator.isValidPhone(phone)) {
                    ToastHelper.showMessage(FC_2143_ForgetPassword.this,
                            getString(R.string.active_not_valid_phone_number));
                    return;
                }
                String vcode = vcodeEdit.getText().toString().trim();
                String pwd = pwdEdit.getText().toString().trim();
                String confirmPwd = confirmPwdEdit.getText().toString().trim();
                if (!InputValidator.isValidPassword(pwd)) {
                    ToastHelper.showMessage(FC_2143_ForgetPassword.this,
                            getString(R.string.modify_pwd_input_check));
                    return ;
                }
                
                // Both values were trimmed, so surrounding spaces do not cause a mismatch.
                if (!pwd.equals(confirmPwd)) {
                    ToastHelper.showMessage(FC_2143_ForgetPassword.this,
                            getString(R.string.register_pwd_not_cosistent));
                    return ;
                }

                if (!InputValidator.isValidVerifyCode(vcode)) {
                    ToastHelper.showMessage(FC_2143_ForgetPassword.this,
                            getString(R.string.forget_pwd_verifycode_input_check));
                    return;
                }    
                
                KeyboardUtil.hideSoftKeyboard(activity);
                WinStatUtils.addEvent(activity, 
                        "FC-2143-Ok", 
                        FeedbackMessages.getMessage("FC-2143-Ok"));
                
                requestPasswordReset();
            }
            
        });
        // Always enabled; every check happens in the click handler.
        confirmButton.setEnabled(true);
        // Created once and reused by every reset request.
        resetCallback = new ResetCallback();

    }
    
    @Override
    public void onDestroy() {
        // Cancelling the timer stops further countdown messages, and clearing timerHandler drops a
        // pending ButtonEnabler.
        super.onDestroy();
        if (pageTimer != null) {
            pageTimer.cancel();
            pageTimer = null;
        }

        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
        titleBar.setTitle(getString(R.string.forget_pwd_btv_reset));
    }

    /**
     * Error 0 means success; any other value shows the failure toast and leaves the user on this
     * screen. The progress dialog is dismissed first in both cases. Any exception is caught and
     * only its message is logged.
     */
    private void onModifyResult(int error, String msg) {
        try
        {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
    
            switch (error) {
    
                case 0: {
                    // After a successful reset, the "pwd", "reg_pwd" and "auto_login" entries are
                    // removed from this store and committed.
                    PrefStore  store = new PrefStore(this, "login", "settings");
                    store.remove((Object) "pwd");
                    store.remove((Object) "reg_pwd");
                    store.remove((Object) "auto_login");
                    store.commit();  
                            
                    ToastHelper.showMessage(this, getString(R.string.forget_pwd_reset_success));
                    // On channels that log out after a reset, the session is forced out,
                    // MSG_LOGOUT is broadcast, and the screen is finished into a login activity
                    // loaded by class name. If that class is absent, the stack trace is printed
                    // and the screen stays open.
                    if (ChannelChecks.isLogoutAfterResetChannel()) {
                        UserManager.getInstance(this).forceLogout(this);
                        MsgCenter.send(this, MsgType.MSG_LOGOUT);
                        try {
                            NaviEngine
                                    .doJumpForwardFinish(
                                            FC_2143_ForgetPassword.this,
                                            new Intent(
                                            FC_2143_ForgetPassword.this, Class
                                            .forName("com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity")));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        NaviEngine.doJumpBack(activity);
                    }
                    break;
                }
    
                default: {
                    ToastHelper.showMessage(this, getString(R.string.forget_pwd_reset_failed));
                    break;
                }
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
    
    /**
     * On success the get-code button is disabled, and a ButtonEnabler is scheduled 60 * 1000 =
     * 60000 ms later, separate from the 30-second label countdown. On failure only a toast is
     * shown.
     */
    private void onVerifyCodeResult(int error, String msg) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
    
            switch (error) {    
                case 0: {
                    ToastHelper.showMessage(activity, R.string.forget_pwd_got_verifycode);
                    getCodeButton.setEnabled(false);
                    // ButtonEnabler will re-enable the button after the delay only if the phone
                    // number is still valid then.
                    ButtonEnabler earler = new ButtonEnabler(this, getCodeButton);
                    timerHandler.postDelayed(earler, 60 * 1000);
                    break;
                }    
                default: {
                    ToastHelper.showMessage(activity, R.string.forget_pwd_got_verifycode_failed);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
    
    private void requestPasswordReset() {
        // The dialog is indeterminate and not cancelable (true, false), so it stays until a result
        // method dismisses it.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.forget_pwd_wait_reset), true, false);
        String pwd = pwdEdit.getText().toString();
        // Hashing depends on the channel: SHA-1 channels send sha1(pwd), raw and plain channels
        // send the text unchanged, and every other channel sends md5(pwd).
        if (ChannelChecks.isSha1PasswordChannel()) {
            pwd = BaseRequest.sha1(pwd);
        } else if (!ChannelChecks.isRawPasswordChannel() && !ChannelChecks.isPlainPasswordChannel()) {
             pwd = BaseRequest.md5(pwd);
        }
        userManager.requestModifyPassword(phoneEdit.getText().toString().trim(), vcodeEdit.getText().toString(), pwd, resetCallback);
    }
    
    private void requestVerifyCode() {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.forget_pwd_wait_verifycode), true, false);
        BaseRequest param = null;
        // The six listed channels use VerifyCodeRequest; all other channels use
        // MobileVerifyRequest. Both are built from the trimmed phone text.
        if (ChannelChecks.isVerifyCodeChannel() || ChannelChecks.isSmsCodeChannel() || ChannelChecks.isRawPasswordChannel() || ChannelChecks.isSha1PasswordChannel()
                || ChannelChecks.isAltVerifyChannel() || ChannelChecks.isPlainPasswordChannel()) {
            param = new VerifyCodeRequest(this, phoneEdit.getText().toString().trim());
        } else {
            param = new MobileVerifyRequest(this, phoneEdit.getText().toString().trim());
        }
        userManager.performProtocol(param, new VerifyCodeCallback());
    }
    
    /**
     * Packs response.error into arg1 and the result string into obj under what 2, so the work
     * continues on messageHandler's looper; response is dereferenced without a null check.
     */
    private class ResetCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser response, String result, Object data) {
            Message msg = messageHandler.obtainMessage(2, response.error, 0, result);
            messageHandler.sendMessage(msg);
        }
    }
    
    /**
     * Same packing as ResetCallback but under what 1; a new instance is created for each code
     * request.
     */
    private class VerifyCodeCallback implements UserCallback {
        
        public void onResult(ResponseParser response, String result, Object data) {
            Message msg = messageHandler.obtainMessage(1, response.error, 0, result);
            messageHandler.sendMessage(msg);
        }    
    }
    
    /**
     * Weak references keep the delayed runnable from holding the activity or button once they are
     * gone; if either has been collected, the run does nothing.
     */
    static class ButtonEnabler implements Runnable {
        
        private WeakReference<FC_2143_ForgetPassword> activityRef;
        
        private WeakReference<View> viewRef;
        
        public ButtonEnabler(FC_2143_ForgetPassword activity, View view) {
            activityRef = new WeakReference<FC_2143_ForgetPassword>(activity);
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void run() {
            FC_2143_ForgetPassword activity = activityRef.get();
            View view = viewRef.get();
            if (view != null && activity != null) {
                // Reads phoneInvalid at run time, so a number edited into an invalid one during
                // the 60 s keeps the button disabled.
                if (!activity.phoneInvalid) {
                    view.setEnabled(true);
                }
            }
        }
    }
    
    /**
     * Built with the no-argument Handler constructor during onCreate, so it uses that thread's
     * looper. Its weak reference lets messages arriving after the activity is collected be
     * dropped; what values other than 1 and 2 are ignored.
     */
    static class MessageHandler extends Handler {
        
        private WeakReference<FC_2143_ForgetPassword> ref;
        
        public MessageHandler(FC_2143_ForgetPassword activity) {
            this.ref = new WeakReference<FC_2143_ForgetPassword>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            FC_2143_ForgetPassword activity = ref.get();
            if (activity != null) {
                switch(msg.what) {
                    case 1: {
                        activity.onVerifyCodeResult(msg.arg1, (String)msg.obj);
                        break;
                    }
                    case 2: {
                        activity.onModifyResult(msg.arg1, (String)msg.obj);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        
    }
    
    private class PhoneWatcher implements TextWatcher {
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        /**
         * Whichever watched field changed, this re-reads the phone field and sets the button and
         * phoneInvalid together. A valid number therefore enables the button even while a
         * ButtonEnabler delay is pending.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String phone = phoneEdit.getText().toString().trim();
            if (InputValidator.isValidPhone(phone)) {
                getCodeButton.setEnabled(true);
                phoneInvalid = false;
            } else {
                getCodeButton.setEnabled(false);
                phoneInvalid = true;
            }
        }
    }
    
}
