/*
 * A combined sign-in and registration screen, where a radio tab shows either the login scroll view
 * or the registration scroll view. Login first makes sure a navi JSON is stored: if none is
 * stored, requestNavi sends request -1 through RequestManager, NaviSyncListener posts the reply to
 * SafeHandler, and handleSyncResult saves it and calls login. login hashes the password and calls
 * UserManager.requestSms, and LoginCallback routes the outcome through postResult to
 * handleLoginResult. Registration chains two calls: requestRegistrationBrief answers through
 * InviteCallback and uiHandler (what 1), then requestSms answers through RegisterCallback (what
 * 2). The request listener registered in onCreate under requestId is removed in onDestroy.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.wincrm.R;
import net.zenvotro.toast.ToastHelper;

public class FC_2139_CommonLoginActivity extends WinStatBaseActivity implements OnCheckedChangeListener { 
    
	public static final String TAG = FC_2139_CommonLoginActivity.class.getSimpleName();
	
	/**
	 * Shared by both flows; login and the second registration step both call requestSms on it.
	 */
	private UserManager userManager;   //manager for login
	
	/**
	 * Sends the navi request; the listener for requestId is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private RequestManager requestManager;
	/**
	 * getNaviJson returning null makes the login button fetch navi first; saveNavi stores the
	 * fetched content.
	 */
	private ChannelConfig userInfo;
	private NaviSyncListener syncListener;

	/**
	 * A SafeHandler created in onCreate; it receives what 2 messages from NaviSyncListener.
	 */
	private Handler handler;
	/**
	 * Set to this in onCreate so the anonymous listeners and inner classes can use it as their
	 * Context.
	 */
	private Activity activity;
	
	private Button loginButton;
	
	private LoginCallback loginCallback;
	
	/**
	 * Shown by login and cancelled at the start of handleLoginResult.
	 */
	ProgressDialog loginDialog;
	/**
	 * The "pfc" string extra of the launching intent, passed as the third argument of setPageInfo.
	 */
	private String loginPfcExtra;
	
	private EditText phoneEdit;
	private EditText passwordEdit;
	
	/**
	 * Shown by requestNavi and dismissed when handleSyncResult runs.
	 */
	private ProgressDialog waitDialog;
	/**
	 * Generated once in onCreate; it both keys the listener registration and is passed to
	 * sendRequest.
	 */
	private int requestId;
	
	/**
	 * Passed as the "pfc" extra to the forgot-password screen.
	 */
	private String loginPfc;
	
	private RadioGroup tabGroup;
	private ScrollView loginView;
	private ScrollView registerView;
	
	/**
	 * A no-op watcher attached to the two login fields.
	 */
	protected EmptyWatcher emptyWatcher = new EmptyWatcher();
	private String registerPfcCode; //页面唯一码
	private String registerPfc;   //进入页面时所在导航页面的唯一码
	private UserCallback registerCallback;
	private UserCallback registerResultCallback;
	private RegisterHandler uiHandler;
	private Button activateButton;
	private EditText registerPhoneEdit;
	private EditText registerPwdEdit;
	private EditText registerPwdAgainEdit;//“再输入一遍”的EditText
	private RegisterWatcher registerWatcher = new RegisterWatcher();
	private TextView registerPhoneError;//手机号码下面的错误提示
	private TextView registerPwdError;//确认密码下面的错误提示
	private TextView registerPwdAgainError; //“再输入一遍”下面的错误提示

	/**
	 * Becomes true once the registration request returns 0, before the SMS step is sent.
	 */
	private boolean registerPending;
	/**
	 * Becomes true only when the SMS step also returns 0; the success dialog sets RESULT_OK only
	 * in that case.
	 */
	private boolean registerSucceeded;
	private ProgressDialog registerDialog;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity; postResult runs login results on it.
	 */
	private Handler mainHandler = new Handler();
	
	// Sets up the title bar and its back action.
	private void initTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setBackListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the caller set the boolean "login finished" extra, leaving through the back
				// button broadcasts "login canceled" locally before jumping back.
				if (activity.getIntent().getBooleanExtra("login finished", false)) {
					Intent intent = new Intent("login canceled");
		    		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
				NaviEngine.doJumpBack(activity);
			}
		});
		titleBar.setTitle(getString(R.string.login_label));
	}
	
	/**
	 * Shows a cancellable, indeterminate progress dialog, normalises the password, then starts the
	 * request.
	 */
	private void login(String phone, String pwd) {
		loginDialog = ProgressDialog.show(activity, getResources().getText(R.string.login_pd_title),
				getResources().getText(R.string.login_pd_message), true, true); 
		
		if (pwd != null) {
            pwd = pwd.trim();
            // The hash depends on the channel. A value already 40 characters long (SHA-1 channel)
            // or 32 characters long (MD5 channel) is sent unchanged. For example, an 8-character
            // password on an MD5 channel is hashed, while a 32-character entry is passed through
            // as is.
            if (ChannelChecks.isSha1PasswordChannel()) {
                if (pwd.length() != 40) {
                    pwd = BaseRequest.sha1(pwd);
                }
            }else {
                if (pwd.length() != 32) {
                    pwd = BaseRequest.md5(pwd);
                }
            }
        }else {
            // A null password is sent as an empty string.
            pwd = "";	
        }
		
		// The phone is trimmed; the reply arrives in LoginCallback.
		userManager.requestSms(phone.trim(), pwd, loginCallback);
	}
	
	/**
	 * Turns the server code into a message. Code 0 uses server_err_code_0, and other codes are
	 * looked up in ErrorCodes. If the lookup gives an empty text, the server's own message is
	 * used. A null parser is ignored, so the progress dialog stays up until the user cancels it.
	 */
	private class LoginCallback implements UserCallback {
		@Override
		public void onResult(ResponseParser parser, String message, Object tag) {
			if(parser != null) {
				String result = null;
				if(parser.error == 0) {
					 result = activity.getString(R.string.server_err_code_0);
				} else {
					 result = ErrorCodes.getErrorMessage(activity, parser.error);
				}
				String error = TextUtils.isEmpty(result) ? message : result;
				// Hands the code and text to handleLoginResult through mainHandler.
				postResult(parser.error, error);
			}
		}
	}
	
	/**
	 * The dialog ignores outside touches; the reply comes back through NaviSyncListener as request
	 * -1.
	 */
	private void requestNavi() {
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(this.getApplicationInfo().labelRes);
		waitDialog.setMessage(getString(R.string.waiting_promote));
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.show();
		String shopAddress = ConfigProperties.getInstance().getProperty("NAVI_ADDRESS");
		// The request type -1 here matches the only case NaviSyncListener handles; the address
		// comes from the NAVI_ADDRESS config property.
		requestManager.sendRequest(requestId, -1, shopAddress, null, false);
	}
	
	/**
	 * Code 0 means success; any other code shows the message in a one-button dialog.
	 */
	private void handleLoginResult(int result, Object message) {
	    try{
		if (loginDialog != null && loginDialog.isShowing()) {
		    loginDialog.cancel();
		}
		switch (result) {
		    case 0:
		    	boolean loginSuccess = userManager.isLoggedIn(false);
				String loginSuccessInfo = activity.getString(R.string.login_success_msg);
				String successInfo = loginSuccess ? activity.getString(R.string.login_success_msg) : loginSuccessInfo;
				
				ToastHelper.showMessage(activity, successInfo);
				// The result is set before jumping back so the caller receives RESULT_OK; the
				// "login finished" broadcast is sent only when the launching intent asked for it.
				setResult(RESULT_OK);
				
				NaviEngine.doJumpBack(activity);
				if(activity.getIntent().getBooleanExtra("login finished", false)) {
					Intent intent = new Intent("login finished");
		    		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
				break;
		    default:
				// The literal message "failure" is replaced with login_failed_msg; any other text
				// is shown unchanged.
				String warning = (String) message;
				String failErrorInfo = activity.getString(R.string.login_failed_msg);
				warning = "failure".equals(message) ? failErrorInfo : warning;
				DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
				options.message = warning;
				DialogFactory.createOneButtonDialog(activity, options);
				break;
		    }
	    }catch(Exception e){
	    	Logger.timeTraceArgs(new String[]{TAG,e.getMessage()});
	    }		
	}
	
	/**
	 * Runs on SafeHandler with arg1 0 (message is the navi content) or 1 (message is the error
	 * text).
	 */
	public void handleSyncResult(int result, Object message) {
	    try{
		if (waitDialog != null && waitDialog.isShowing()) {
		    waitDialog.dismiss();
		}
		
		switch (result) {
		case 0:
		    // After storing navi, it proceeds straight to login with the current field text.
		    String navi = (String) message;
		    userInfo.saveNavi(navi);
		    String phone = phoneEdit.getText().toString();
		    String pwd = passwordEdit.getText().toString();
		    login(phone, pwd);
		    break;
		// A network failure shows a fixed error dialog; the error text from the listener is not
		// displayed.
		case 1:
		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.error_promote)
			.setMessage(R.string.network_failure_promote);
		    builder.setPositiveButton(getString(R.string.confirm_promote), 
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
		    });
		    builder.create().show();
		    break;
		default:
		    break;
		}
	    }catch(Exception e){
	    	Logger.timeTraceArgs(new String[]{TAG,e.getMessage()});
	    }
	}
		
	// Submits the registration form.
	private void submitRegister() {
		// The last argument is false, so the dialog cannot be cancelled by the user;
		// RegisterHandler or handleRegisterResult closes it.
		registerDialog =  ProgressDialog.show(this, getResources().getText(R.string.login_pd_title),
												getResources().getText(R.string.reg_pd_message), true, false);
		String pfcCode = "";
        // The invite code is optional; any exception while reading it leaves pfcCode as an empty
        // string.
        EditText regPfc = (EditText) findViewById(R.id.user_register_invide_code);
        
        try {
        	pfcCode = regPfc.getText().toString().trim();
        }catch (Exception e){
        	Logger.timeTraceError(e);
        }
        
        // Unlike login, the password is always hashed here, with no length check.
        String pwd = registerPwdEdit.getText().toString().trim();
        if (pwd != null) {                      
            if (ChannelChecks.isSha1PasswordChannel()) {
                pwd = BaseRequest.sha1(pwd);
            }else{
                pwd = BaseRequest.md5(pwd);
            }
        }
		// The phone is trimmed and the second argument is null; the reply goes to InviteCallback
		// and then to uiHandler as what 1.
		userManager.requestRegistrationBrief(registerPhoneEdit.getText().toString().trim(), null, pwd, "", pfcCode, "", "", registerCallback);
		
	}

	/**
	 * Queues handleLoginResult on mainHandler with the code and text.
	 */
	public void postResult(final int result, final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleLoginResult(result, (Object) message);
			}
		});
	}

 	@Override
    public void onBackPressed() {
 		// Same local "login canceled" broadcast as the title-bar back action, so both exits notify
 		// listeners alike.
 		if (activity.getIntent().getBooleanExtra("login finished", false)) {
			Intent intent = new Intent("login canceled");
    		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
 		super.onBackPressed();
	}
     	
	/**
	 * Handles only request -1. A null errorMsg means success and sends what 2 with arg1 0 and the
	 * response content; otherwise it sends arg1 1 with the error text.
	 */
	private class NaviSyncListener implements ChannelListener {
	    @Override
	    public void onResponse(int request, int result, ResponseParser resp, String errorMsg) {
		switch (request) {
		case -1:
		    if (errorMsg == null) {
		        handler.sendMessage(handler.obtainMessage(2, 0, 0, resp.content));
		        Logger.debugObjects(new Object[]{TAG,"we sync the navi is: " + resp.content});
		        break;
		    }
		    handler.sendMessage(handler.obtainMessage(2, 1, 0, errorMsg));
		    break;
		default:
		    break;
		}
	    }
	}

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep it alive. It
	 * routes what 2 to handleSyncResult and what 1 to handleLoginResult.
	 */
	@SuppressLint("HandlerLeak")
	private final static class SafeHandler extends Handler {
    	private WeakReference<FC_2139_CommonLoginActivity> activityRef;

    	public SafeHandler(FC_2139_CommonLoginActivity activity){
    		activityRef = new WeakReference<FC_2139_CommonLoginActivity>(activity);
    	}

		@Override
		public void handleMessage(Message msg) {
			final FC_2139_CommonLoginActivity activity = activityRef.get();
			switch (msg.what) {
			case 2:
			    activity.handleSyncResult(msg.arg1, msg.obj);
			    break;
			case 1:
			    activity.handleLoginResult(msg.arg1, msg.obj);
			    break;
			default:
			    break;
			}
		}
	    }

	/**
	 * Created in onCreate. what 1 carries the registration reply from InviteCallback, and what 2
	 * carries the SMS-step reply from RegisterCallback.
	 */
	private class RegisterHandler extends Handler {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {  
	            case 1:  
	            	handleRegisterResult(msg.arg1, (String) msg.obj);  
	            	break;  
	            	
	            case 2:
	            	if (registerDialog != null && registerDialog.isShowing()) {
		        		registerDialog.cancel();
	            	}
	            	
	            	// arg1 0 marks full success, so the dialog's confirm sets RESULT_OK. A failed
	            	// SMS step after an accepted registration (registerPending true) still shows
	            	// the success dialog, but without RESULT_OK. If both fail, nothing is shown
	            	// beyond closing the progress dialog.
	            	if(msg.arg1 == 0) {
	            		registerSucceeded = true;
	            		showRegisterSuccess(getString(R.string.register_success_only));
	            	}else {
	            		if(registerPending) {
		            		showRegisterSuccess(getString(R.string.register_success_only));
		            	}
	            	}
	            	break;
	            	
	            default:
	            	break;
	        }  
	    }
	}
	
	/**
	 * Code 0 means registration was accepted. It then sends requestSms with the same hashing rules
	 * as login, leaving the progress dialog open until the what 2 reply. Any other code closes the
	 * dialog and toasts the server message.
	 */
	private void handleRegisterResult(int result, String message) {
	    try {
		switch (result) {  
	        case 0:
	        	registerPending = true;
		    	String pwd = registerPwdEdit.getText() != null ? registerPwdEdit.getText().toString():null;
            	
    			if (pwd != null) {
	                pwd = pwd.trim();
	                if (ChannelChecks.isSha1PasswordChannel()) {
	                    if (pwd.length() != 40) {
	                        pwd = BaseRequest.sha1(pwd);
	                    }
	                }else{
	                    if (pwd.length() != 32) {
	                        pwd = BaseRequest.md5(pwd);
	                    }
	                }
	            } else{
	                pwd = "";
	            }
	            
		    	// The reply goes to RegisterCallback and then to uiHandler as what 2.
		    	userManager.requestSms(registerPhoneEdit.getText().toString().trim(), pwd, registerResultCallback);
		    	break;
		    	
	        default:  
	        	if (registerDialog != null && registerDialog.isShowing()) {
	        		registerDialog.cancel();
	        	}
	        	ToastHelper.showMessage(this, message);
		    	break;  
		}
	    }catch(Exception e){
	    	Logger.timeTraceArgs(new String[]{TAG,e.getMessage()});
	    }
	}
	
	public void showError(String info) {
		DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
		option.message = info;
		DialogFactory.createOneButtonDialog(activity,option);
	}

	/**
	 * The dialog text is always register_success_only. Confirming sets RESULT_OK only when
	 * registerSucceeded is true, then jumps back either way.
	 */
	private void showRegisterSuccess(String info) {
		DialogFactory.OneButtonOptions option = new DialogFactory.OneButtonOptions();
		option.message = getString(R.string.register_success_only);
		option.onConfirm=new Runnable() {
					@Override
					public void run() {
						if(registerSucceeded)
						{
							FC_2139_CommonLoginActivity.this.setResult(RESULT_OK);
						}
						
						NaviEngine.doJumpBack(activity);
					}
				};
		 
		DialogFactory.createOneButtonDialog(activity,option);
	}

	/**
	 * Forwards parser.error as arg1 and the message as obj, with what 1.
	 */
	public class InviteCallback implements UserCallback{
		@Override
    	public void onResult(ResponseParser parser, String message, Object tag) {
    		Message msg = uiHandler.obtainMessage(1, parser.error, 0, message);  
    		uiHandler.sendMessage(msg);
    	}	
    }
    
    /**
     * Same forwarding as InviteCallback, but with what 2.
     */
    public class RegisterCallback implements UserCallback{

		@Override
		public void onResult(ResponseParser parser, String message, Object tag) {
			Message msg = uiHandler.obtainMessage(2, parser.error, 0, message);  
    		uiHandler.sendMessage(msg);
		}
    	
    }

	/**
	 * Runs after every edit to any of the three registration fields. It starts with the button
	 * enabled and disables it on any failed check. The button stays enabled only when the phone is
	 * valid and both passwords are non-empty, valid and equal.
	 */
	private class RegisterWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			String phone = registerPhoneEdit.getText().toString();
			String pwd = registerPwdEdit.getText().toString();
			String pwdAgain = registerPwdAgainEdit.getText().toString();
			boolean immediately = true;
			activateButton.setEnabled(immediately);

			// An empty field clears its error without showing a message. The password checks run
			// only once the phone is valid.
			if("".equals(phone)) {
				registerPhoneError.setText("");
				immediately = false;
				activateButton.setEnabled(immediately);
			} else if(!InputValidator.isValidPhone(phone)) {
				registerPhoneError.setText(getString(R.string.register_mobile_num_err));
				immediately = false;
				activateButton.setEnabled(immediately);
			} else {
				registerPhoneError.setText("");
				
				if("".equals(pwd)) {
					registerPwdError.setText("");
					immediately = false;
					activateButton.setEnabled(immediately);
				}else if(!InputValidator.isValidPassword(pwd)) {
					registerPwdError.setText(getString(R.string.register_pwd_least_len));
					immediately = false;
					activateButton.setEnabled(immediately);
				} else {
					registerPwdError.setText("");
				}
				
				if("".equals(pwdAgain)) {
					registerPwdAgainError.setText("");
					immediately = false;
					activateButton.setEnabled(immediately);
				}else if(!InputValidator.isValidPassword(pwdAgain)) {
					registerPwdAgainError.setText(getString(R.string.register_pwd_least_len));
					immediately = false;
					activateButton.setEnabled(immediately);
				} else {
					registerPwdAgainError.setText("");
				}
				
				// On a mismatch the button is disabled, and the error text goes under whichever
				// password field has focus. For example, with "abc123" and "abc124" while typing
				// in the second field, the error appears under that field.
				if(immediately && !"".equals(pwd) && !"".equals(pwdAgain) && !pwd.equals(pwdAgain)) {
					activateButton.setEnabled(false);
					if(registerPwdEdit.isFocused()) {
						registerPwdError.setText(getString(R.string.register_pwd_not_cosistent));
						immediately = false;
						activateButton.setEnabled(immediately);
					}
					
					if(registerPwdAgainEdit.isFocused()) {
						registerPwdAgainError.setText(getString(R.string.register_pwd_not_cosistent));
						immediately = false;
						activateButton.setEnabled(immediately);
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}

	/**
	 * Accepts text changes and does nothing with them.
	 */
	private static class EmptyWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Request code 10 returning RESULT_OK passes RESULT_OK on and closes this screen.
        if( 10 == requestCode) {  
            if(resultCode == RESULT_OK) {  
            	FC_2139_CommonLoginActivity.this.setResult(RESULT_OK);
        		NaviEngine.doJumpBack(activity);
            }  
        }
    } 
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Shows one form and hides the other; any other checked id leaves both views unchanged.
		if(checkedId == R.id.login_btn) {
			loginView.setVisibility(View.VISIBLE);
			registerView.setVisibility(View.GONE);
		} else if(checkedId == R.id.register_btn){
			loginView.setVisibility(View.GONE);
			registerView.setVisibility(View.VISIBLE);
		}
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since window features have to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_mmbr_fc_2139_login_layout);
		
		activity = this;
		
		loginCallback = new LoginCallback();
		
		userInfo = ChannelConfig.getInstance(this);
	    requestManager = RequestManager.getInstance(this);
	    // The id is generated and the listener registered before any click can call requestNavi.
	    requestId = RequestManager.generateRequestId();
	    
	    syncListener = new NaviSyncListener();
	    
	    handler = new SafeHandler(this);
	    requestManager.registerListener(requestId, syncListener);

	    userManager = UserManager.getInstance(activity);
		
		loginPfc = "FC_2139";  //导航唯一码
		Intent intent = getIntent();
		if (intent != null) {
			loginPfcExtra = intent.getStringExtra("pfc");  //用于记录上级导航唯一码
		}
		 
		setPageInfo(loginPfc, null, loginPfcExtra);// 统计
	    setPageDescription(getString(R.string.login_label));// 统计
	    initTitleBar();
	    
	    TextView titleTv = (TextView) findViewById(R.id.login_tv_forget_password);
	    titleTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WinStatUtils.addEvent(activity, "FC-2139-ForgetPwd", FeedbackMessages.getMessage("FC-2139-ForgetPwd"));
				Intent intent = new Intent(activity, FC_2142_ForgetPassword.class);
				intent.putExtra("pfc", loginPfc);
				NaviEngine.doJumpForward(activity, intent);
			}
	    	
	    });
	    
	    loginButton = (Button) findViewById(R.id.login_btv_login);
		loginButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With no stored navi, a click only fetches navi, and handleSyncResult then logs
				// in. Otherwise the first field accepts either a phone number or a user name, and
				// both invalid cases show the same error dialog.
				if (userInfo.getNaviJson() == null){
					requestNavi();
				}else {
					String phone = phoneEdit.getText().toString();
					String pwd = passwordEdit.getText().toString();
					
					boolean isPhoneNumValid = InputValidator.isValidPhone(phone);
    		        boolean isValid;
    		        
    		        if(isPhoneNumValid) {
    		        	isValid = true;
    		        } else {
    		        	isValid = InputValidator.isValidUserName(phone);
    		        }
    		        
    		        if(isValid) {
    		        	boolean isPwdValid = InputValidator.isValidPassword(pwd);
    	    		    if (!isPwdValid) {  //密码检查不通过
    	    		    	showError(getString(R.string.login_invalid_userinfo));
    		    		} else {  //密码检查通过
    		    			KeyboardUtil.hideSoftKeyboard(activity);
    		    			WinStatUtils.addEvent(activity, "FC-2139-"+"Login", FeedbackMessages.getMessage("FC-2139-"+"Login"));
    		    			login(phone, pwd);
    		        }
    		        }else {
    		        	showError(getString(R.string.login_invalid_userinfo));
    		        }
				}
			}
		});
	    
	    phoneEdit = (EditText) findViewById(R.id.phonenumeditext);
	    phoneEdit.addTextChangedListener(emptyWatcher);
	    passwordEdit = (EditText) findViewById(R.id.passwordeditext);
	    passwordEdit.addTextChangedListener(emptyWatcher);
	    
	    
		// Registration state is set up here. The second setPageInfo and setPageDescription calls
		// use the registration page code and label.
		registerCallback = new InviteCallback();
		registerResultCallback = new RegisterCallback();
		uiHandler = new RegisterHandler();
		registerPending = false;
		registerSucceeded = false;
			
		activity = this;			
		registerPfcCode = "FC_2113";  //导航唯一码
		if (intent != null) {
			registerPfc = intent.getStringExtra("pfc");  //用于记录上级导航唯一码
		}
		 
		setPageInfo(registerPfcCode, null, registerPfc);// 统计
	    setPageDescription(getString(R.string.login_btv_register));// 统计
	    initTitleBar();
	    
	    activateButton = (Button) findViewById(R.id.activate_btv_active);
		activateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				WinStatUtils.addEvent(activity, "FC-2113-"+"Registe", FeedbackMessages.getMessage("FC-2113-"+"Registe"));
				KeyboardUtil.hideSoftKeyboard(activity);
				submitRegister();
			}
		});
		// The button starts disabled until RegisterWatcher enables it.
		activateButton.setEnabled(false);

		registerPhoneEdit = (EditText) findViewById(R.id.activate_edv_phonenum);
		registerPhoneError = (TextView) findViewById(R.id.activate_edv_phonenum_valid);
		registerPhoneEdit.addTextChangedListener(registerWatcher);
		
		registerPwdEdit = (EditText) findViewById(R.id.activate_edv_pwd);
		registerPwdError = (TextView) findViewById(R.id.activate_edv_pwd_valid);
		registerPwdEdit.addTextChangedListener(registerWatcher);
		
		registerPwdAgainEdit = (EditText) findViewById(R.id.activate_edv_pwd_again);
		registerPwdAgainError = (TextView) findViewById(R.id.active_tv_pwd_again_valid);
		registerPwdAgainEdit.addTextChangedListener(registerWatcher);
	    
	    tabGroup = (RadioGroup) findViewById(R.id.radiogroup);
	    // This activity handles tab changes in onCheckedChanged, which toggles loginView and
	    // registerView.
	    tabGroup.setOnCheckedChangeListener(this);
	    
	    loginView = (ScrollView) findViewById(R.id.login);
	    registerView = (ScrollView) findViewById(R.id.register);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    requestManager.unregisterListener(requestId);
	}
}
