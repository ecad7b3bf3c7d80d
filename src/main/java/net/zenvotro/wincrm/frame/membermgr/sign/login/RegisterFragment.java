/*
 * A registration screen that takes a phone number, a password typed twice and an optional invite
 * code, and submits them without an SMS code. onCreate caches the host activity, and onCreateView
 * inflates the layout and hands it to initViews. initViews binds the views and attaches listeners:
 * the agreement checkbox gates the register button, and text watchers show live error text under
 * each field. A button click runs submitRegister, which checks the fields again and shows a
 * blocking progress dialog. It then hashes the password and calls
 * UserManager.requestRegistrationBrief, whose callback closes the dialog and branches on the
 * response error code.
 */
package net.zenvotro.wincrm.frame.membermgr.sign.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;

public class RegisterFragment extends Fragment {

    /**
     * Used only as the log tag when the registration callback throws.
     */
    private String TAG = RegisterFragment.class.getSimpleName();

    private TextView agreementView;
    private Button registerButton;

    private TextView phoneErrorView;
    private TextView pwdErrorView;
    private TextView confirmPwdErrorView;

    private EditText phoneEdit;
    private EditText pwdEdit;
    private EditText confirmPwdEdit;
    private EditText inviteCodeEdit;

    /**
     * Created anew on each submit and cancelled only inside the registration callback, which is
     * why it is a field rather than a local.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate and read by every listener and callback; it is null until onCreate has run.
     */
    private Activity activity;

