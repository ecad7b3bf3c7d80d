/*
 * BA login screen: a username and password form whose login call passes the login type taken from
 * the "logintype" extra (-1 if absent). Before the form is used, checkVersion compares the stored
 * version with the app's version name and either jumps straight to the main screen for an existing
 * session or logs out and records the new version. A login result travels from LoginCallback to
 * LoginHandler as message 10 carrying the error code and token. The handler dismisses the progress
 * dialog, then either stores the entered credentials and opens the main screen, or shows a
 * one-button dialog.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.download.notification.DownloadUpdateThread;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2142_ForgetPassword;

/**
 * BA登陆活动界面. <br>
 */
public class FC_BA_LoginActivity extends WinStatBaseActivity {

	/** TAG. */
	private static final String TAG = FC_BA_LoginActivity.class.getSimpleName();
	
	/** 输入用户名. */
    private EditText nameEdit;

    /** 输入密码. */
    private EditText passwordEdit;

    /** 用户管理. */
    private UserManager userManager;

    /** 上下文. */
    private Context context;

    /** 处理. */
    private Handler handler;

    /** 登录CallBack. */
    private LoginCallback loginCallback;

    /** 登录按钮. */
    private Button loginButton;
    /**标题栏*/
    private TitleBarView titleBar;
    
    /** TextView：忘记密码. */
    private TextView forgetPasswordView;

    /** 等待框. */
    private ProgressDialog progressDialog;

    /** 登录类型. */
    private int loginType;

