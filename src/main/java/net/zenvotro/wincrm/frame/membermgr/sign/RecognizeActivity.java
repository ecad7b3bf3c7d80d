/*
 * Form that sends a password, phone, email and name to UserManager.requestUserSurvey and reports
 * the outcome as a toast. On each resume the current user is checked: without one, the button is
 * disabled; with one, the phone field is filled with that user's mobile. ResultCallback turns the
 * response into a Message with the error code in arg1 and the extra string in obj, and sends it to
 * ResultHandler. The handler was built on the main thread, so onRecognizeResult runs there,
 * dismisses the progress dialog and picks the success or failure toast.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

public class RecognizeActivity extends WinStatBaseActivity {

	private Button recognizeButton;

	private ProgressDialog progressDialog;

	private EditText phoneEdit;

	private EditText emailEdit;

	private EditText nameEdit;

	private EditText pwdEdit;

	private UserManager userMgr;

	private ResultCallback resultCallback;

	/**
	 * Set to this in onCreate; used as the Context for dialogs, toasts and back navigation.
	 */
	private Activity activity;

	/**
	 * The message 'what' value; handleMessage does not check it.
	 */
	private static final int RECOGNIZE_RESULT = 0x01;

	/**
	 * Built in onCreate with the no-arg Handler constructor, so it is bound to the main thread's
	 * Looper and delivers results there.
	 */
	private Handler handler;

	/**
	 * All three callbacks are empty, so attaching this watcher to the four fields reacts to no
	 * edits.
	 */
	private static class NoopTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private NoopTextWatcher textWatcher = new NoopTextWatcher();

	/**
	 * All four values are trimmed and passed in the order password, phone, email, name; the dialog
	 * shown here is dismissed in onRecognizeResult.
	 */
	protected void recognize() {

		progressDialog = ProgressDialog.show(activity, null, getString(R.string.discriminating));

		userMgr.requestUserSurvey(pwdEdit.getText().toString().trim(),
				phoneEdit.getText().toString().trim(), emailEdit.getText().toString().trim(),
				nameEdit.getText().toString().trim(), resultCallback);
	}

	/**
	 * Dismisses the dialog only if it is still showing. Example: errorCode 0 shows
	 * discriminate_succ, while any other value, such as 1 or -1, shows discriminate_fail.
	 */
	protected void onRecognizeResult(int errorCode, String content) {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		switch (errorCode) {
		case 0:
			ToastHelper.showMessage(activity, R.string.discriminate_succ);
			break;
		default:
			ToastHelper.showMessage(activity, R.string.discriminate_fail);
			break;
		}
	}

	private void initTitleBar() {
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
		titleBarView.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(activity);
			}
		});
		titleBarView.setTitle(getString(R.string.activate_btv_recognize));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; Android throws if a feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wincrm_acvt_prod_recognize_member_layout);
		initTitleBar();

		activity = this;

		recognizeButton = (Button) findViewById(R.id.activate_btv_recognize);
		recognizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recognize();
			}
		});

		phoneEdit = (EditText) findViewById(R.id.activate_edv_phonenum);
		phoneEdit.addTextChangedListener(textWatcher);
		
		emailEdit = (EditText) findViewById(R.id.activate_edv_email);
		emailEdit.addTextChangedListener(textWatcher);
		
		pwdEdit = (EditText) findViewById(R.id.activate_edv_input_pwd);
		pwdEdit.addTextChangedListener(textWatcher);
		
		nameEdit = (EditText) findViewById(R.id.activate_edv_user_name);
		nameEdit.addTextChangedListener(textWatcher);

		// 在主线程中处理识别结果
		handler = new ResultHandler();

		// userMgr and resultCallback are ready once onCreate ends, before any button click can
		// reach recognize.
		userMgr = UserManager.getInstance(this);
		resultCallback = new ResultCallback();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. A null user shows login_not_loaded and disables the button, so
		// recognize cannot start without a current user.
		CustomerInfo user = userMgr.getCurrentUser();
		if (user == null) {
			ToastHelper.showMessage(activity, R.string.login_not_loaded);
			recognizeButton.setEnabled(false);
		} else {
			phoneEdit.setText(user.getMobile());
			recognizeButton.setEnabled(true);
		}
		
	}

	/**
	 * This may be called off the main thread, so it touches no views and only sends the error code
	 * and extra string to the handler; arg2 is always 0.
	 */
	private class ResultCallback implements UserCallback {

		@Override
		public void onResult(ResponseParser response, String extra, Object reqExtra) {
			Message message = handler.obtainMessage(RECOGNIZE_RESULT, response.error, 0, extra);
			handler.sendMessage(message);
		}
	}

	private class ResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// obj is always the extra String, because ResultCallback is the only sender to this
			// handler in this class.
			onRecognizeResult(msg.arg1, (String) msg.obj);
		}
	}

}
