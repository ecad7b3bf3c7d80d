/*
 * Registers a member in one of two ways, chosen by whether the SIM is ready. With a ready SIM, the
 * phone field is hidden and a click sends a fixed text message to the configured SMS server
 * number. Broadcast receivers then report sending, which stores the message in the sent box, and
 * delivery, which opens the login screen and finishes this one. Without a ready SIM, the button
 * stays disabled until the typed number is valid, and a click sends a MobileVerifyRequest whose
 * "success" reply opens the activation screen. Static fields hold the activity, the pending
 * message and the progress dialog so that the static receiver and startActivateUser can reach
 * them.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result defaults to RESULT_CANCELED and becomes RESULT_OK only after the activation screen
 * succeeds.
 */
public class FC_2112_Registration extends WinStatBaseActivity {

    private EditText phoneEdit;
    private Button registerButton;
    private PhoneTextWatcher phoneWatcher = new PhoneTextWatcher();
    private SmsSendStatusReceiver smsReceiver = new SmsSendStatusReceiver();
    private SmsDeliverStatusReceiver deliverReceiver = new SmsDeliverStatusReceiver();
    private TextView phoneValidHint;

    private BaseRequest registerProtocol;
    private String responseMsg;

    /**
     * Static and set in onCreate; startActivateUser and the static delivery receiver use it
     * because they have no instance of their own.
     */
    private static Activity activity;
    /**
     * Kept by sendSms so the send receiver can write the same number and body to the sent box.
     */
    private static String pendingPhoneNumber;
    private static String pendingMessageBody;
    protected static ProgressDialog progressDialog;

    private String pfcId;
    private String extraPfc;

    public static final String TAG = FC_2112_Registration.class.getSimpleName();
    /**
     * Opens the activation screen with the flag and number, using the activity stored in onCreate;
     * onActivityResult handles request code 1.
     */
    public static void startActivateUser(int flag, String phoneNumber) {
        Intent intent = new Intent(activity, FC_2121_ActivateUser.class);
        intent.putExtra("flag", flag);
        intent.putExtra("phonenumber", phoneNumber);
        NaviEngine.doJumpForwardWithResult(activity, intent, 1);
    }

