/*
 * Login screen that sends the entered name and password through UserManager and opens the main
 * screen when login works. onCreate loads the layout, reads the "logintype" extra and creates the
 * callback and handler before wiring the views. The static LoginCallback posts each result as
 * message 10 to the shared handler, which closes the progress dialog and either shows the returned
 * text in a dialog or jumps forward. Code-login channels call loginWithCode instead of login and
 * blank the back title.
 */
package net.zenvotro.wincrm.frame.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

public class EnterPriseLogin extends WinStatBaseActivity {

	private Button loginButton;
	private EditText nameInput;
	private EditText passwordInput;
	private int loginType;
    private Context context;
	
	private LoginCallback callback;
	private UserManager userManager;

	private TitleBarView titleBar;
	private ProgressDialog progressDialog;
	/**
	 * Static so the static LoginCallback can reach it; each onCreate replaces it, so results go to
	 * the newest instance.
	 */
	private static Handler handler;

/**
 * Has to run after setContentView, because findViewById returns views only once the layout is set.
 */
public void onSuccess() {
		
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(loginClickListener);
		nameInput = (EditText) findViewById(R.id.input_name);
		passwordInput = (EditText) findViewById(R.id.input_password);
		setupTitleBar();
	}

	public void setupTitleBar() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		View.OnClickListener backListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				NaviEngine.doJumpBack(EnterPriseLogin.this);
			}
		};
		titleBar.setBackListener(backListener);
		titleBar.setTitle(getString(R.string.login_label));
		if (ChannelChecks.isCodeLoginChannel()) {
			titleBar.setBackTitle("");
		}
	}
		
	View.OnClickListener loginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String name = nameInput.getText().toString();
			String password = passwordInput.getText().toString();
			
			// Empty fields stop here with a dialog, and no request or progress dialog is started.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
				DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
				options.message = getString(R.string.login_invalid_userinfo);
				DialogFactory.createOneButtonDialog(context, options);
				return;
			}
			
			showProgressDialog();
			if (ChannelChecks.isCodeLoginChannel()) {
				userManager.loginWithCode(name, password, "60", callback);
			} else {
				// loginType is -1 when the launching intent had no "logintype" extra.
				userManager.login(name, password, callback, loginType);
			}

		}
	};
    protected void showProgressDialog() {
        // Cancelable is true, so the user can close the dialog while the request is still running;
        // dismissProgressDialog then does nothing.
        progressDialog = ProgressDialog.show(
            context, null,
            getResources().getString(R.string.login_pd_message),
            true, true);
    }
    
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
	
	public void jumpForward() {
        Logger.timeTraceInMain();
		NaviEngine.doJumpForwardFinish(
				this, ResourceBase.getMainIntent(getApplicationContext()));
	}

    @Override
    public void onCreate(Bundle bundle) {
        // Called before super.onCreate and setContentView, as window features must be requested
        // before content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        
        setContentView(R.layout.wincrm_acvt_cmmn_login_layout);
        // Set before the listeners can run, since the dialogs they open use this context.
        context = this;
		Intent i = getIntent();
		if(i != null){
			loginType = i.getIntExtra("logintype", -1);
		}
		callback = new LoginCallback();
        userManager = UserManager.getInstance(context);
        // Handler() binds to the current thread's looper, so results are handled on the main
        // thread whatever thread the callback ran on.
        handler = new LoginHandler(this);
        onSuccess();
    }
	
    private static class LoginCallback implements UserCallback {
        @Override
        public void onResult(ResponseParser rp, String orderCode, Object caller) {
            // arg1 carries the error code and obj the orderCode string, which becomes the error
            // dialog's message.
            Message message = handler.obtainMessage(10);
            message.arg1 = rp.error;
            message.obj = orderCode;
            handler.sendMessage(message);
        }
    }
    
    private static class LoginHandler extends Handler {
    	/**
    	 * Weak reference so that a pending message doesn't keep a closed activity alive; if it has
    	 * been collected, the message is dropped.
    	 */
    	private final WeakReference<EnterPriseLogin> activityRef;
        public LoginHandler(EnterPriseLogin activity) {
        	activityRef = new WeakReference<>(activity);
		}
        
        @Override
        public void handleMessage(Message msg) {
            EnterPriseLogin activity = activityRef.get();
            if (activity != null) {
            	switch (msg.what) {
            	case 10:
            		activity.dismissProgressDialog();
            		// A non-zero error keeps the user on this screen with a dialog; zero opens the
            		// main screen and finishes this one.
            		boolean bErrorCheck = msg.arg1 != 0;
            		if (bErrorCheck) {
            			DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            			options.message = (String) msg.obj;
            			DialogFactory.createOneButtonDialog(activity, options);
            		} else {
            			activity.jumpForward();
            		}
            		break;

            	default:
            		break;
            	}
            }
        }
    }

}
