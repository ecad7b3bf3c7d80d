/*
 * Runs as a dialog-style activity that asks for a coupon code and can first send a verification
 * code to the current user's mobile. Tapping get-code checks the shown number, starts a one-second
 * Timer whose ticks go through a main-thread Handler to count down on the button, and sends the
 * request; the response becomes a toast. The time of the last request is stored in a
 * PreferenceStore, so reopening within 60 seconds resumes the remaining countdown. Confirming
 * returns the trimmed code as the "couponCode" extra with result code 1.
 */
package net.zenvotro.wincrm.frame.mall.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

public class MallGetCouponDialog extends WinStatBaseActivity implements View.OnClickListener {

    private TextView titleView;

    private TextView messageView;

    private TextView getCodeView;

    private EditText codeEdit;

    private Button leftButton;
    private Button rightButton;

    private Activity activity;

    private Timer timer;

    private TimerTask task;

    private PreferenceStore store;

    /**
     * Seconds left on the button; the timer thread decrements it and requestVerifyCode resets it.
     */
    private int countdown = 60;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.dlg_title);
        messageView = (TextView) findViewById(R.id.dlg_msg);
        getCodeView = (TextView) findViewById(R.id.dlg_getcode);
        codeEdit = (EditText) findViewById(R.id.dlg_code);
        leftButton = (Button) findViewById(R.id.win_dialog_left_btn);
        rightButton = (Button) findViewById(R.id.win_dialog_right_btn);

        getCodeView.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        titleView.setText(R.string.mall_excerti_change_check);
        getCodeView.setText(R.string.user_get_checkcode);
        CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
        // With no current user the message keeps its layout text. With a user but no mobile, the
        // unbound hint is shown; it fails the mobile check in requestVerifyCode, so no code is
        // requested.
        if (customer != null) {
            String phoneNum = customer.getMobile();
            if (!TextUtils.isEmpty(phoneNum)) {
                messageView.setText(phoneNum);
            } else {
                messageView.setText(activity.getString(R.string.mall_excerti_unbind_phone));
            }
        }
    }

    /**
     * Created on the main thread along with the activity, so timer and callback messages are
     * handled there and can touch views. Code 100 is a countdown tick with the seconds in obj, 101
     * means success, 103 failure, and 104 the server error 113003.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    int second = (Integer) msg.obj;
                    // A positive value shows the resend text with the seconds and blocks clicks;
                    // zero stops the timer and restores the button.
                    if (second > 0) {
                        getCodeView.setText(activity.getString(R.string.register_mobile_vcode_regain) + "(" + second + ")");
                        getCodeView.setClickable(false);
                    } else {
                        timer.cancel();
                        getCodeView.setText(activity.getString(R.string.user_get_checkcode));
                        getCodeView.setClickable(true);
                    }
                    break;
                case 101:
                    ToastHelper.showMessage(activity, activity.getString(R.string.register_mobile_getvcode_sucess));
                    break;
                case 103:
                    ToastHelper.showMessage(activity, activity.getString(R.string.register_mobile_getvcode_fail));
                    break;
                case 104:
                    ToastHelper.showMessage(activity, activity.getString(R.string.mall_excerti_get_code_once));
                    break;
            }
        }
    };

    private void requestVerifyCode() {
        countdown = 60;
        // The number that is checked and sent is whatever messageView currently shows.
        if (InputValidator.isValidPhone(messageView.getText().toString().trim())) {
            long oldtime = store.getLong("getVerifyCodeTime", 0);
            // Seconds since the stored request time; abs keeps a stored time later than now from
            // giving a negative gap. For example, stored 1000 and now 1045 give 45, so the
            // countdown resumes at 15 and the stored time stays. At 60 or more, a full 60 starts
            // and the current time is stored.
            long sub = Math.abs(System.currentTimeMillis() / 1000 - oldtime);
            if (sub < 60) {
                countdown = (int) (60 - sub);
            } else {
                countdown = 60;
                store.putLong("getVerifyCodeTime", System.currentTimeMillis() / 1000);
            }
            // A delay of 0 sends the first tick at once. Each tick posts the current value and
            // then decrements it, so a count of 60 shows 60 down to 1, and the tick carrying 0
            // resets the button about 60 seconds later.
            timer = new Timer();
            task = new TimerTask() {

                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.obj = countdown;
                    msg.what = 100;
                    handler.sendMessage(msg);
                    countdown--;
                }
            };
            timer.schedule(task, 0, 1000);

            // The request is sent even when an earlier countdown is being resumed. The callback
            // only posts a message code, so the toasts are shown on the main thread.
            UserManager.getInstance(activity).requestByCode(messageView.getText().toString().trim(), 1, new UserCallback() {

                @Override
                public void onResult(ResponseParser rsp, String action, Object context) {
                    if (rsp.error == 0) {
                        handler.sendEmptyMessage(101);
                    } else if (rsp.error == 113003) {
                        handler.sendEmptyMessage(104);
                    } else {
                        handler.sendEmptyMessage(103);
                    }
                }
            });
        } else {
            ToastHelper.showMessage(activity, R.string.register_mobile_num_err);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dlg_getcode) {
            requestVerifyCode();
        } else if (id == R.id.win_dialog_left_btn) {
            finish();
        } else if (id == R.id.win_dialog_right_btn) {
            String coupon = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(coupon)) {
                ToastHelper.showMessage(activity, R.string.mall_excerti_input_coupon_code);
            } else {
                Intent intent = new Intent();
                intent.putExtra("couponCode", coupon);
                // Result code 1 carries the couponCode extra; the left button finishes without
                // setting a result.
                setResult(1, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_dlg_mall_get_coupon);
        activity = this;

        // The store must exist before any click can reach requestVerifyCode.
        store = new PreferenceStore(this, "getverifycode");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from reaching the handler after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }
}