    /*
     * 发送短信
     */
    private void sendSms(String phoneNumber, String message) {
        // Stored before sending, because the sent broadcast intent carries no message data.
        pendingPhoneNumber = phoneNumber;
        pendingMessageBody = message;
        KeyboardUtil.hideSoftKeyboard(activity);
        SmsManager smsManager = SmsManager.getDefault();
        Intent sentIntent = new Intent();
        sentIntent.setAction("net.zenvotro.action.ACTION_SEND_EVENT");
        // Both PendingIntents use request code 0 with plain action intents; the matching receivers
        // are registered in onCreate.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent,
                0);
        // 创建一个意图，包含了一个接收消息广播接收器的名字
        Intent deliverIntent = new Intent();
        deliverIntent.setAction("net.zenvotro.action.ACTION_DELIVER_EVENT");
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0,
                deliverIntent, 0);
        // divideMessage splits a body too long for one SMS. Every part is sent with the same
        // PendingIntents, so each part can trigger its own sent and delivery broadcast.
        ArrayList<String> msgList = smsManager.divideMessage(message);
        for (String msg : msgList) {
            smsManager.sendTextMessage(phoneNumber, null, msg, sentPI,
                    deliverPI);
        }

    }

    // 短信发送状态广播接收器
    public class SmsSendStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.zenvotro.action.ACTION_SEND_EVENT".equals(intent
                    .getAction())) {
                // RESULT_OK (-1) means the part left the device, and the message is saved to the
                // sent box. Code 1 shows a failure toast, and other codes are ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        ToastHelper.showMessage(context,"SMS send  success");
                        saveSentSms(pendingPhoneNumber, pendingMessageBody);
                        break;
                    case 1:
                        ToastHelper.showMessage(context, "SMS send  failed");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 短信接收状态广播接收器
    public static class SmsDeliverStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.zenvotro.action.ACTION_DELIVER_EVENT".equals(intent
                    .getAction())) {
                // The dialog is dismissed on every delivery report, whether it succeeded or not.
                progressDialog.dismiss();
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        ToastHelper.showMessage(context, "SMS delivery  success");
                        // A successful delivery replaces this screen with the login screen instead
                        // of returning a result.
                        Intent loginIntent = new Intent(activity,
                                FC_2132_Login.class);
                        NaviEngine.doJumpForwardFinish(activity, loginIntent);
                        break;
                    case 1:
                        ToastHelper.showMessage(context, "SMS delivery  failed");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 智能检测手机卡
    private boolean hasSimCard() {
        // Counts only SIM_STATE_READY; an absent, locked or unknown SIM state leads to the
        // typed-number path.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A ready SIM hides the field (INVISIBLE keeps its space) and leaves the button enabled.
     * Otherwise the button starts disabled and the watcher enables it.
     */
    private void initPhoneInput() {
        if (hasSimCard()) {
            phoneEdit.setVisibility(View.INVISIBLE);
        } else {
            registerButton.setEnabled(false);
            phoneEdit.addTextChangedListener(phoneWatcher);
            // The hint view is looked up only here, and the watcher that uses it is attached only
            // here as well.
            phoneValidHint = (TextView) findViewById(R.id.activate_edv_phonenum_valid);
            Logger.traceArgs(TAG, "no sim card");
        }
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });

        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setTitle(getString(R.string.login_btv_register));
    }

    private class PhoneTextWatcher implements TextWatcher {

        /**
         * Empty text clears the hint and disables the button. A valid phone clears the hint and
         * enables the button. Any other text shows the number error and disables the button.
         */
        public void afterTextChanged(Editable editable) {
            String mobileStr = phoneEdit.getText().toString();

            if (TextUtils.isEmpty(mobileStr)) {
                phoneValidHint.setText("");
                registerButton.setEnabled(false);
                return;
            }

            if (InputValidator.isValidPhone(mobileStr)) {
                phoneValidHint.setText("");
                registerButton.setEnabled(true);
            } else {
                phoneValidHint.setText(getString(R.string.register_mobile_num_err));
                registerButton.setEnabled(false);
            }
        }

        public void beforeTextChanged(CharSequence cs, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence cs, int start, int before,
                                  int count) {
        }
    }

    /**
     * Returns the "msg" value, such as "success". If the JSON has no "msg" key or does not parse,
     * it returns the field's previous value, which is null until some response has carried one.
     */
    public String parseResponseMsg(String phoneNumerResponse) {
        try {
            JSONObject jsonObject = new JSONObject(phoneNumerResponse);
            if (jsonObject.has("msg")) {
                responseMsg = jsonObject.getString("msg");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return responseMsg;
    }

    /**
     * Stored in the static field so that dismissProgress and the delivery receiver can close it.
     */
    public void showProgress() {
        progressDialog = ProgressDialog.show(this, null,
                this.getResources().getString(R.string.start_activity_waiting),
                true, true);
    }

    /**
     * Writes a copy into the system SMS sent box with the current time and read flag 0; if the
     * insert fails, the error is only logged.
     */
    public void saveSentSms(String phoneNumber, String message) {
        ContentValues values = new ContentValues();
        try {
            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            // 2是已发送,1是收件箱
            values.put("type", 2);
            values.put("address", phoneNumber);
            values.put("body", message);
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the activation screen opened by startActivateUser; its success is
        // passed up as RESULT_OK and this screen closes.
        if (1 == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);

                NaviEngine.doJumpBack(activity);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2112_register_simcard_layout);

        // Each new instance replaces the static reference, so the receivers and startActivateUser
        // use the most recently created registration screen.
        synchronized (TAG) {
            activity = this;
        }

        // pfc数据
        pfcId = "FC_2112";
        Intent intent = this.getIntent();
        if (intent != null) {
            extraPfc = intent.getStringExtra("pfc");
        }
        setPageInfo(pfcId, null, extraPfc);
        setPageDescription(this.getString(R.string.login_btv_register));

        initTitleBar();
        // 注册事件控件
        phoneEdit = (EditText) findViewById(R.id.activate_edv_phonenum);
        registerButton = (Button) findViewById(R.id.mBtnRegister);
        initPhoneInput();
        // Registered for the two actions sendSms uses and removed again in onDestroy.
        registerReceiver(smsReceiver, new IntentFilter("net.zenvotro.action.ACTION_SEND_EVENT"));
        registerReceiver(deliverReceiver, new IntentFilter("net.zenvotro.action.ACTION_DELIVER_EVENT"));
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The SIM state is checked again at click time, so the path follows the current
                // state rather than the state seen in onCreate.
                if (hasSimCard()) {
                    ChannelConfig accountManager = ChannelConfig.getInstance(activity);
                    // The target number comes from ChannelConfig and the body from the sms_content
                    // string.
                    sendSms(accountManager.getSmsServerNumber(),
                            activity.getResources().getString(
                                    R.string.sms_content));
                    showProgress();

                } else {
                    showProgress();
                    // Declared final so the listener below can pass the number to the activation
                    // screen.
                    final String phone = phoneEdit.getText().toString();
                    registerProtocol = new MobileVerifyRequest(activity, phone);
                    registerProtocol.send(false);
                    registerProtocol
                            .setListener(new BaseRequest.ProtocolListener() {
                                @Override
                                public void onProtocolResult(int errorCode,
                                                             ResponseParser response, String errorMessage) {
                                    String phoneNumerResposne = response.content;
                                    // a server that does not answer leaves no content
                                    String msg = phoneNumerResposne == null ? null
                                            : parseResponseMsg(phoneNumerResposne);
                                    // Only the exact text "success" opens activation with flag 1.
                                    // Anything else, including null, closes the progress dialog
                                    // and asks the user to try again.
                                    if ("success".equals(msg)) {

                                        dismissProgress();
                                        startActivateUser(1,phone);
                                    } else {
                                        dismissProgress();
                                        ToastHelper.showMessage(activity, "please sent message again");
                                    }
                                }
                            });
                }
            }
        });
        // Set here so that leaving without success reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both receivers that were registered in onCreate.
        unregisterReceiver(smsReceiver);
        unregisterReceiver(deliverReceiver);
    }
}
