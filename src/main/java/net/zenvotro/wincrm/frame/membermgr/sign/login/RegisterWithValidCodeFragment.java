/*
 * A registration screen that needs an SMS verification code, with an optional award code and an
 * agreement checkbox. onCreateView binds the views and wires the register and get-code buttons. On
 * custom-register channels it also disables the register button until ButtonStateWatcher sees all
 * four required fields non-empty, and it shows a tip view. The get-code button starts a 30-second
 * countdown: a java.util.Timer thread decrements the shared countdown field and posts each value
 * to countdownHandler, which updates the button on its looper. submitRegister validates the
 * fields, hashes the password and calls UserManager.requestRegistration, whose callback routes
 * success by channel and shows failures as a toast or as showFailDialog. onDestroy cancels the
 * timer.
 */
package net.zenvotro.wincrm.frame.membermgr.sign.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.libadapter.wintimeline.WinTimeLineHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;

public class RegisterWithValidCodeFragment extends Fragment {

    private String TAG = RegisterFragment.class.getSimpleName();

    /**
     * A single instance is shared by four fields. Because it rereads all four on every change, it
     * does not matter which field fired. It is attached only on custom-register channels.
     */
    private ButtonStateWatcher buttonStateWatcher = new ButtonStateWatcher();
    private TextView agreementView;
    private Button registerButton;

    private Button getCodeButton;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private EditText confirmPwdEdit;
    private EditText validCodeEdit;
    private EditText awardCodeEdit;

    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Replaced with a new Timer on each valid get-code click; countdownHandler cancels it when the
     * count reaches 0, and so does onDestroy.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Written by the timer thread (decrement) and by the click handler (reset to 30); the handler
     * reads the value carried in each message, not this field.
     */
    private int countdown;
    /**
     * Checked by default in onCreateView; submitRegister refuses to proceed while it is unchecked.
     */
    private CheckBox agreeCheckBox;

