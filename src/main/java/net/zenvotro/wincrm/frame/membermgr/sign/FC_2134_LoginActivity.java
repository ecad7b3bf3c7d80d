/*
 * Logs a member in by phone number alone. The activation button checks the input and the network,
 * then sends the number through one of two request services, chosen by the box status, and shows a
 * progress dialog. Both callbacks close that dialog and turn the result into a message for the
 * static MessageHandler. On failure the handler shows a dialog or toast; on success it stores the
 * account, sets the logged-in flag and moves on to the welcome page or the main screen. That saved
 * flag lets later launches skip the form, and the number from the last success through the
 * feedback path is pre-filled.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.usermgr.UserRequestManager;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.login.AnonymousLogin;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_2134_LoginActivity extends WinStatBaseActivity implements
        View.OnClickListener {
    private static final String TAG = FC_2134_LoginActivity.class.getName();
    private Activity activity;
    private EditText phoneInput;
    /**
     * Static, so it is shared by every instance; each onCreate replaces it through initData, and
     * onDestroy only detaches it if it still belongs to that activity.
     */
    private static MessageHandler messageHandler;
    private BoxManager loginStatus;
    private UserManager userManager;
    private UserRequestManager userService;
    /**
     * Static as well; showProgress overwrites it on each request and onDestroy clears it.
     */
    private static ProgressDialog progressDialog;
    private FeedbackCallback userCallback;
    /**
     * Read from the input at click time; FeedbackCallback saves this field, not the callback's
     * phone argument, on success.
     */
    private String phoneNumber;

    /**
     * Create activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mmbr_fc_2134_registeruser);
        this.setPageInfoWithExtra("FC_MeetingLogin", null, null, this.getString(R.string.FC_2134_login));
        activity = this;
        this.initData();
        this.initListeners();
        // Anonymous login is started on every creation, before checkAutoLogin may leave the
        // screen.
        new AnonymousLogin(activity, null).login();
        // Runs last because it can finish this activity at once, after the views and handler are
        // ready.
        this.checkAutoLogin();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity's window goes away, so it does not outlive
        // it.
        dismissProgress();
        progressDialog = null;
        // Clearing the handler's activity makes queued messages fall into its null check; the
        // identity test keeps a newer instance's handler working.
        if (messageHandler != null && messageHandler.activity == this) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler.activity = null;
        }
        super.onDestroy();
    }

    /**
     * Result handler for the box-status path. Unlike FeedbackCallback, it does not save the phone
     * number.
     */
    private BoxRequest.ResponseListener verifyCallback = new BoxRequest.ResponseListener() {
        @Override
        public void onResult(int requestCode, int result, String respContent) {
            FC_2134_LoginActivity.this.dismissProgress();
            // A JSON parse failure is only logged, and the welcome step still runs.
            if (result == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(respContent);
                    UserInfoStore.saveAccountInfo(activity, jsonObject);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                Message message = messageHandler.obtainMessage(
                        MessageHandler.SHOW_WELCOME, respContent);
                messageHandler.sendMessage(message);
            } else if (1117701 == result) {
                messageHandler.sendEmptyMessage(MessageHandler.PHONE_NUM_EMPTY);
            } else if (1117704 == result) {
                Message message = messageHandler.obtainMessage(
                        MessageHandler.SHOW_TWO_OPTION_DIALOG, respContent);
                messageHandler.sendMessage(message);
            } else {
                messageHandler.sendEmptyMessage(MessageHandler.LOGIN_FAILED);
            }
        }
    };

    private void callPhone(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            // ACTION_CALL places the call directly rather than opening the dialer; an empty number
            // does nothing.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + phoneNumber));
            NaviEngine.doJumpForward(activity, intent);
        }
    }

    /**
     * With a phone number, shows help text that includes the number and a call button; without
     * one, shows the server text or a default message.
     */
    private void showVerifyDialog(String phoneNumber, String content_msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Copied into a final local so the click listener below can capture it.
        final String phone = phoneNumber;
        builder.setTitle(this.getString(R.string.warm_warning));
        if (!TextUtils.isEmpty(phoneNumber)) {
            builder.setMessage(this
                    .getString(R.string.please_input_right_vcode_and_help)
                    + phoneNumber
                    + this.getString(R.string.service_phone_time));
            builder.setNegativeButton(this.getString(R.string.cancel), null);
            builder.setPositiveButton(this.getString(R.string.call),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callPhone(phone);
                            dialog.cancel();
                        }
                    });
        } else {
            // Reached when the phone argument is empty, as for the server-message cases.
            builder.setMessage(TextUtils.isEmpty(content_msg) ? this
                    .getString(R.string.please_input_right_vcode) : content_msg);
            builder.setNegativeButton(this.getString(R.string.ok), null);
        }
        builder.setCancelable(true);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void initData() {
        phoneInput = (EditText) findViewById(R.id.phone_num);
        // The stored value is the last phone number that logged in through FeedbackCallback; it
        // pre-fills the input.
        String verifyCode = this.loadVerifyCode();
        if (verifyCode != null) {
            phoneInput.setText(verifyCode);
        }
        // Bound to this activity, so messages from either callback are handled against the current
        // screen.
        messageHandler = new MessageHandler(activity);
        loginStatus = BoxManager.getInstance(activity);
        userManager = UserManager.getInstance(activity);
        userService = UserRequestManager.getInstance(activity);
        userCallback = new FeedbackCallback();
    }

    private void initListeners() {
        findViewById(R.id.activation).setOnClickListener(this);
    }

    private void checkAutoLogin() {
        // Skipped when the channel's login type is 4. Otherwise the screen is left when
        // "crm_if_login" is true, a flag that is set only by SHOW_WELCOME and defaults to false.
        if (ChannelConfig.getInstance(this).getLoginType() != 4
                && PreferenceStore.getBooleanOr(activity, "crm_if_login",
                false)) {
            this.enterCrm();
        }
    }

    private void checkWelcome() {
        // The welcome page is used only when the config value is "1"; otherwise login goes
        // straight to the main screen.
        if ("1".equals(AppConfig.getShowWelcomeLetter())) {
            if (PreferenceStore.getBoolean(activity, "showed_2134welcome_tag")) {
                this.enterCrm();
            } else {
                // The flag is written before navigating, so the page shows once. The first success
                // opens the welcome page, and later ones go straight to the main screen.
                PreferenceStore.putBoolean(activity,
                        "showed_2134welcome_tag", true);
                Intent intent = new Intent(activity,
                        FC_2134_WelcomeActivity.class);
                NaviEngine.doJumpForwardFinish(activity, intent);
            }
        } else {
            this.enterCrm();
        }
    }

    private void enterCrm() {
        Logger.timeTraceInMain();
        Intent intent = ResourceBase.getMainIntent(activity);
        // Uses a finishing jump, so back from the main screen does not return to the login form.
        NaviEngine.doJumpForwardFinish(activity, intent);
    }

    private void saveVerifyCode(String phoneNumber) {
        PreferenceStore.putString(activity, "verifycode_2134", phoneNumber);
    }

    private String loadVerifyCode() {
        return PreferenceStore.getString(activity, "verifycode_2134");
    }

    public void showProgress() {
        // Indeterminate and cancelable, so the user can close it with back; the callbacks still
        // run and call dismissProgress.
        progressDialog = ProgressDialog.show(this, null, getResources()
                .getString(R.string.is_checking_wait_please), true, true);
    }

    public void dismissProgress() {
        // The isShowing check avoids dismissing a dialog that was already closed or cancelled.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * All click event interface.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activation: {
                WinStatUtils.addEvent(activity, "FC_MeetingLogin_login", getString(R.string.FC_2134_login_action));
                // The text is not trimmed, so input made only of spaces passes the empty check.
                phoneNumber = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    // An empty number reuses the help dialog, which offers the customer service
                    // phone.
                    messageHandler.sendEmptyMessage(MessageHandler.PHONE_NUM_EMPTY);
                } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                    messageHandler.sendEmptyMessage(MessageHandler.NETWORK_INVALID);
                } else {
                    // Box status 1 or 2 sends requestCustomerInfo with verifyCallback; any other
                    // status uses requestFeedback with userCallback. Both calls pass the number
                    // twice.
                    if (loginStatus.getBoxStatus() == 1 || loginStatus.getBoxStatus() == 2) {
                        userService.requestCustomerInfo(phoneNumber, phoneNumber, verifyCallback);
                        showProgress();
                    } else {
                        userManager.requestFeedback(phoneNumber, phoneNumber, userCallback);
                        showProgress();
                    }
                }
            } break;
        }
    }

    /**
     * Static nested class with an explicit activity field, so onDestroy can cut the link.
     */
    private static class MessageHandler extends Handler {
        public final static int PHONE_NUM_EMPTY = 1;
        public final static int NETWORK_INVALID = 2;
        public final static int LOGIN_FAILED = 4;
        public final static int SHOW_WELCOME = 3;
        public final static int SHOW_TWO_OPTION_DIALOG = 5;
        public final static int SHOW_SERVER_MSG_DIALOG = 6;
        public final static int SHOW_SERVER_MSG_DIALOG_1 = 7;
        private Activity activity;

        public MessageHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any message delivered after onDestroy has detached the activity.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case PHONE_NUM_EMPTY:
                    // Shows the help dialog with the customer service number, which adds a call
                    // button when that string is not empty.
                    String phoneNumber = activity.getString(R.string.customer_service_phone);
                    ((FC_2134_LoginActivity) activity).showVerifyDialog(phoneNumber, "");
                    break;

                case NETWORK_INVALID:
                    ToastHelper.showMessage(activity, activity.getString(R.string.chat_net_error));
                    break;

                case SHOW_WELCOME:
                    // Sets the flag before checkWelcome so the next launch logs in automatically.
                    PreferenceStore.putBoolean(activity, "crm_if_login", true);
                    ((FC_2134_LoginActivity) activity).checkWelcome();
                    break;

                case LOGIN_FAILED:
                    ToastHelper.showMessage(activity,
                            activity.getString(R.string.check_user_error));
                    break;

                case SHOW_TWO_OPTION_DIALOG:
                    try {
                        // The raw response holds "content", a nested JSON string whose "msg" is
                        // toasted; any parse error is only logged.
                        JSONObject jsonObject = new JSONObject(msg.obj
                                .toString());
                        String content_msg = "";
                        if (jsonObject.has("content")) {
                            content_msg = jsonObject.getString("content");
                        }
                        JSONObject json = new JSONObject(content_msg);
                        if (!TextUtils.isEmpty(content_msg) && json.has("msg")) {
                            ToastHelper.showMessage(activity,json.getString("msg"));
                        }
                    } catch (JSONException e1) {
                        Logger.timeTraceArgs(TAG, e1.getMessage());
                    }
                    break;
                case SHOW_SERVER_MSG_DIALOG:
                    // Declared in this case but, by switch scoping, reused by the next case.
                    String content_msg = "";
                    try {
                        JSONObject jsonObj = new JSONObject(msg.obj.toString());
                        // If parsing fails, the value stays empty and showVerifyDialog falls back
                        // to its default text.
                        if (jsonObj.has("msg")) {
                            content_msg = jsonObj.getString("msg");
                        } else {
                            content_msg = "";
                        }
                        Logger.debugObjects(TAG, "content_msg1=" + content_msg);
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    ((FC_2134_LoginActivity) activity).showVerifyDialog("",
                            content_msg);
                    break;
                case SHOW_SERVER_MSG_DIALOG_1:
                    content_msg = "";
                    try {
                        JSONObject jsonObj = new JSONObject(msg.obj.toString());
                        if (jsonObj.has("msg")) {
                            content_msg = jsonObj.getString("msg");
                        } else {
                            content_msg = "";
                        }
                        Logger.debugObjects(TAG, "content_msg2=" + content_msg);
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    ((FC_2134_LoginActivity) activity).showVerifyDialog("",
                            content_msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inner class, so it reads the activity's phoneNumber field and helpers directly.
     */
    private class FeedbackCallback implements net.zenvotro.component.usermgr.UserCallback {

        @Override
        public void onResult(ResponseParser parser, String phone, Object object) {
            FC_2134_LoginActivity.this.dismissProgress();
            if (parser.error == 0) {
                String respContent = parser.content;
                try {
                    JSONObject jsonObject = new JSONObject(respContent);
                    UserInfoStore.saveAccountInfo(activity, jsonObject);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                // The only place the number is saved, so only this path pre-fills it later.
                FC_2134_LoginActivity.this.saveVerifyCode(phoneNumber);
                Message message = messageHandler.obtainMessage(
                        MessageHandler.SHOW_WELCOME, respContent);
                messageHandler.sendMessage(message);
            } else if (17701 == parser.error) {
                messageHandler.sendEmptyMessage(MessageHandler.PHONE_NUM_EMPTY);
            } else if (17702 == parser.error) {
                messageHandler.sendEmptyMessage(MessageHandler.PHONE_NUM_EMPTY);
            } else if (17705 == parser.error) {
                String respContent = parser.content;
                Message message = messageHandler.obtainMessage(
                        MessageHandler.SHOW_SERVER_MSG_DIALOG, respContent);
                messageHandler.sendMessage(message);
            } else if (17706 == parser.error) {
                String respContent = parser.content;
                Message message = messageHandler.obtainMessage(
                        MessageHandler.SHOW_SERVER_MSG_DIALOG_1, respContent);
                messageHandler.sendMessage(message);
            } else {
                messageHandler.sendEmptyMessage(MessageHandler.LOGIN_FAILED);
            }
        }
    }
}
