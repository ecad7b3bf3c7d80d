/*
 * Runs a single screen with a login form and a registration form, switched by a radio group that
 * toggles which of two scroll views is visible. Button taps go through onClick, which validates
 * input, hashes the password and hands a request to UserManager together with a callback. Each
 * callback posts its outcome to ActivityHandler, and the handler routes it back to onLoginSuccess,
 * openFinishInfo, showErrorToast or onVerifyCodeResult. A successful login stores the returned
 * customer data, then opens either the profile-completion screen or the main screen depending on
 * whether required profile fields are empty. The field loginDialog is shared by the login and
 * registration flows, and each callback dismisses it before posting its result.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileVerifyRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.SpanUtils;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2142_ForgetPassword;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_2138_GskLoginActivity extends WinStatBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

	/**
	 * Alias for this, used wherever a Context or Activity is needed, including inside the
	 * anonymous and inner classes.
	 */
	private Activity activity;
	private EditText phoneEdit, passwordEdit,inviteCodeEdit;
	private TitleBarView titleBar;
	/**
	 * loginDialog is reused by login and registration, so only the most recently started one can
	 * be dismissed through this field.
	 */
	private ProgressDialog loginDialog,verifyDialog;
	private LoginCallback loginCallback;
	private ActivityHandler handler;
	private UserManager userManager;
	private CheckBox autoLoginBox;
	/**
	 * Mirrors the checkbox and decides in onLoginSuccess whether the stored activation flag is
	 * written.
	 */
	private boolean autoLogin;
	private RegisterInputWatcher inputWatcher;
	private EditText registerPhoneEdit, registerPwdEdit, registerPwdAgainEdit;
	private TextView phoneValidText, pwdValidText, pwdAgainValidText;
	private Button activateButton;
	private RadioGroup radioGroup;
	private ScrollView loginScroll,registerScroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acvt_mmbr_fc_2138_login_layout);
		setPageInfoWithExtra("FC_2138_GSKLoginActivity", null, null, getString(R.string.FC_2138_GSKLoginActivity));
		activity = this;
		// Created on the UI thread, so the handler binds to the main looper and every result it
		// handles runs on that thread.
		handler = new ActivityHandler(this);
		loginCallback = new LoginCallback();
		inputWatcher = new RegisterInputWatcher();
		userManager = UserManager.getInstance(activity);
		initTitleBar();
		initLoginViews();
		initRegisterViews();
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		loginScroll = (ScrollView) findViewById(R.id.login);
		registerScroll = (ScrollView) findViewById(R.id.register);

		CustomerInfo customerInfo = UserManager.getInstance(activity)
				.getCurrentUser();
		// Skips the form when an earlier login left the flag set and the cached user has a real
		// name. autoLogin is already true here because initLoginViews ran first, so onLoginSuccess
		// writes the flag again and then opens the main screen.
		if (PreferenceStore.getBoolean(activity,
				"crm_if_acitivate")
				&& customerInfo != null
				&& !TextUtils.isEmpty(customerInfo.getRealName())) {
			onLoginSuccess((String) null);
		}
		// This check still runs after the early jump above, so the warning dialog is shown even
		// while the main screen is opening.
		if ("0".equals(getIntent()
				.getStringExtra("user_state"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.user_state_warning);
			builder.setNegativeButton(getString(R.string.ok), null);
			builder.create().show();
		}
	}

	private void initLoginViews() {
		TextView forgetPwdTV = (TextView) findViewById(R.id.forget_password_tv);
		forgetPwdTV.setText(SpanUtils.underline(forgetPwdTV.getText()
				.toString()));
		forgetPwdTV.setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.phonenumeditext);
		passwordEdit = (EditText) findViewById(R.id.passwordeditext);
		autoLoginBox = (CheckBox) findViewById(R.id.auto_login_cb);
		// Auto-login starts enabled, and autoLogin is set by hand to match because setChecked runs
		// before the listener is attached.
		autoLoginBox.setChecked(true);
		autoLogin = true;
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					autoLogin = true;
				} else {
					autoLogin = false;
				}

			}
		});
	}

	/**
	 * Turns a server or transport error code into a one-button dialog. For example, 10303 shows
	 * register_user_exists, 102100 or 102101 shows the wrong-credentials text, -1 shows the
	 * network message, and any other code shows request_error_wait.
	 */
	private void showErrorToast(int error) {
		OneButtonOptions options = new OneButtonOptions();
		if (error == -1) {
			options.message = getString(R.string.modify_userinfo_fail_for_internet);
		} else if (error == 10303) {
			options.message = getString(R.string.register_user_exists);
		} else if (error == 10302) {
			options.message = getString(R.string.register_user_error);
		} else if (error == 102100
				|| error == 102101) {
			options.message = getString(R.string.error_username_password_uncorrect);
		} else {
			options.message = getString(R.string.request_error_wait);
		}
		DialogFactory.createOneButtonDialog(activity, options);
	}

	/**
	 * Returns true only when both the phone and the password pass InputValidator. Either failure
	 * shows the same wrong-credentials dialog, so the user is not told which field is at fault.
	 */
	private boolean checkLoginInput(String userName, String password) {
		boolean result = false;

		if (!InputValidator.isValidPhone(userName)) {
			OneButtonOptions options = new OneButtonOptions();
			options.message = getString(R.string.error_username_password_uncorrect);
			DialogFactory.createOneButtonDialog(activity, options);
		} else if (!InputValidator.isValidPassword(password)) {
			OneButtonOptions options = new OneButtonOptions();
			options.message = getString(R.string.error_username_password_uncorrect);
			DialogFactory.createOneButtonDialog(activity, options);

		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The registration checks run in order and stop at the first failure: phone format, then a
		// password containing both digits and letters, then a non-empty verification code.
		case R.id.activate_btv_active: {
			WinStatUtils.addEvent(activity, "FC_2138_GSK_USER_REGISTER", getString(R.string.FC_2138_GSK_USER_REGISTER));
			KeyboardUtil.hideSoftKeyboard(activity);
			String phone = registerPhoneEdit.getText().toString().trim();
			String pwd = registerPwdEdit.getText().toString().trim();
			String invitecode = inviteCodeEdit.getText().toString().trim();
			if (!InputValidator.isValidPhone(phone)) {
				String msg = getString(R.string.register_mobile_num_err);
				OneButtonOptions options = new OneButtonOptions();
				options.message = msg;
				DialogFactory.createOneButtonDialog(activity, options);
				return;
			} else if (!InputValidator.hasDigitAndLetter(pwd)) {

				String msg = getString(R.string.modify_pwd_input_check_numadchar);
				OneButtonOptions options = new OneButtonOptions();
				options.message = msg;
				DialogFactory.createOneButtonDialog(activity, options);
				return;
			} else if (TextUtils.isEmpty(invitecode)) {
				String msg = getString(R.string.please_input_right_vcode);
				OneButtonOptions options = new OneButtonOptions();
				options.message = msg;
				DialogFactory.createOneButtonDialog(activity, options);
				return;
			}
			// Registration sends no email, and company, group and area are empty strings.
			String company = "";
			String group = "";
			submitRegistration(phone, null, pwd, invitecode, company, group,
					"", activateCallback);
			} break;
		case R.id.login_btv_login:
			WinStatUtils.addEvent(activity, "FC_2138_GSK_USER_LOGIN", getString(R.string.FC_2138_GSK_USER_LOGIN));
			// The values are read untrimmed here; doLogin trims both before sending.
			String userName = phoneEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			if (checkLoginInput(userName, password)) {
				KeyboardUtil.hideSoftKeyboard(activity);
				doLogin(userName, password);
			}
			break;
		case R.id.forget_password_tv:
			Intent intent = new Intent(activity, FC_2142_ForgetPassword.class);
			NaviEngine.doJumpForward(activity, intent);
			break;
			
		case R.id.vcode_btn:
			WinStatUtils.addEvent(activity, "FC_2138_GSK_LOGIN_CODE", getString(R.string.FC_2138_GSK_LOGIN_CODE));
			requestVerifyCode();
			// The button is disabled right away to stop repeat taps; onVerifyCodeResult decides
			// when to enable it again.
			findViewById(R.id.vcode_btn).setEnabled(false);
			break;
		default:
			break;
		}

	}

	/**
	 * Shows a non-cancelable progress dialog, hashes the password and starts the registration
	 * request, whose result arrives in the callback argument.
	 */
	private void submitRegistration(String phone, String email, String pwd,
			String invitecode, String company, String group, String area,
			UserCallback callback) {

			loginDialog = ProgressDialog.show(this, getResources().getText(
					R.string.login_pd_title), getResources().getText(
					R.string.reg_pd_message), true, false);

		// 根据配置决定散列算法
		if (pwd != null) {
			// The hash is applied every time the password is non-null, unlike doLogin, which skips
			// input that already has the digest length.
			if (ChannelChecks.isSha1PasswordChannel()) {
				pwd = BaseRequest.sha1(pwd);
			} else {
				pwd = BaseRequest.md5(pwd);
			}
		}

		userManager.requestRegistrationBrief(phone, email, pwd, invitecode,
				company, group, area, callback);

	}

	/**
	 * Shows a cancelable progress dialog, normalises and hashes the password, and sends the login
	 * through userManager.requestSms with loginCallback.
	 */
	private void doLogin(String userName, String password) {
		loginDialog = ProgressDialog.show(activity, getResources().getText(
				R.string.login_pd_title), getResources().getText(
				R.string.login_pd_message), true, true);

		// 根据配置决定散列算法，已散列的密码不再处理
		if (password != null) {
			password = password.trim();
			if (ChannelChecks.isSha1PasswordChannel()) {
				// A trimmed password whose length already equals the digest length is sent as it
				// is. For example, on an MD5 channel a 32-character input is forwarded unchanged,
				// while a 10-character input is hashed first.
				if (password.length() != 40) {
					password = BaseRequest.sha1(password);
				}
			} else {
				if (password.length() != 32) {
					password = BaseRequest.md5(password);
				}
			}
		} else {
			// A null password becomes an empty string, which is sent without hashing.
			password = "";
		}
		userManager.requestSms(userName.trim(), password, loginCallback);
	}

	/**
	 * A null result means the cached user is already complete, as in the early path from onCreate,
	 * so no parsing is done.
	 */
	private void onLoginSuccess(String result) {
		// 保存激活状态
		if (autoLogin) {
			PreferenceStore.putBoolean(activity,
					"crm_if_acitivate", true);
		}

		if (result == null) {
			Intent main = ResourceBase.getMainIntent(getApplicationContext());
			NaviEngine.doJumpForwardFinish(activity, main);
		} else {
			// The response must hold a "customer" array. It is saved through UserInfoStore and
			// loaded into CustomerInfo before isUserInfoIncomplete reads the current user, so this
			// order matters.
			try {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray customer = jsonObj
						.getJSONArray("customer");

				UserInfoStore.storeUserInfo(this, customer.toString());

				CustomerInfo.fromJson(activity,
						customer.toString());
				if (isUserInfoIncomplete()) {
					openFinishInfo();
				} else {
					Intent main = ResourceBase
							.getMainIntent(getApplicationContext());
					NaviEngine.doJumpForwardFinish(activity, main);
				}
			} catch (JSONException e) {
				// On malformed JSON the error is only logged, no navigation happens, and the user
				// stays on this screen with the dialog already dismissed.
				Logger.timeTraceError(e);
			}
		}
	}

	private void initRegisterViews() {

		activateButton = (Button) findViewById(R.id.activate_btv_active);
		// The activate button starts disabled; RegisterInputWatcher enables it only once both
		// password fields pass its checks.
		activateButton.setEnabled(false);

		registerPhoneEdit = (EditText) findViewById(R.id.activate_edv_phonenum);
		phoneValidText = (TextView) findViewById(R.id.activate_edv_phonenum_valid);
		registerPhoneEdit.addTextChangedListener(inputWatcher);

		registerPwdEdit = (EditText) findViewById(R.id.activate_edv_pwd);
		pwdValidText = (TextView) findViewById(R.id.activate_edv_pwd_valid);
		registerPwdEdit.addTextChangedListener(inputWatcher);

		inviteCodeEdit = (EditText) findViewById(R.id.user_register_invide_code);
		registerPwdAgainEdit = (EditText) findViewById(R.id.activate_edv_pwd_again);
		pwdAgainValidText = (TextView) findViewById(R.id.active_tv_pwd_again_valid);
		registerPwdAgainEdit.addTextChangedListener(inputWatcher);
	}

	/**
	 * Runs on the thread UserManager uses for callbacks, so it only dismisses the dialog and
	 * forwards the outcome to the handler. On failure, the numeric error code is boxed into
	 * msg.obj.
	 */
	private UserCallback activateCallback = new UserCallback() {
		@Override
		public void onResult(ResponseParser parser, String errorMsg,
				Object data) {
			dismissLoginDialog();
			if (parser.error == 0) {
				handler.sendMessage(handler.obtainMessage(
						ActivityHandler.REGISTER_USERINFO_SUCCESS,
						parser.content));
			} else {
				handler.sendMessage(handler.obtainMessage(
						ActivityHandler.ACTIVATE_FAILED, parser.error));
			}
		}
	};

	/**
	 * Handles the verification-code response on the UI thread. Success shows a toast, moves focus
	 * to the code field, and keeps the send button disabled for 60 seconds (1000 * 60 ms). Any
	 * nonzero error enables the button again at once.
	 */
	private void onVerifyCodeResult(int error, String errorMsg) {

		try {

			if (verifyDialog != null && verifyDialog.isShowing()) {
				verifyDialog.dismiss();
			}

			switch (error) {
			case 0:

				ToastHelper.showMessage(activity, R.string.forget_pwd_got_verifycode);
				inviteCodeEdit.setFocusableInTouchMode(true);
				inviteCodeEdit.setFocusable(true);
				inviteCodeEdit.requestFocus();
				findViewById(R.id.vcode_btn).setEnabled(false);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.vcode_btn).setEnabled(true);
					}
				}, 1000 * 60);
				break;

			default:
				findViewById(R.id.vcode_btn).setEnabled(true);
				ToastHelper.showMessage(activity, R.string.forget_pwd_got_verifycode_failed);
				break;
			}

		} catch (Exception e) {
			Logger.timeTraceError(e);
		}
	}

	/**
	 * The phone number is taken from the registration field, not the login field. The channel
	 * checks choose between the two request types, and the result comes back through
	 * VerifyCodeCallback.
	 */
	private void requestVerifyCode() {
		verifyDialog = ProgressDialog.show(this, null,
				getString(R.string.forget_pwd_wait_verifycode), true, false);
		BaseRequest request = null;
		// 根据配置决定使用何种验证码请求
		boolean useSms = ChannelChecks.isRetailChannel() || ChannelChecks.isDealerChannel()
				|| ChannelChecks.isDistributorChannel() || ChannelChecks.isSha1PasswordChannel()
				|| ChannelChecks.isBrandChannel() || ChannelChecks.isDirectSaleChannel();
		if (useSms) {
			request = new VerifyCodeRequest(this, registerPhoneEdit.getText()
					.toString().trim());
		} else {
			request = new MobileVerifyRequest(this, registerPhoneEdit.getText()
					.toString().trim());
		}
		userManager.performProtocol(request, new VerifyCodeCallback());
	}

	private void openFinishInfo() {
		Intent intent = new Intent(activity, FC_2138_FinishInfoActivity.class);
		NaviEngine.doJumpForward(activity, intent);
	}

	private void initTitleBar() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setBackBtnVisiable(View.GONE);
		titleBar.setTitle(getString(R.string.login_or_register_label));
		titleBar.setBackground(Color.TRANSPARENT);
	}

	/**
	 * Safe to call when no dialog was ever shown or it is already closed, because both null and
	 * isShowing are checked.
	 */
	private void dismissLoginDialog() {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes all activities and consumes the event instead of returning to a previous
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishAllActivities();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class LoginCallback implements UserCallback {
		@Override
		public void onResult(ResponseParser parser,
				String errorMsg, Object data) {

			dismissLoginDialog();
			if (parser.error == 0) {
				handler.sendMessage(handler.obtainMessage(
						ActivityHandler.LOGIN_SUCCESS, parser.content));
			} else {

				handler.sendMessage(handler.obtainMessage(
						ActivityHandler.ACTIVATE_FAILED, parser.error));
			}
		}
	}

	/**
	 * Packs the error code into arg1 and the message into obj, so onVerifyCodeResult gets both
	 * without boxing.
	 */
	private class VerifyCodeCallback implements UserCallback {
		@Override
		public void onResult(ResponseParser parser,
				String errorMsg, Object data) {
			Message msg = handler.obtainMessage(
					ActivityHandler.VERIFY_CODE_RESULT, parser.error, 0,
					errorMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Holds the activity only through a WeakReference so queued messages do not keep a destroyed
	 * activity alive; messages that arrive after it is collected are dropped.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<FC_2138_GskLoginActivity> activityRef;

		public static final int LOGIN_SUCCESS = 0;
		public static final int REGISTER_USERINFO_SUCCESS = 1;
		public static final int ACTIVATE_FAILED = 2;
		public static final int VERIFY_CODE_RESULT = 3;

		public ActivityHandler(FC_2138_GskLoginActivity activity) {
			activityRef = new WeakReference<FC_2138_GskLoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FC_2138_GskLoginActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case LOGIN_SUCCESS:
					// obj carries parser.content, the raw response body that onLoginSuccess parses
					// as JSON.
					activity.onLoginSuccess(msg.obj.toString());
					break;
				case REGISTER_USERINFO_SUCCESS:
					activity.openFinishInfo();
					break;
				case ACTIVATE_FAILED:
					// obj is the boxed error code from a callback, turned back into an int through
					// its string form.
					activity.showErrorToast(Integer.parseInt(msg.obj
							.toString()));
					break;
				case VERIFY_CODE_RESULT:
					activity.onVerifyCodeResult(msg.arg1, (String) msg.obj);
				default:
					break;
				}
			}
		}
	}

	/**
	 * One instance watches the phone, password and confirmation fields, so an edit to any of them
	 * re-checks the whole form. Only the two password fields affect the button state; the phone
	 * number is checked on tap in onClick.
	 */
	private class RegisterInputWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			registerPhoneEdit.getText().toString();
			String pwd = registerPwdEdit.getText().toString();
			String pwd_again = registerPwdAgainEdit.getText().toString();

			// The button is enabled first and each failing check below disables it. For example,
			// "abc123" with confirmation "abc12" shows the mismatch text and leaves it disabled,
			// while an empty confirmation just clears its message and disables it.
			boolean canSubmit = true;

			activateButton.setEnabled(true);

			if ("".equals(pwd)) {
				pwdValidText.setText("");
				activateButton.setEnabled(false);
			} else {
				if (!InputValidator.isValidPassword(pwd)) {
					pwdValidText
							.setText(getString(R.string.pwd_error_toast));
					canSubmit = false;
					activateButton.setEnabled(false);
				} else {
					pwdValidText.setText("");
				}
			}

			if ("".equals(pwd_again)) {
				pwdAgainValidText.setText("");
				activateButton.setEnabled(false);
			} else {
				if (!pwd.equals(pwd_again)) {
					pwdAgainValidText
							.setText(getString(R.string.register_pwd_not_cosistent));
					canSubmit = false;
					activateButton.setEnabled(false);
				} else {
					pwdAgainValidText.setText("");
				}
			}
			if (canSubmit) {
				if (!"".equals(pwd) && !"".equals(pwd_again)) {
					if (!pwd.equals(pwd_again)) {

						if (registerPwdEdit.isFocused()) {
							pwdValidText
									.setText(getString(R.string.register_pwd_not_cosistent));
							activateButton.setEnabled(false);
						}
						if (registerPwdAgainEdit.isFocused()) {
							pwdAgainValidText
									.setText(getString(R.string.register_pwd_not_cosistent));
							activateButton.setEnabled(false);
						}
					}
				}
			}
		}
	}
	/**
	 * Returns true when there is no current user, or when any of city code, district code, store
	 * name, real name, license or ID card is empty. That result sends the user to the
	 * profile-completion screen instead of the main screen.
	 */
	private boolean isUserInfoIncomplete() {
		CustomerInfo customerInfo = UserManager.getInstance(this).getCurrentUser();
		if (customerInfo != null) {
			String mCityCode = customerInfo.getCityCode();
			String mDistrictCode = customerInfo.getDistrictCode();
			String mStoreName = customerInfo.getStoreName();
			String mRealName = customerInfo.getRealName();
			String mLicense = customerInfo.getLicense();
			String mIdCard = customerInfo.getIdCard();
			return TextUtils.isEmpty(mCityCode) || TextUtils.isEmpty(mDistrictCode) || TextUtils.isEmpty(mStoreName)
					|| TextUtils.isEmpty(mRealName) || TextUtils.isEmpty(mLicense) || TextUtils.isEmpty(mIdCard);
		}
		return true;
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.login_btn){
			KeyboardUtil.hideSoftKeyboard(activity);
			radioGroup.setBackgroundResource(R.drawable.bg_login_radio_right);
			
			loginScroll.setVisibility(View.GONE);
			registerScroll.setVisibility(View.VISIBLE);
		}
		if(checkedId == R.id.register_btn){
			KeyboardUtil.hideSoftKeyboard(activity);
			radioGroup.setBackgroundResource(R.drawable.bg_login_radio_left);
			loginScroll.setVisibility(View.VISIBLE);
			registerScroll.setVisibility(View.GONE);
		}
	}
}