    /**
     * Checks run in a fixed order: phone format, empty password, empty confirmation, the password
     * rule for both, then equality. The first failure shows a toast and returns before any dialog
     * or request. Example: phone valid, password "abc123", confirmation "abc124"; if both pass
     * isValidPassword the flow stops at the equality check with the not-consistent message.
     */
    private void submitRegister() {
        String inviteCode = "";
        // The invite code is optional; if reading it throws, the error is logged and the empty
        // default is sent, so registration still goes ahead.
        try {
            inviteCode = inviteCodeEdit.getText().toString().trim();
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }

        // Values are trimmed before these checks, while the live watchers in initViews test the
        // untrimmed text.
        String phone = phoneEdit.getText().toString().trim();
        if (!InputValidator.isValidPhone(phone)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_mobile_num_err));
            return;
        }

        String password = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_null));
            return;
        }

        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        // An empty confirmation gets the same message as an empty password.
        if (TextUtils.isEmpty(confirmPwd)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_null));
            return;
        }

        // Either field failing the password rule produces the same length message.
        if (!InputValidator.isValidPassword(password) || !InputValidator.isValidPassword(confirmPwd)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_least_len));
            return;
        }

        if (!TextUtils.equals(password, confirmPwd)) {
            ToastHelper.showMessage(activity, activity.getString(R.string.register_pwd_not_cosistent));
            return;
        }

        // Indeterminate and not cancelable (true, false), so the user cannot dismiss it while the
        // request runs; only the callback cancels it.
        progressDialog = ProgressDialog.show(activity,
                getResources().getText(R.string.login_pd_title),
                getResources().getText(R.string.reg_pd_message),
                true, false);

        // The digest chosen by channel (SHA-1 or MD5), not the typed text, is what gets passed to
        // the registration request.
        if (password != null) {
            if (ChannelChecks.isSha1PasswordChannel()) {
                password = BaseRequest.sha1(password);
            } else {
                password = BaseRequest.md5(password);
            }
        }

        // Arguments in order: trimmed phone, null, hashed password, empty string, invite code, two
        // empty strings, callback.
        UserManager.getInstance(activity).requestRegistrationBrief(phone, null, password, "", inviteCode, "", "", new UserCallback() {

            @Override
            public void onResult(ResponseParser response, String message, Object result) {

                try {
                    // Guarded because the dialog may already be gone by the time the response
                    // arrives.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    // A code of 0 means success. Codes 103234 and 103235 share the
                    // register_mobile_vcode_error string, and every other code shows the message
                    // passed to the callback.
                    switch (response.error) {
                        case 0:
                            // Lets the activity that started this screen receive RESULT_OK when it
                            // finishes.
                            activity.setResult(Activity.RESULT_OK);
                            // The broadcast goes out only when the launching intent carried the
                            // boolean extra "login finished" set to true.
                            if (activity.getIntent().getBooleanExtra("login finished", false)) {
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login finished"));
                            }

                            //注册成功后弹框
                            DialogFactory.MessageOptions mo = new DialogFactory.MessageOptions();
                            mo.title = getString(R.string.register_auth_title);
                            mo.message = getString(R.string.register_auth_msg);
                            mo.positiveText = getString(R.string.secrap_cancel);
                            // If the activity is already finishing, no jump is attached to either
                            // button.
                            mo.positiveCallback = (activity.isFinishing() ? null : new Runnable() {
                                @Override
                                public void run() {
                                    // The positive button, labelled with secrap_cancel, jumps back
                                    // from the current activity.
                                    NaviEngine.doJumpBack(activity);
                                }
                            });
                            mo.negativeText = getString(R.string.register_auth);
                            mo.negativeCallback = (activity.isFinishing() ? null : new Runnable() {
                                @Override
                                public void run() {
                                    // The negative button, labelled register_auth, jumps to the
                                    // "student_certificate_task" tree code and finishes this
                                    // activity.
                                    new NaviTreecodeJump(activity).doJumpAndFinish(activity, "student_certificate_task");
                                }
                            });
                            DialogFactory.createMessageDialog(activity, mo);
                            break;
                        case 103234:
                        case 103235:
                            ToastHelper.showMessage(activity, getString(R.string.register_mobile_vcode_error));
                            break;
                        default:
                            ToastHelper.showMessage(activity, message);
                            break;
                    }

                } catch (Exception e) {
                    // The exception is logged with its message only and not rethrown. For example,
                    // getString on a fragment that is no longer attached throws
                    // IllegalStateException, and the success dialog is then not shown.
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Must run before any submit, because submitRegister reads the edit fields bound here.
     */
    private void initViews(View root) {

        agreementView = (TextView) root.findViewById(R.id.user_regiseter_agree_url);
        // The HTML <u> tag makes the agreement label appear underlined.
        agreementView.setText(Html.fromHtml("<u>" + getString(R.string.register_userinfos_agreement) + "</u>"));
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement URL resource in a web content activity, titled with the
                // agreement label.
                WinCordovaHelper.startWebContentActivity(activity,
                                getString(R.string.register_userinfos_agreement_url),
                                getString(R.string.register_userinfos_agreement)
                        );
            }
        });
        phoneErrorView = (TextView) root.findViewById(R.id.activate_edv_phonenum_valid);
        pwdErrorView = (TextView) root.findViewById(R.id.activate_edv_pwd_valid);
        confirmPwdErrorView = (TextView) root.findViewById(R.id.active_tv_pwd_again_valid);

        CheckBox agreeCheckBox;
        registerButton = (Button) root.findViewById(R.id.activate_btv_active);
        // A click records the stat event, hides the soft keyboard and then submits.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WinStatUtils.addEvent(activity, "FC-2132-Registe", FeedbackMessages.getMessage("FC-2132-Registe"));

                KeyboardUtil.hideSoftKeyboard(activity);

                submitRegister();
            }
        });
        agreeCheckBox = (CheckBox) root.findViewById(R.id.user_regiseter_agree);
        // A checked box enables the button with the normal background; an unchecked box disables
        // it with the grey one. Until the box first changes, the button keeps whatever state the
        // layout gives it.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    registerButton.setBackgroundResource(R.drawable.wincrm_bg_login_btn);
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setBackgroundResource(R.drawable.wincrm_bg_login_btn_grey);
                    registerButton.setEnabled(false);
                }

            }
        });

        phoneEdit = (EditText) root.findViewById(R.id.activate_edv_phonenum);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-validated on every edit; an empty error text means the current number passes.
                if (!InputValidator.isValidPhone(phoneEdit.getText().toString())) {
                    phoneErrorView.setText(getString(R.string.register_mobile_num_err));
                } else {
                    phoneErrorView.setText("");
                }

            }
        });

        pwdEdit = (EditText) root.findViewById(R.id.activate_edv_pwd);
        pwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the length message while the password fails isValidPassword, and clears it
                // otherwise.
                if (!InputValidator.isValidPassword(pwdEdit.getText().toString())) {
                    pwdErrorView.setText(getString(R.string.register_pwd_least_len));
                } else {
                    pwdErrorView.setText("");
                }

            }
        });

        confirmPwdEdit = (EditText) root.findViewById(R.id.activate_edv_pwd_again);
        confirmPwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The rule check comes before the match check, so a short confirmation shows the
                // length message even if it also differs. This watcher fires only on confirmation
                // edits. If the password is changed after both fields show "abc123", the
                // confirmation error stays empty until the confirmation field is edited again.
                String pwd = pwdEdit.getText().toString();
                String pwdAgain = confirmPwdEdit.getText().toString();
                if (!InputValidator.isValidPassword(pwdAgain)) {
                    confirmPwdErrorView.setText(getString(R.string.register_pwd_least_len));
                } else if (!TextUtils.equals(pwd, pwdAgain)) {
                    confirmPwdErrorView.setText(getString(R.string.register_pwd_not_cosistent));
                } else {
                    confirmPwdErrorView.setText("");
                }
            }
        });

        // No watcher is attached here; submitRegister reads this field directly.
        inviteCodeEdit = (EditText) root.findViewById(R.id.user_register_invide_code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so that listeners created later in onCreateView can use it.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.wincrm_acvt_mmbr_fc_2132_registerfragment, container, false);
        initViews(root);
        return root;
    }
}
