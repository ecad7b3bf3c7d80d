/*
 * Lets a user sign in with either a phone number or a four-character code typed into one field,
 * then turns a successful response into stored account data and moves on to the main screen. A
 * text watcher keeps phoneNumber in step with the field. onClick checks that value, shows a
 * progress dialog and sends the request with LoginCallback attached. The callback never touches
 * the UI directly; it posts numbered messages to the static LoginHandler. That handler shows
 * toasts or, for message 3, a welcome dialog whose dismissal saves the number, type, token,
 * "isreload" flag and customer data before opening main. On a later launch, that stored flag makes
 * onCreate jump straight to main.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db.MemberInfoDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_2132_LoginType_Activity extends WinStatBaseActivity implements View.OnClickListener {
    private static final String TAG = FC_2132_LoginType_Activity.class.getSimpleName();

    /**
     * Static so that LoginCallback can reach it as a class member. It holds the activity only
     * weakly, and each onCreate replaces it with one bound to the newest instance.
     */
    private static LoginHandler loginHandler;
    private Activity activity;
    private UserManager loginManager;
    private LoginCallback loginCallback;
    private EditText phoneEdit;
    /**
     * Copy of the edit field's text, refreshed in afterTextChanged. It stays null until the user
     * first types, which the VIP branch of onClick tests for explicitly.
     */
    private String phoneNumber;
    private ProgressDialog progressDialog;
    private MemberInfoDao memberInfoHelper;
    private SharedPreferences preferences;
    /**
     * Set to 0 for the phone login and 1 for the code login in onClick before the request. It is
     * read back when the welcome dialog is dismissed and stored under "audia_login_type".
     */
    private int loginType = 0;
    private LinearLayout audiaInputLayout;

    /**
     * Returns true only when param is non-empty, parses as a JSON object and has a "customer" key.
     * Parse errors are logged and count as false, so "{}" and "[]" both give false.
     */
    private boolean hasCustomer(String param) {
        JSONObject jb = null;
        Boolean found = false;
        if (!TextUtils.isEmpty(param)) {
            try {
                jb = new JSONObject(param);
                if (jb.has("customer")) {
                    found = true;
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        return found;
    }

    /**
     * Stores parts of a successful response: custid goes into the shared preferences, the first
     * activity's placeGroupNo is saved, and schedule.departureTime goes through PreferenceStore.
     * The whole object is then handed to the member DAO. It throws JSONException if param is not
     * an object or customer has no custid. The activities step catches its own errors, so a bad
     * list does not stop the rest.
     */
    private void saveLoginResult(String param) throws JSONException {
        JSONObject jb = new JSONObject(param);
        if (jb.has("customer")) {
            JSONObject customer = jb.getJSONObject("customer");
            String userId = customer.getString("custid");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("audia_userid", userId);
            editor.commit();
        }
        if (jb.has("activities")
                && !TextUtils.isEmpty(jb.getString("activities"))) {
            try {
                // "activities" is read with getString and parsed again as a JSONArray; getString
                // yields the JSON text when the value is an array.
                JSONArray jsonArray = new JSONArray(jb.getString("activities"));
                // Only index 0 is used. An empty array makes getJSONObject(0) throw, and the catch
                // below just logs it.
                JSONObject jAci = jsonArray.getJSONObject(0);
                String groupNoKey = jAci.getString("placeGroupNo");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("placeGroupNo", groupNoKey);
                editor.commit();
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }
        }
        if (jb.has("schedule")) {
            JSONObject jSch = jb.getJSONObject("schedule");
            if (jSch.has("departureTime")) {
                String stTime = jSch.getString("departureTime");
                PreferenceStore.putString(activity, "departureTime", stTime);
            }
        }
        // true is passed only when no stored member has this mobile number; otherwise false.
        if (!memberInfoHelper.hasUserWithMobile(phoneNumber)) {
            memberInfoHelper.storeMemberData(jb, true);
        } else {
            memberInfoHelper.storeMemberData(jb, false);
        }
    }

    public void openMain() {
        Logger.timeTraceInMain();
        Intent mainIntent = ResourceBase.getMainIntent(getApplicationContext());
        NaviEngine.doJumpForwardFinish(this, mainIntent);
    }

    /**
     * Saves the entered number and the login type (0 or 1) to the "user_information" preferences.
     * commit writes synchronously, so the values are in place before openMain runs.
     */
    public void saveLoginType(int loginType) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("audia_user", phoneNumber);
        edit.putInt("audia_login_type", loginType);
        edit.commit();
    }

    /**
     * Reads "token" and "timeout", using "" for absent keys, and saves them as the account for
     * phoneNumber, which serves as both account fields, with the channel's expiry time. A
     * malformed response is only logged.
     */
    public void loginWithToken(String param) {
        try {
            JSONObject object = new JSONObject(param);
            String token = object.has("token") ? object.getString("token") : "";
            String timeout = object.has("timeout") ? object.getString("timeout") : "";
            WinAccountManager accountManager = WinAccountManager.getInstance(activity);
            accountManager.saveAccount(phoneNumber, phoneNumber, token, timeout,
                    ChannelConfig.getInstance(activity).getExpiresTime());
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }

    /**
     * Indeterminate and cancelable. The field is overwritten on each call, so dismissProgress can
     * only close the latest dialog.
     */
    protected void showProgress() {
        progressDialog = ProgressDialog.show(activity, null,
                getResources().getString(R.string.login_pd_message), true, true);
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share one flow: set loginType, validate phoneNumber, show progress and send
        // the request with the current time. The phone branch relies on InputValidator. The VIP
        // branch accepts any text of exactly four characters, so "12ab" passes while "123" gets
        // the invitation-code toast.
        int id = v.getId();
        if (id == R.id.user_login) {
            WinStatUtils.addEvent(activity, "FC_2132_COMMON_USER_LOGIN", getString(R.string.FC_2132_COMMON_USER_LOGIN));
            loginType = 0;
            if (InputValidator.isValidPhone(phoneNumber)) {
                showProgress();
                long timeStamp = System.currentTimeMillis();
                loginManager.requestWithTimestamp(phoneNumber, null, timeStamp,
                        loginType, loginCallback);
            } else {
                ToastHelper.showMessage(activity, R.string.member_active_novalid_phone);
            }
        } else if (id == R.id.vip_login) {
            WinStatUtils.addEvent(activity, "FC_2132_VIP_USER_LOGIN", getString(R.string.FC_2132_VIP_USER_LOGIN));
            loginType = 1;
            if (phoneNumber != null && phoneNumber.length() == 4) {
                showProgress();
                long timeStamp = System.currentTimeMillis();
                loginManager.requestWithTimestamp(phoneNumber, null, timeStamp,
                        loginType, loginCallback);
            } else {
                ToastHelper.showMessage(activity, R.string.please_input_right_invitation_code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2133_login_type);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        setPageInfoWithExtra("FC_2132_LOGIN_ENTER", null, null, getString(R.string.FC_2132_LOGIN_ENTER));

        activity = this;
        // Rebinding the static handler here keeps messages pointed at the current instance after
        // the activity is recreated.
        loginHandler = new LoginHandler(this);
        findViewById(R.id.user_login).setOnClickListener(this);
        findViewById(R.id.vip_login).setOnClickListener(this);
        audiaInputLayout = (LinearLayout) findViewById(R.id.audia_input_layout);
        // Pads one eighth of the screen width on each side; for example, a 1080 px wide screen
        // gets 135 px left and right.
        audiaInputLayout.setPadding(screenWidth / 8, 0, screenWidth / 8, 0);
        loginManager = UserManager.getInstance(activity);
        memberInfoHelper = new MemberInfoDao(activity);
        loginCallback = new LoginCallback();
        preferences = getSharedPreferences("user_information", Context.MODE_PRIVATE);
        phoneEdit = (EditText) findViewById(R.id.activate_edv_phonenum);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = phoneEdit.getText().toString();
            }
        });
        // "isreload" is set to true only in the welcome dialog's dismiss callback, so a returning
        // user skips this screen. finish keeps this activity off the back stack.
        if (PreferenceStore.getBoolean(activity, "isreload") == true) {
            openMain();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setPageInfoWithExtra("FC_2132_LOGIN_EXIT", null, null, getString(R.string.FC_2132_LOGIN_EXIT));
    }

    /**
     * Keeps the activity through a WeakReference so that queued messages do not hold a destroyed
     * activity in memory. Messages that arrive after the activity is collected are dropped.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<FC_2132_LoginType_Activity> mActivity;

        public LoginHandler(FC_2132_LoginType_Activity activity) {
            mActivity = new WeakReference<FC_2132_LoginType_Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FC_2132_LoginType_Activity activity = mActivity.get();
            if (activity != null) {
                // Codes come from LoginCallback: 1 means no such user, 2 means no network, 3 means
                // success with the response text in obj, and 4 means server error 105002.
                switch (msg.what) {
                    case 1:
                        ToastHelper.showMessage(activity, activity.getString(R.string.not_have_this_user));
                        break;
                    case 2:
                        ToastHelper.showMessage(activity, activity.getString(R.string.chat_net_error));
                        break;
                    case 3:
                        final String param = (String) msg.obj;
                        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                        options.message = activity.getString(R.string.mmbr_audi_welcometip);
                        // The follow-up work runs only when the welcome dialog is dismissed. The
                        // number, type, token and reload flag are saved first. saveLoginResult
                        // runs next, and openMain follows only if it throws no JSONException; on a
                        // bad response the user stays here with the flag already set.
                        options.dismissCallback = new Runnable() {

                            @Override
                            public void run() {
                                PreferenceStore.putString(activity, "usernumber", activity.phoneNumber);
                                activity.saveLoginType(activity.loginType);
                                activity.loginWithToken(param);
                                PreferenceStore.putBoolean(activity, "isreload", true);
                                try {
                                    activity.saveLoginResult(param);
                                    activity.openMain();
                                } catch (JSONException e) {
                                    Logger.timeTraceArgs(TAG, e.getMessage());
                                }
                            }
                        };
                        DialogFactory.createOneButtonDialog(activity, options);
                        break;
                    case 4:
                        ToastHelper.showMessage(activity, R.string.check_user_error);
                        break;
                }
            }
        }
    }

    private class LoginCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser responseParser, String url, Object requestBody) {
            // Success is decided only by a "customer" key in the response body. The raw content is
            // forwarded as message 3.
            if (hasCustomer(responseParser.content)) {
                String content = responseParser.content;
                Message message = loginHandler.obtainMessage(3, content);
                loginHandler.sendMessage(message);
                if (progressDialog.isShowing()) {
                    dismissProgress();
                }
            } else {
                // On failure, exactly one message is sent: error 105002 maps to 4; otherwise it is
                // 1 when the network is available (the server found no user) and 2 when it is not.
                dismissProgress();
                if (105002 == responseParser.error) {
                    FC_2132_LoginType_Activity.loginHandler.sendEmptyMessage(4);
                } else if (NetworkUtils.isNetworkAvailable(activity)) {
                    FC_2132_LoginType_Activity.loginHandler.sendEmptyMessage(1);
                } else {
                    FC_2132_LoginType_Activity.loginHandler.sendEmptyMessage(2);
                }
            }
        }
    }
}