    /**
     * Checks run in order: phone format, empty password, password rule, confirmation match,
     * non-empty code, then agreement. Each failure shows a toast and returns. Example: phone
     * valid, password "abc123" passing the rule, confirmation empty; the check fails at equals and
     * the user sees the not-consistent message, not the empty-password one.
     */
    private void submitRegister() {
        String phone = phoneEdit.getText().toString().trim();
        if (!InputValidator.isValidPhone(phone)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_mobile_num_err));
            return;
        }

        String password = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_null));
            return;
        } else if (!InputValidator.isValidPassword(password)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_least_len));
            return;
        } else {
            String confirmPwd = confirmPwdEdit.getText().toString().trim();
            if (!password.equals(confirmPwd)) {
                ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_not_cosistent));
                return;
            }
        }

        String validCode = validCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(validCode)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.smscode_err));
            return ;
        }

        // Optional; passed on even when empty.
        String awardCode = awardCodeEdit.getText().toString().trim();

        // Tested last, so field errors are reported before a missing agreement.
        if (!agreeCheckBox.isChecked()) {
            ToastHelper.showMessage(activity, activity.getString(R.string.agree_protocol));
            return;
        }

        // Not cancelable, so only the callback can close it.
        progressDialog = ProgressDialog.show(activity,
                getResources().getText(R.string.login_pd_title),
                getResources().getText(R.string.reg_pd_message),
                true, false);

        // The digest chosen by channel (SHA-1 or MD5) is what gets passed on, not the typed text.
        if (password != null) {
            if (ChannelChecks.isSha1PasswordChannel()) {
                password = BaseRequest.sha1(password);
            } else {
                password = BaseRequest.md5(password);
            }
        }

        // Arguments in order: phone, null, hashed password, SMS code, three empty strings, award
        // code, callback.
        UserManager.getInstance(activity).requestRegistration(
                phone, null, password, validCode, "", "", "", awardCode, new UserCallback() {

            @Override
            public void onResult(ResponseParser response, String message, Object result) {

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    // Success navigates according to the channel. The listed failure codes take
                    // their message from ErrorCodes, while the default case uses the message
                    // passed to the callback.
                    switch (response.error) {
                        case 0:
                            activity.setResult(Activity.RESULT_OK);
                            if (activity.getIntent().getBooleanExtra("login finished", false)) {
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login finished"));
                            }
                            getActivity().setResult(Activity.RESULT_OK);

                            // On the timeline channel the choice-role activity is opened and this
                            // one finished; if the helper returns null, no navigation happens
                            // here.
                            if (ChannelChecks.isTimelineChannel()) {
                                Class<?> choiceRoleActivityClass = WinTimeLineHelper
                                        .getChoiceRoleActivity(activity);
                                if (choiceRoleActivityClass != null) {
                                    Intent intent = new Intent();
                                    intent = new Intent(activity, choiceRoleActivityClass);
                                    NaviEngine.doJumpForwardFinish(activity, intent);
                                }
                            } else if (ChannelChecks.isCustomRegisterChannel()) {
                                // On custom-register channels the load URL of the now-current user
                                // decides the path. A non-empty URL opens that page with the
                                // success title and then jumps back. An empty URL shows a plain
                                // alert whose OK button jumps back.
                                UserManager userManager = UserManager.getInstance(WinCRMApp.getAppContext());
                                String loadUrl = userManager.getCurrentUser().getLoadUrl();
                                if (!TextUtils.isEmpty(loadUrl)) {
                                    WinCordovaHelper.startWebContentActivity(activity, loadUrl,
                                        RegisterWithValidCodeFragment.this.getString(R.string.ejoy365_register_success));
                                    NaviEngine.doJumpBack(activity);
                                } else {
                                    new AlertDialog.Builder(activity)
                                    .setTitle("提示")
                                    .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialoginterface,
                                                int i) {
                                            NaviEngine.doJumpBack(activity);
                                        }
                                    }).show();
                                }
                            } else {
                                NaviEngine.doJumpBack(activity);
                            }

                            if (activity.getIntent().getBooleanExtra("login finished", false)) {
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login finished"));
                            }
                            break;
                        // On custom-register channels this code is shown in the failure dialog; on
                        // other channels it is shown as a toast, both with the ErrorCodes text.
                        case 10303:
                            if (ChannelChecks.isCustomRegisterChannel()) {
                                showFailDialog(ErrorCodes
                                        .getErrorMessage(response.error));
                            } else {
                                ToastHelper.showMessage(
                                        activity,
                                        ErrorCodes
                                                .getErrorMessage(response.error));
                            }
                            break;
                        // Handled the same way as the 10303 branch above.
                        case 103213:
                            if (ChannelChecks.isCustomRegisterChannel()) {
                                showFailDialog(ErrorCodes
                                        .getErrorMessage(response.error));
                            } else {
                                ToastHelper.showMessage(
                                        activity,
                                        ErrorCodes
                                                .getErrorMessage(response.error));
                            }
                            break;

                        // Two codes share one branch, shown as a dialog or a toast depending on
                        // the channel.
                        case 103234:
                        case 103235:
                            if (ChannelChecks.isCustomRegisterChannel()) {
                                showFailDialog(ErrorCodes
                                        .getErrorMessage(response.error));
                            } else {
                                ToastHelper.showMessage(
                                        activity,
                                        ErrorCodes
                                                .getErrorMessage(response.error));
                            }
                            break;
                        // Unlisted codes display the callback's message instead of an ErrorCodes
                        // lookup.
                        default:
                            if (ChannelChecks.isCustomRegisterChannel()) {
                                showFailDialog(message);
                            } else {
                                ToastHelper.showMessage(
                                        activity,
                                        message);
                            }
                            break;
                    }

                } catch (Exception e) {
                    // Any exception in the callback is logged with its message only and not
                    // rethrown.
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the dialog on the main thread, inflating the layout with the application context. The
     * message is set only if it is non-empty; otherwise the layout's own text stays. The title is
     * always register_failed_msg, and bt_commit is passed to DialogFactory as the dialog's button.
     */
    private void showFailDialog(final String message) {
        UtilsThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(WinCRMApp
                        .getAppContext());
                View view = inflater.inflate(
                        R.layout.wincrm_dlg_ejoy365s_system_layout, null);
                Button bt_commit = (Button) view.findViewById(R.id.bt_commit);
                if (!TextUtils.isEmpty(message)) {
                    TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
                    tv_msg.setText(message);
                }
                TextView tv_title = (TextView) view
                        .findViewById(R.id.tv_title);
                tv_title.setText(activity
                        .getString(R.string.register_failed_msg));
                DialogFactory.showViewDialog(WinCRMApp.getAppContext(), view,
                        bt_commit);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false; the fragment manager attaches the returned view.
        View root = inflater.inflate(R.layout.wincrm_acvt_mmbr_fc_2132_registerwithvalidcodefragment, container, false);

        registerButton = (Button) root.findViewById(R.id.registerbtn);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WinStatUtils.addEvent(activity, "FC-2139-Registe", FeedbackMessages.getMessage("FC-2139-Registe"));

                KeyboardUtil.hideSoftKeyboard(activity);

                submitRegister();
            }
        });
        phoneEdit = (EditText) root.findViewById(R.id.phonenum);
        pwdEdit = (EditText) root.findViewById(R.id.pwd);
        confirmPwdEdit = (EditText) root.findViewById(R.id.confirm_pwd);
        validCodeEdit = (EditText) root.findViewById(R.id.validcode);

        // On custom-register channels the button starts disabled, and the shared watcher enables
        // it once the phone, password, confirmation and code fields are all non-empty.
        if (ChannelChecks.isCustomRegisterChannel()) {
            registerButton.setBackgroundResource(R.drawable.wincrm_selector_bg_register_btn);
            registerButton.setEnabled(false);
            phoneEdit.addTextChangedListener(buttonStateWatcher);
            pwdEdit.addTextChangedListener(buttonStateWatcher);
            confirmPwdEdit.addTextChangedListener(buttonStateWatcher);
            validCodeEdit.addTextChangedListener(buttonStateWatcher);
        }

        getCodeButton = (Button) root.findViewById(R.id.getvalidcode);
        awardCodeEdit = (EditText) root.findViewById(R.id.awardcode);
        agreementView = (TextView) root.findViewById(R.id.user_regiseter_agree_url);
        agreementView.setText(Html.fromHtml("<u>" + getString(R.string.register_userinfos_agreement) + "</u>"));
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default agreement URL is swapped for the ejoy365_register_protocal resource
                // on custom-register channels.
                String protocolUrl = activity.getString(R.string.register_userinfos_agreement_url);
                if (ChannelChecks.isCustomRegisterChannel()) {
                    protocolUrl = activity.getString(R.string.ejoy365_register_protocal);
                }
                WinCordovaHelper.startWebContentActivity(activity,
                                protocolUrl,
                                getString(R.string.register_userinfos_agreement)
                        );
            }
        });
        agreeCheckBox = (CheckBox) root.findViewById(R.id.agree_regist_protocol);
        agreeCheckBox.setChecked(true);
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reset before the phone check, so an invalid number leaves any running countdown
                // and the button text untouched.
                countdown = 30;
                String phone = phoneEdit.getText().toString().trim();
                if (InputValidator.isValidPhone(phone)) {

                    // The task first runs immediately and then every 1000 ms. Each tick sends the
                    // current count and then decrements it. Ticks one to thirty send 30 down to 1,
                    // showing "(30)" to "(1)" with the button unclickable. The 31st tick sends 0,
                    // which cancels the timer and restores the button after about 30 seconds.
                    countdownTimer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = Message.obtain();
                            msg.obj = countdown;
                            msg.what = 100;
                            countdownHandler.sendMessage(msg);
                            countdown--;
                        }
                    };
                    countdownTimer.schedule(countdownTask, 0, 1000);
                    BaseRequest request = null;
                    // MobileVerifyRequest is used when any of the six channel checks is true;
                    // otherwise VerifyCodeRequest is used. Both receive the trimmed phone number.
                    if ((ChannelChecks.isMobileVerifyChannel() || ChannelChecks.isSmsVerifyChannel())
                            || ChannelChecks.isPhoneVerifyChannel() || ChannelChecks.isSha1PasswordChannel() || ChannelChecks
                                .isTimelineChannel() || ChannelChecks.isCodeVerifyChannel()) {
                        request = new MobileVerifyRequest(activity,
                                phoneEdit.getText().toString().trim());
                    } else {
                        request = new VerifyCodeRequest(activity,
                                phoneEdit.getText().toString().trim());
                    }
                    // Success or failure only picks the one-button dialog text; the countdown
                    // keeps running either way.
                    UserManager.getInstance(activity).performProtocol(request, new UserCallback() {

                        @Override
                        public void onResult(ResponseParser response, String message, Object result) {

                            if (response.error == 0) {
                                DialogFactory.OneButtonOptions osb = new DialogFactory.OneButtonOptions();
                                osb.message = getString(R.string.register_mobile_getvcode_sucess);
                                DialogFactory.createOneButtonDialog(activity, osb);

                            } else {
                                DialogFactory.OneButtonOptions osb = new DialogFactory.OneButtonOptions();
                                osb.message = getString(R.string.register_mobile_getvcode_fail);
                                DialogFactory.createOneButtonDialog(activity, osb);
                            }

                        }
                    });

                } else {
                    ToastHelper.showMessage(activity, R.string.register_mobile_num_err);
                }

            }
        });

        // The tip view is shown only on custom-register channels; elsewhere it keeps its layout
        // visibility.
        if (ChannelChecks.isCustomRegisterChannel()) {
            View v = root.findViewById(R.id.tv_register_tip);
            v.setVisibility(View.VISIBLE);
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for use by the listeners, the handler and the callbacks.
        activity = getActivity();

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * handleMessage changes button views, so construction must happen on the main thread.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 100: {
                // msg.obj holds the boxed int that the timer task set, so the cast to Integer
                // holds for what = 100.
                int count = (Integer) msg.obj;
                if (count > 0) {
                    getCodeButton.setText(activity.getString(R.string.register_mobile_vcode_regain) + "("
                            + count + ")");
                    getCodeButton.setClickable(false);
                } else {
                    // A count of 0 or less stops further ticks and makes the button usable again
                    // with its original label.
                    countdownTimer.cancel();
                    getCodeButton.setText(activity
                            .getString(R.string.user_get_checkcode));
                    getCodeButton.setClickable(true);
                }
            }
                break;

            default:
                break;
            }

        };
    };

    @Override
    public void onDestroy() {
        // Cancelling here stops further timer ticks once the fragment is destroyed; the field is
        // nulled so the check stays valid if this runs again.
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private class ButtonStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String mobile = phoneEdit.getText().toString();
            String tempPassword = pwdEdit.getText().toString();
            String tempConfirmPassword = confirmPwdEdit.getText().toString();
            String verificationCode = validCodeEdit.getText().toString();
            // The button is enabled first and then disabled if any of the four fields is empty.
            // The test uses untrimmed text, so a field holding only a space counts as filled.
            registerButton.setEnabled(true);
            if (TextUtils.isEmpty(mobile)) {
                registerButton.setEnabled(false);
            } else if (TextUtils.isEmpty(tempPassword)) {
                registerButton.setEnabled(false);
            } else if (TextUtils.isEmpty(tempConfirmPassword)) {
                registerButton.setEnabled(false);
            } else if (TextUtils.isEmpty(verificationCode)) {
                registerButton.setEnabled(false);
            }
        }
    }
}
