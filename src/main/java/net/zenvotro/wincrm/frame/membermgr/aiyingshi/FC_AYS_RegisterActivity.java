/*
 * Registers an account for a phone number, using a baby name, birthday and gender passed in by the
 * caller. The user asks for an SMS code, enters the password twice, the code and a city, then
 * submits. Clicks go to requestVerifyCode or submitRegister, which call UserManager with a
 * callback. Each callback turns its result into a message for ActivityHandler, so onSendCodeResult
 * and onRegisterResult run on the handler's thread. After a code is sent, CountdownTicker reposts
 * itself each second to count down on the button, and a delayed message re-enables the button
 * after 60 seconds.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;

public class FC_AYS_RegisterActivity extends BaseWinstatActivity implements View.OnClickListener, CityManager.CityChangeListener{

    /**
     * The picker is launched with this value and onActivityResult matches it, so both sides must
     * use this same constant.
     */
    private static final int CITY_REQUEST_CODE = R.string.city_selector_ok;

    /**
     * Seconds left before another code can be requested; reset to 60 on each successful send and
     * lowered by tickCountdown.
     */
    private int countdown = 60;
    private ActivityHandler handler;
    private UserManager userMgr;
    private EditText mobileEdit;
    private EditText pwdEdit;
    private EditText chkPwdEdit;
    private EditText vcodeEdit;
    private Button getVcodeButton;
    private TextView cityView;
    private City selectedCity;
    private CityManager frameMgr;
    /**
     * The next three fields come from intent extras in onCreate and are sent unchanged with the
     * bind request.
     */
    private String babyName;
    private String birthday;
    private String gender;

    private TextWatcher mobileWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // The get-code button is enabled only while the trimmed text passes the phone check,
            // and it is rechecked after every edit.
            if (!InputValidator.isValidPhone(getMobile())) {
                getVcodeButton.setEnabled(false);
            } else {
                getVcodeButton.setEnabled(true);
            }
        }
    };

    private UserCallback sendCodeCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser parser, String xml, Object req) {
            // what 1 marks a send-code result; the response's error code travels in arg1 and the
            // returned string in obj.
            Message message = handler.obtainMessage(1, parser.error,
                        0, xml);
            handler.sendMessage(message);
        }
    };

    private UserCallback registerCallback = new UserCallback() {
        @Override
        public void onResult(ResponseParser parser, String data, Object req) {
            // what 2 marks a register result and is packed the same way as the send-code result,
            // so the handler reads both alike.
            Message message = handler.obtainMessage(2, parser.error,
                        0, data);
            handler.sendMessage(message);
        }
    };

    /** 倒计时 */
    static class CountdownTicker implements Runnable {
        /**
         * The weak reference stops a pending delayed post from keeping a finished activity alive;
         * run does nothing once it is collected.
         */
        private WeakReference<FC_AYS_RegisterActivity> activityRef;

        public CountdownTicker(FC_AYS_RegisterActivity activity) {
            this.activityRef = new WeakReference<FC_AYS_RegisterActivity>(
                        activity);
        }

        @Override
        public void run() {
            FC_AYS_RegisterActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.tickCountdown();
            }
        }
    }

    /** 异步执行类 */
    static class ActivityHandler extends Handler {

        private WeakReference<FC_AYS_RegisterActivity> activityRef;

        public ActivityHandler(FC_AYS_RegisterActivity activity) {
            this.activityRef = new WeakReference<FC_AYS_RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages for a collected activity are dropped. dismissLoading runs for every message
            // kind, including the timer message 3.
            FC_AYS_RegisterActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.dismissLoading();
                switch (msg.what) {
                    case 1:
                        activity.onSendCodeResult(msg.arg1, (String) msg.obj);
                        break;
                    case 2:
                        activity.onRegisterResult(msg.arg1, (String) msg.obj);
                        break;
                    case 3:
                        // what 3 is posted 60 seconds after a successful send and re-enables the
                        // button when the cooldown ends.
                        activity.getVcodeButton.setEnabled(true);
                        break;
                }
            }
        }
    }

    private void initViews() {
        this.mobileEdit = (EditText) this
                    .findViewById(R.id.ays_reg_mobile_v);
        this.mobileEdit.addTextChangedListener(this.mobileWatcher);
        this.pwdEdit = (EditText) this
                .findViewById(R.id.ays_reg_pwd_v);
        this.chkPwdEdit = (EditText) this.findViewById(R.id.ays_reg_chk_pwd_v);
        this.vcodeEdit = (EditText) this
                .findViewById(R.id.ays_reg_vcode_v);
        this.getVcodeButton = (Button) this
                    .findViewById(R.id.ays_reg_get_vcode_v);
        this.getVcodeButton.setEnabled(false);
        this.getVcodeButton.setOnClickListener(this);
        this.cityView = (TextView) this
                .findViewById(R.id.ays_reg_city_v);
        this.cityView.setOnClickListener(this);
        // The city is preselected from CityManager with no customer given; if that returns null,
        // the label keeps its layout text and submitting asks for a city.
        this.selectedCity = this.frameMgr.getCityFor((CustomerInfo) null);
        this.refreshCityText();
        this.findViewById(R.id.ays_reg_btn).setOnClickListener(
                this);
        String mobile = this.getIntent()
                .getStringExtra("mobilePhone");
        // When the caller supplies a number, it is filled in and locked. The button is enabled
        // directly because setText has already run the watcher, and this makes the state explicit.
        if (!TextUtils.isEmpty(mobile)) {
            this.mobileEdit.setText(mobile);
            this.mobileEdit.setEnabled(false);
            this.getVcodeButton.setEnabled(true);
        }
    }

    private void onSendCodeResult(int errorCode, String errorMessage) {
        if (errorCode == 0) {
            // The toast's 60 matches the countdown start and the 60000 ms delay below; change all
            // three together.
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        getString(
                                R.string.active_get_smscode_success_2,
                                Long.toString(60)));
            this.getVcodeButton.setEnabled(false);
            this.countdown = 60;
            CountdownTicker ticker = new CountdownTicker(
                    this);
            // The first tick comes after one second, so the label reads (59), then (58), and so
            // on. Each tick schedules the next.
            this.handler.postDelayed(ticker, 1000L);
            this.handler.sendEmptyMessageDelayed(3, 60000L);
        } else {
            this.getVcodeButton.setEnabled(true);
            // Only 113003 shows its mapped message; any other failure shows a generic text and
            // lets the user retry at once.
            if (errorCode == 113003) {
                net.zenvotro.toast.ToastHelper.showMessage(
                            this, ErrorCodes.getErrorMessage(errorCode));
            } else {
                net.zenvotro.toast.ToastHelper.showMessage(
                            this,
                            R.string.active_get_smscode_failed);
            }
        }
    }

    private void onRegisterResult(int errorCode, String errorMessage) {
        if (errorCode == 0) {
            // 注册并绑定成功
            net.zenvotro.toast.ToastHelper
                        .showMessage(
                                this,
                                R.string.register_success_only);
            // RESULT_OK tells the launching screen that registration succeeded before this screen
            // is left.
            this.setResult(RESULT_OK);
            NaviEngine.doJumpBack(this);
        } else if (errorCode == 103234 || errorCode == 103235) {
            net.zenvotro.toast.ToastHelper.showMessage(
                        this, ErrorCodes.getErrorMessage(errorCode));
        } else {
            net.zenvotro.toast.ToastHelper.showMessage(
                        this, errorMessage);
        }
    }

    private void refreshCityText() {
        // A null city leaves the label unchanged instead of clearing it.
        if (this.selectedCity != null) {
            this.cityView.setText(this
                    .getString(R.string.member_info_city)
                        + this.selectedCity.getName());
        }
    }

    private String getMobile() {
        // Trimmed, so stray spaces around the number do not fail validation or reach the request.
        return this.mobileEdit.getEditableText().toString().trim();
    }

    private void requestVerifyCode() {
        String mobile = this.getMobile();
        if (!InputValidator.isValidPhone(mobile)) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        R.string.member_active_novalid_phone);
        } else {
            // The button is disabled before the request to stop duplicate sends; onSendCodeResult
            // re-enables it on failure.
            this.getVcodeButton.setEnabled(false);
            this.showLoading(R.string.forget_pwd_wait_verifycode);
            this.userMgr.requestByCode(mobile,
                        1,
                        this.sendCodeCallback);
        }
    }

    /**
     * Checks run in screen order and stop at the first failure with its own hint: phone, password,
     * password rule, confirmation, match, code, then city.
     */
    private void submitRegister() {
        String mobile = this.getMobile();
        if (!InputValidator.isValidPhone(mobile)) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        R.string.member_active_novalid_phone);
            return;
        }
        // The password is not trimmed, so leading or trailing spaces count as part of it and must
        // match the confirmation exactly.
        String pwd = this.pwdEdit.getEditableText().toString();
        if (pwd.length() == 0) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        R.string.activate_tv_input_pwd);
            return;
        }
        if (!InputValidator.isValidPassword(pwd)) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        R.string.register_pwd_least_len);
            return;
        }
        String chkPwd = this.chkPwdEdit.getEditableText().toString();
        if (chkPwd.length() == 0) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        R.string.activate_tv_input_pwd_again);
            return;
        }
        if (!pwd.equals(chkPwd)) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                        R.string.register_pwd_not_cosistent);
            return;
        }
        final String inputCode = this.vcodeEdit.getEditableText()
                .toString().trim();
        if (TextUtils.isEmpty(inputCode)) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                    R.string.activate_tv_input_vcode_hint);
            return;
        }
        if (this.selectedCity == null) {
            net.zenvotro.toast.ToastHelper.showMessage(this,
                    R.string.member_hint_city);
            return;
        }
        // A missing birthday or gender is replaced with an empty string; babyName is passed as it
        // came, which may be null.
        if (TextUtils.isEmpty(this.birthday)) {
            this.birthday = "";
        }
        if (TextUtils.isEmpty(this.gender)) {
            this.gender = "";
        }
        this.showLoading(R.string.reg_pd_message);
        String encrytedPwd = pwd;
        if (encrytedPwd != null) {
            // 按渠道选择密码摘要算法
            if (ChannelChecks.isSha1PasswordChannel()) {
                encrytedPwd = BaseRequest.sha1(pwd);
            } else {
                encrytedPwd = BaseRequest.md5(pwd);
            }
        }

        this.userMgr.requestBindAccount(mobile, encrytedPwd,
                inputCode, this.selectedCity.getCode(),
                this.babyName, this.birthday, this.gender,
                this.registerCallback);
    }

    /**
     * Shows the remaining seconds after the button label, for example the label followed by (42).
     */
    private void updateCountdownText() {
        this.getVcodeButton.setText(this
                .getString(R.string.get_register_code)
                + "(" + this.countdown + ")");
    }

    private void tickCountdown() {
        // At 60 the first tick gives 59 and reschedules. The tick that brings the count to 0 (60
        // seconds after the send) stops rescheduling and restores the plain label, about when
        // message 3 re-enables the button.
        this.countdown -= 1;
        if (this.countdown > 0) {
            CountdownTicker ticker = new CountdownTicker(
                    this);
            this.handler.postDelayed(ticker, 1000L);
            this.updateCountdownText();
        } else {
            this.getVcodeButton
                    .setText(this
                            .getString(R.string.get_register_code));
        }
    }

    /**
     * The activity is registered with CityManager in onCreate, but these callbacks leave the
     * chosen city unchanged; only the picker result updates it.
     */
    @Override
    public void onCitySelected(City city) {
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean isFromUi) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must match; a cancelled pick or missing data
        // keeps the current city.
        if (resultCode == RESULT_OK
                    && requestCode == this.CITY_REQUEST_CODE) {
            if (data != null) {
                this.selectedCity = (City) data
                        .getSerializableExtra("expandablecitiesactivity.selected.city");
                this.refreshCityText();
            }
        }

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ays_reg_get_vcode_v) {
            // Each button click records a statistics event before acting, even if validation then
            // rejects the input.
            WinStatUtils.addEvent(this, "FC_REGISTER_GET_CODE",
                        getString(R.string.fc_register_get_code));
            this.requestVerifyCode();
        } else if (viewId == R.id.ays_reg_btn) {
            WinStatUtils.addEvent(this, "FC_REGISTER_REGISTER",
                        getString(R.string.fc_register_register));
            this.submitRegister();
        } else if (viewId == R.id.ays_reg_city_v) {
            Intent intent = new Intent(this,
                    FC_AYS_ChangeCityActivity.class);
            // The city picker's result comes back through onActivityResult with CITY_REQUEST_CODE.
            NaviEngine.doJumpForwardWithResult(this, intent,
                        CITY_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wincrm_acvt_mmbr_ays_register_layout);
        this.setPageInfoWithExtra("FC_AYS_REGISTER", null, null, this.getString(R.string.login_regist));
        // frameMgr must be set before initViews, which reads the default city from it.
        this.frameMgr = CityManager.getInstance();
        this.frameMgr.addListener(this);
        this.babyName = this.getIntent().getStringExtra("babyName");
        this.birthday = this.getIntent().getStringExtra("birthday");
        this.gender = this.getIntent().getStringExtra("gender");
        this.userMgr = UserManager.getInstance(this);
        // The handler is created here on the main thread, so the results it receives are handled
        // on that thread.
        this.handler = new ActivityHandler(this);
        this.initTitleBar();
        this.initViews();
        // Page info was first set with FC_AYS_REGISTER above; this second call supplies
        // FC_REGISTER.
        this.setPageInfoWithExtra("FC_REGISTER", null, null, this.getString(R.string.login_regist));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            // A null token removes every pending ticker, the delayed message 3 and any undelivered
            // result, so none run after destruction.
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.frameMgr != null) {
            // Balances addListener in onCreate; the null check covers a destroy before onCreate
            // assigned the manager.
            this.frameMgr.removeListener(this);
        }
    }

    private void initTitleBar() {
        TitleBarView titlebar = (TitleBarView) this.findViewById(R.id.title_bar);
        titlebar.setTitle(this.getString(R.string.login_regist));
        titlebar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Going back this way sets no result, so the caller sees the default cancelled
                // result.
                NaviEngine.doJumpBack(FC_AYS_RegisterActivity.this);
            }
        });
    }
}