    /**
     * 初始点击监听.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	int id=v.getId();
            if (id == R.id.login) {
                String name = nameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // An empty name or password only shows a warning dialog; no login request is sent.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                	DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
					options.message = getString(R.string.login_invalid_userinfo);
					DialogFactory.createOneButtonDialog(context, options);
                } else {
                	showProgress();
                	// The progress dialog shown here is closed when the handler receives message
                	// 10.
                	userManager.login(name, password, loginCallback, loginType);
                }
            }else if (id == R.id.login_tv_forget_password) {
				
				Intent intent = new Intent(FC_BA_LoginActivity.this, FC_2142_ForgetPassword.class);
				NaviEngine.doJumpForward(FC_BA_LoginActivity.this, intent);
				
			}
        }
    };

    /**
     * 检查版本.
     */
    private void checkVersion() {
        try {
            // The last seen app version is kept in the "versionfile" preference store under the
            // key "version".
            PreferenceStore mPreferenceStore = new PreferenceStore(
                    this, "versionfile");
            String version = mPreferenceStore.getString("version", null);
            String versionCode = AppUtils.getVersionName(getApplicationContext());
            
            // If a version is stored and isNewerVersion reports no newer version, an existing
            // session is kept and the user skips the login form.
            if (!TextUtils.isEmpty(version)
                    && !DownloadUpdateThread.isNewerVersion(version, versionCode) ) {
                if (WinAccountManager.getInstance(this).isLoggedIn()) {
                    setPageEvent(WinAccountManager.getInstance(this).getBaid(null));
                    // 跳转到主页
                    jumpToMain();
                }
            } else {
                // On first run (nothing stored) or after isNewerVersion reports a change, any
                // current session is logged out so the user must log in again.
                if (WinAccountManager.getInstance(this).isLoggedIn()) {
                    WinAccountManager.getInstance(WinCRMApp.getAppContext()).logout();
                }
                
                // Storing the current version name means the next start takes the first branch.
                mPreferenceStore.putString("version", versionCode);
            }
            
        } catch (Exception e) {
            // Any exception is only logged, leaving the login form on screen.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 初始化界面控件.
     */
    public void initViews() {
        // 登陆按钮
        loginButton = (Button) findViewById(R.id.login);
        // 用户名输入框
        nameEdit = (EditText) findViewById(R.id.input_name);
        // 密码输入框
        passwordEdit = (EditText) findViewById(R.id.input_password);
        // TextView：忘记密码按钮
        forgetPasswordView = (TextView) findViewById(R.id.login_tv_forget_password);
        // 登录按钮监听
        loginButton.setOnClickListener(clickListener);
        // 忘记密码
        forgetPasswordView.setOnClickListener(clickListener);
        initTitleBar();
    }

	/**
	 * 初始化标题栏.
	 */
	public void initTitleBar() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
        // 监听器
        View.OnClickListener backListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_LoginActivity.this);
            }
        };

        // 头标题回调
        titleBar.setBackListener(backListener);
        // 设置标题
        titleBar.setTitle(getString(R.string.login_label));
	}
    /**
	 * 显示等待框.
	 */
	protected void showProgress() {
		// The dialog is indeterminate and cancelable, so the user can dismiss it while the login
		// is still running.
		progressDialog =  ProgressDialog.show(context, null, getResources().getString(R.string.login_pd_message), true, true);
	}
    /**
     * 关闭等待框.
     */
    protected void dismissProgress() {
		// The null check covers a dismiss call before any dialog was ever shown.
		if (progressDialog != null&&progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
    /**
     * 跳转到主页
     */
    public void jumpToMain() {
        Logger.timeTraceInMain();

        // The target is the main intent supplied by ResourceBase.
        NaviEngine.doJumpForwardFinish(
                this, ResourceBase.getMainIntent(getApplicationContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_login_layout);

        context = this;
        
        Intent data = getIntent();
        if (data != null) {
        	// A missing "logintype" extra becomes -1.
        	loginType = data.getIntExtra("logintype", -1);    	
        }
          
        // The callback, user manager and handler are created before checkVersion and before any
        // click, because the login path needs all three.
        loginCallback = new LoginCallback();
        userManager = UserManager.getInstance(context);
        handler = new LoginHandler(this);

        initViews();
        checkVersion();
        setPageId("FC_BA_Login");
		setPageDescription("BA登录");// 设置页面描述
    }

    /**
     * 登录的回调.
     */
	private class LoginCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser rsp, final String token, Object userInfo) {
            // Only the error code (arg1) and token (obj) are forwarded; the handler then does the
            // UI work on the thread that created it in onCreate.
            Message msg = handler.obtainMessage(10);
            msg.arg1 = rsp.error;
            msg.obj = token;
            handler.sendMessage(msg);
        }
    }

    @SuppressLint("HandlerLeak")
	private class LoginHandler extends Handler {

        /**
         * The weak reference lets a pending message skip its work once the activity has been
         * collected.
         */
        private final WeakReference<FC_BA_LoginActivity> activityRef;

        public LoginHandler(FC_BA_LoginActivity activity) {
            activityRef = new WeakReference<FC_BA_LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FC_BA_LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 10 :
                	activity.dismissProgress();
                    if (msg.arg1 == 0) {
                    	// If no user info exists yet, a new CustomerInfo is filled with the name
                    	// and password typed in the form and saved as a JSON array string.
                    	CustomerInfo userInfo = userManager.getUserInfo();
                    	if (userInfo == null) {
                    		userInfo = new CustomerInfo();
                    	}
                    	userInfo.setUserName(nameEdit.getText().toString());
                    	userInfo.setPassword(passwordEdit.getText().toString());
                    	UserInfoStore.storeUserInfo(context, CustomerInfo.toJsonArray(userInfo).toString()); 
                    	
                        // The page event is tagged with the BA id from the account manager before
                        // the main screen is opened.
                        setPageEvent(WinAccountManager.getInstance(WinCRMApp.getAppContext()).getBaid(null));
                        activity.jumpToMain();
                    } else {
                    	DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
    					// The failure dialog shows the string that onResult received as its token
    					// argument.
    					options.message = (String)msg.obj;
    					//参数说明：第一个参数为context，第二个参数为对话框参数
    					DialogFactory.createOneButtonDialog(activity, options);
                    }
                    break;
                default :
                    break;
            }
        }
    }
}
