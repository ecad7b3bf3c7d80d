/*
 * Login form fragment: the input must pass as a phone or an email, the password must pass
 * validation, and the password is hashed and sent with UserManager.requestSms. The host activity
 * is captured in onCreate, and views are wired in onCreateView through bindViews. On success it
 * may send a local broadcast, sets RESULT_OK, then either moves on or goes back depending on the
 * channel and on whether the returned customer has a gender. On failure it shows an error dialog
 * whose layout and text depend on the channel and the error code.
 */
package net.zenvotro.wincrm.frame.membermgr.sign.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.libadapter.wintimeline.WinTimeLineHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.main.AdvertActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2142_ForgetPassword;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2143_ForgetPassword;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

	/**
	 * Tag written to the log when the login response cannot be parsed as JSON.
	 */
	private String TAG = LoginFragment.class.getSimpleName();

	private EditText phoneEdit;
	private EditText passwordEdit;
	/**
	 * Taken from getActivity in onCreate, before onCreateView runs, so every listener can use it.
	 */
	private Activity activity;
	private ProgressDialog progressDialog;

	private void bindViews(View view) {

		TextView forgetPwdTextView = (TextView) view.findViewById(R.id.login_tv_forget_password);
		forgetPwdTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// System-dialog and baby channels open FC_2143_ForgetPassword and others open
				// FC_2142_ForgetPassword; both get "pfc" set to "FC_2132".
				WinStatUtils.addEvent(activity, "FC-2132-ForgetPwd", FeedbackMessages.getMessage(
						"FC-2132-ForgetPwd"));
				Intent intent = new Intent(activity, FC_2142_ForgetPassword.class);
				if (ChannelChecks.isSystemDialogChannel() || ChannelChecks.isBabyChannel()) {
					intent = new Intent(activity, FC_2143_ForgetPassword.class);
				}
				intent.putExtra("pfc", "FC_2132");
				NaviEngine.doJumpForward(activity, intent);
			}
		});

		Button loginButton = (Button) view.findViewById(R.id.login_btv_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String phoneNum = phoneEdit.getText().toString();
				String pwd = passwordEdit.getText().toString();

				// The account text passes if it is either a valid phone or a valid email; a bad
				// account and a bad password show the same message.
				if (!InputValidator.isValidPhone(phoneNum) && !InputValidator.isValidEmail(phoneNum)) {
					DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
					options.message = getString(R.string.login_invalid_userinfo);
					DialogFactory.createOneButtonDialog(activity, options);
				} else if (!InputValidator.isValidPassword(pwd)) {
					DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
					options.message = getString(R.string.login_invalid_userinfo);
					DialogFactory.createOneButtonDialog(activity, options);
				} else {
					// The keyboard is hidden before login shows its progress dialog.
					KeyboardUtil.hideSoftKeyboard(activity);
					WinStatUtils.addEvent(activity, "FC-2132-Login",
							FeedbackMessages.getMessage("FC-2132-Login"));
					login(phoneNum, pwd);
				}
			}
		});

		// The fields are looked up after the listeners are set; this works because the listeners
		// read them only when clicked.
		phoneEdit = (EditText) view.findViewById(R.id.phonenumeditext);
		passwordEdit = (EditText) view.findViewById(R.id.passwordeditext);
	}

	private void login(String phoneNum, String pwd) {
		// The dialog is indeterminate and cancelable; it is cancelled when a non-null response
		// arrives.
		progressDialog = ProgressDialog.show(activity, getResources().getText(R.string.login_pd_title), getResources()
				.getText(R.string.login_pd_message), true, true);
		// The password is trimmed, then hashed unless it already has the expected length. On SHA-1
		// channels any length other than 40 goes through sha1; elsewhere any length other than 32
		// goes through md5. Example: "abc123" (length 6) is hashed, while a 32-character input on
		// a non-SHA-1 channel is sent unchanged.
		String password = "";
		if (pwd != null) {
			password = pwd.trim();
			if (ChannelChecks.isSha1PasswordChannel()) {
				if (password.length() != 40) {
					password = BaseRequest.sha1(password);
				}
			} else if (password.length() != 32) {
				password = BaseRequest.md5(password);

			}
		}
		UserManager.getInstance(activity).requestSms(
				phoneNum.trim(),
				password,
				new UserCallback() {
					@Override
					public void onResult(ResponseParser response, String extra, Object reqExtra) {

						// All result handling, including closing the progress dialog, sits inside
						// this non-null check.
						if (null != response) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.cancel();
							}
							if (response.error == 0) {
								// The broadcast is sent only when the host intent has the "login
								// finished" extra set to true.
								if (activity.getIntent().getBooleanExtra("login finished", false)) {
									LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login finished"));
								}
								// The result is set before navigating, so it is in place when this
								// activity finishes.
								activity.setResult(Activity.RESULT_OK);
								// 如果没有完成个人信息录入，则跳转至选择角色页面
								if (ChannelChecks.isBabyChannel()) {
									// Baby channel: a customer with an empty gender goes to the
									// role-choice screen if the helper returns a class, and
									// nowhere if it returns null; otherwise AdvertActivity opens.
									// Both jumps finish this activity.
									if (isCustomerIncomplete(response)) {
										Class c = WinTimeLineHelper.getChoiceRoleActivity(activity);
										if (c != null) {
											Intent intent = new Intent(activity, c);
											NaviEngine.doJumpForwardFinish(activity, intent);
										}
									} else {
										Intent intent = new Intent(activity, AdvertActivity.class);
										NaviEngine.doJumpForwardFinish(activity, intent);
									}
								} else {
									// Every other channel simply returns to the previous screen.
									NaviEngine.doJumpBack(activity);
								}
							} else {
								if (ChannelChecks.isSystemDialogChannel()) {
									// On system-dialog channels a custom layout is built on the
									// main thread with a fixed title. The tv_msg text is replaced
									// only when ErrorCodes gives a non-empty message.
									UtilsThread.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											final String error = ErrorCodes
													.getErrorMessage(activity, response.error);
											View view = LayoutInflater.from(WinCRMApp.getAppContext()).inflate(
													R.layout.wincrm_dlg_ejoy365s_system_layout, null);
											Button bt_commit = (Button) view.findViewById(R.id.bt_commit);
											if (!TextUtils.isEmpty(error)) {
												((TextView) view.findViewById(R.id.tv_msg)).setText(error);
											}
											((TextView) view.findViewById(R.id.tv_title))
													.setText(activity.getString(R.string.login_failed_tip));
											DialogFactory.showViewDialog(activity, view, bt_commit);
										}
									});
								} else if (response.error == 102100) {// 用户名密码错误
									// This code gets the same invalid-userinfo text as the local
									// validation failures.
									DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
									options.message = getString(R.string.login_invalid_userinfo);
									DialogFactory.createOneButtonDialog(activity, options);
								} else {
									// A non-empty mapped message replaces the server's extra, and
									// a literal "failure" becomes login_failed_msg. Example: an
									// unmapped code with extra "failure" shows login_failed_msg.
									String message = ErrorCodes.getErrorMessage(activity, response.error);
									if (!TextUtils.isEmpty(message)) {
										extra = message;
									}
									if ("failure".equals(extra)) {
										extra = activity.getString(R.string.login_failed_msg);
									}
									DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
									options.message = extra;
									DialogFactory.createOneButtonDialog(activity, options);
								}
							}
						}
					}
				});
	}

	/**
	 * Returns true only when the "customer" array exists and its first element has an empty
	 * gender; a missing key gives false. Any JSONException, such as malformed content, an empty
	 * array or a missing gender field, is logged and gives false, which leads to AdvertActivity.
	 */
	private boolean isCustomerIncomplete(ResponseParser response) {
		try {
			JSONObject json = new JSONObject(response.content);
			if (json.has("customer")) {
				JSONArray customers = json.getJSONArray("customer");
				json = new JSONObject(customers.getString(0));
				String gender = json.getString("gender");
				return TextUtils.isEmpty(gender);
			} else {
				return false;
			}
		} catch (JSONException e) {
			Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the returned view to
		// the container.
		View view = inflater.inflate(R.layout.wincrm_acvt_mmbr_fc_2132_loginfragment, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
}
