/*
 * Lets a logged-in user change their password. initViews wires the button to submit(), which
 * validates the three fields, may first check credentials with a MobileLoginRequest depending on
 * the channel, and then calls modifyPassword. modifyPassword sends the change, hashing the
 * passwords by channel. Replies come back through ResultListener or an inline listener as a what=1
 * message on messageHandler, which calls handleModifyResult. On success the session ends, saved
 * login prefs are removed and exitToLogin picks the channel's login screen; a failure shows the
 * error, and the weakPwd extra turns backing out into a logout.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.common.MainTabActivity;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileLoginRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.usermgr.UserRequestManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.box2.BoxRequest.ResponseListener;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.ActivityStack;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.storage.PrefStore;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;

import org.json.JSONObject;

import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;

public class FC_2160_ModifyPassword extends ResourceDownloaderBaseActivity {

    private static final String TAG = FC_2160_ModifyPassword.class.getSimpleName();

    private EditText etOldPwd;

    private EditText etNewPwd;

    private EditText etConfirmPwd;

    private Button btnModify;

    /**
     * Set by submit() from the old-password field and read later by the async callbacks that call
     * modifyPassword, so it must be filled before any request goes out.
     */
    public String oldPassword = null;     // 原密码

    /**
     * Set by submit() only after the new password passes every local check; the delayed callbacks
     * read it when they send the change.
     */
    public String newPassword = null;

    /**
     * Always this activity, assigned in onCreate; inner listeners use it as the context for
     * dialogs, the loading spinner and navigation.
     */
    private ResourceDownloaderBaseActivity activityContext;

    /**
     * Single callback for change replies, created in onCreate; modifyPassword uses it even when a
     * different listener is passed in.
     */
    protected ResultListener resultListener;
    /**
     * Built in onCreate on the UI thread, so messages posted from network callbacks are handled on
     * that thread.
     */
    private Handler messageHandler;            // 异步处理,
    /**
     * Always "FC_2160"; passed to setPageInfo and as the "pfc" extra when onResume opens the login
     * page.
     */
    private String pageCode;
    private String pfc;
    /**
     * Defaults to true; only when the caller passes false, or weakPwd is set, does the page set
     * its own title, back handler and page info.
     */
    private boolean isFrom393 = true;
    /**
     * Read from the "weakPwd" extra; when true, backing out or dismissing a failed change logs the
     * user out instead of just leaving the page.
     */
    private boolean weakPwd = false;      // 是否密码强度弱

    /**
     * Wraps any UserCallback reply into message what=1, with the parser's error code in arg1 and
     * the raw body in obj; MessageHandler reads exactly these fields.
     */
    private class ResultListener implements UserCallback {

        @Override
        public void onResult(ResponseParser responseParser, String responseBody, Object extra) {
            int status = responseParser.error;
            Message msg = messageHandler.obtainMessage(1, status, 0, responseBody);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Only what=1 is dispatched; any other message is ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case 1:
                handleModifyResult(msg.arg1, (String)msg.obj);
                break;
            }
        }
    }

    /**
     * Status 0 means success; any other value is looked up in ErrorCodes for the dialog text. The
     * body argument is not read here. The spinner is dismissed first, and any exception is only
     * logged.
     */
    private void handleModifyResult(int status, String body) {

        try {
            dismissLoading();
            if(status == 0) {  // 修改成功
                String msgSuccess = null;
                // The success text depends on the channel; both branches show a one-button dialog.
                if (ChannelChecks.usesAlternateSuccessText()) {
                    msgSuccess = getString(R.string.modify_pwd_modify_success2);
                }
                else {
                    msgSuccess = getString(R.string.modify_pwd_modify_success);
                }
                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                options.message = msgSuccess;
                // exitToLogin gets false because the session is already ended just below, before
                // the user can tap the button.
                options.buttonCallback = new Runnable() {
                    @Override
                    public void run() {
                        exitToLogin(false); // 提示密码修改成功, 跳转到登陆界面
                    }
                };

                DialogFactory.createOneButtonDialog(activityContext, options);

                // Logout runs as soon as the dialog is shown, not on tap, so the session and saved
                // credentials are gone even if the dialog stays open.
                UserManager.getInstance(this).forceLogout(this);
                MsgCenter.send(this, MsgType.MSG_LOGOUT);

                // Removes the stored password, registration password and auto-login flag from the
                // "login"/"settings" store; commit() then writes the removals.
                PrefStore prefStore = new PrefStore(this, "login", "settings");
                prefStore.remove("pwd"); // 清除缓存中的密码
                prefStore.remove("reg_pwd");
                prefStore.remove("auto_login");

                prefStore.commit();

            } else {
                String errMsg = ErrorCodes.getErrorMessage(status) + "";
                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                options.message = errMsg;
                options.buttonCallback = new Runnable() {
                    @Override
                    public void run() {
                        // For a forced weak-password change, a failure ends in logout; otherwise
                        // all three fields are cleared so the user starts over.
                        if (weakPwd) {
                            logoutAndExit();
                        }
                        else {
                            etOldPwd.setText("");
                            etNewPwd.setText("");
                            etConfirmPwd.setText("");
                        }
                    }
                };

                DialogFactory.createOneButtonDialog(activityContext, options);
            }

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: empty old password,
     * empty new password, the letter-and-digit rule on channels that require it, the general
     * password rule, Chinese characters on retail channels, then the confirmation match. After
     * that, one of three channel paths leads to modifyPassword.
     */
    private void submit() {
        // With no current user, nothing is validated or sent.
        boolean loginV3 = userManager.getCurrentUser() == null ? false : true;
        if (!loginV3) {
            // 若登录失效，则重新登录
            NaviEngine.doJumpToLogin(activityContext, -1);
        } else {

            oldPassword = etOldPwd.getText().toString();
            if (TextUtils.isEmpty(oldPassword)) {
                ToastHelper.showMessage(this, R.string.modify_pwd_et_old);
                return;
            }
            newPassword = etNewPwd.getText().toString();
            if (TextUtils.isEmpty(newPassword)) {
                ToastHelper.showMessage(this, R.string.modify_pwd_et_new);
                return;
            }
            // The letter-and-digit rule runs before isValidPassword, so on these channels its
            // message is the one the user sees first.
            if (ChannelChecks.requiresAlphanumericPassword() && !InputValidator.hasDigitAndLetter(newPassword)) {
                ToastHelper.showMessage(this, R.string.modify_pwd_input_check_numadchar);
                return;
            }
            if (!InputValidator.isValidPassword(newPassword)) {
                ToastHelper.showMessage(this, R.string.modify_pwd_input_check);
                return;
            }
            // Only retail dealer and saler channels reject Chinese characters, and they check the
            // old password as well as the new one.
            if((ChannelChecks.isRetailDealer() || ChannelChecks.isRetailSaler()) && 
                    (InputValidator.containsChinese(newPassword) || InputValidator.containsChinese(oldPassword))){//密码不能含有中文字
                ToastHelper.showMessage(this, R.string.modify_pwd_not_contain_chinese);
                return;
            }
            String pwdCon = etConfirmPwd.getText().toString();
            // A mismatch clears only the confirm field and keeps the old and new entries.
            if (!newPassword.equals(pwdCon)) {
                ToastHelper.showMessage(this, R.string.modify_pwd_same_check);
                etConfirmPwd.setText("");
                // The pre-check request is built from trimmed field text, while modifyPassword
                // later receives the untrimmed oldPassword and newPassword saved above.
                return;
            }else if(ChannelChecks.isAdvisorChannel() || ChannelChecks.isOldPwdVerifyChannel()){
                // 先验证原密码，再修改密码
                MobileLoginRequest request = new MobileLoginRequest(this,
                        etOldPwd.getText().toString().trim(),
                        etNewPwd.getText().toString().trim());
                request.setListener(new BaseRequest.ProtocolListener() {
                    @Override
                    public void onProtocolResult(int id, final ResponseParser parser, String body) {
                        // Code 0 shows the spinner and sends the change; the five listed codes
                        // show their error text in a plain alert posted to the main thread; any
                        // other code does nothing and leaves the page as it was.
                        switch (parser.error) {
                        case 0:
                            showLoading(activityContext, 
                            getString(R.string.modify_pwd_modify_waiting));
                            modifyPassword(oldPassword, newPassword, resultListener);
                            break;
                        case 149005:
                        case 149101:
                        case 149102:
                        case 149103:
                        case 149104:
                            UtilsThread.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(FC_2160_ModifyPassword.this);
                                    builder.setMessage(ErrorCodes.getErrorMessage(parser.error));
                                    builder.setPositiveButton(getText(R.string.confirm_promote), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                            break;
                        default:
                            break;
                        }
                    }
                }) ;
                request.send(true) ;
            } else if (ChannelChecks.isRetailSaler() || ChannelChecks.isRetailDealer()) {
            	MobileLoginRequest request = new MobileLoginRequest(activityContext, userManager.getCurrentUser().getMobile(), etNewPwd.getText().toString().trim());
                request.setListener(new BaseRequest.ProtocolListener() {
                    @Override
                    public void onProtocolResult(int arg0, final ResponseParser parser, String arg2) {
                        if (parser.error == 0) {
                            UtilsThread.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(activityContext, 
                                    getString(R.string.modify_pwd_modify_waiting));
                                    modifyPassword(oldPassword, newPassword, resultListener);
                                }
                            });
                        } else {
                            UtilsThread.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    String message = ErrorCodes.getErrorMessage(parser.error);

                                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                                    options.message = message;
                                    DialogFactory.createOneButtonDialog(activityContext, options);
                                }
                            });
                        }
                    }
                });
                request.send(true);
            } else {
                showLoading(activityContext, 
                        getString(R.string.modify_pwd_modify_waiting));
                modifyPassword(oldPassword, newPassword, resultListener);
            }
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {

        dismissLoading();       // 关闭狂转的圈圈
    }

    /**
     * In colar mode the change goes through requestAccountInfo with the customer id and the plain
     * passwords, and the JSON reply becomes a what=1 message; if there is no current user, no
     * request is sent. In every other mode the passwords are hashed by channel and sent through
     * userManager.
     */
    protected void modifyPassword(final String oldPwd, final String newPwd, UserCallback resultListener) {
        if(CycleConfig.isColarMode()) {
            CustomerInfo customerInfo = UserManager.getInstance(this).getCurrentUser();
            if (customerInfo != null) {
                UserRequestManager.getInstance(this).requestAccountInfo(customerInfo.getCustomerId(), oldPwd, newPwd, new ResponseListener() {
                    @Override
                    public void onResult(int id, int status, String body) {
                        try {
                            JSONObject json = new JSONObject(body);
                            // A missing errorCode defaults to -1, so such a reply counts as a
                            // failure; info.msg is passed as the body.
                            int errorCode = json.getJSONObject("info").optInt("errorCode", -1);
                            String msg = json.getJSONObject("info").optString("msg");
                            Message theMsg = messageHandler.obtainMessage(1, errorCode, 0, msg);
                            messageHandler.sendMessage(theMsg);
                        } catch (Exception ex) {
                            Message theMsg = messageHandler.obtainMessage(1, -1, 0, getString(R.string.modify_pwd_modify_fail));
                            messageHandler.sendMessage(theMsg);
                        }
                    }
                });
            }
        } else {
            // Hashing precedence: the SHA-1 channel wins, medical and shared-account channels send
            // plain text, and every other channel sends the MD5 of both passwords.
            String op = oldPwd;
            String np = newPwd;
            if (ChannelChecks.isSha1PasswordChannel()) {
                op = BaseRequest.sha1(oldPwd);
                np = BaseRequest.sha1(newPwd);
            }
            else if (!ChannelChecks.isMedicalChannel() && !ChannelChecks.isSharedAccountChannel()) {
                op = BaseRequest.md5(oldPwd);
                np = BaseRequest.md5(newPwd);
            }
            // 始终使用本页的结果回调
            userManager.requestCurrentUserInfo(op, np, this.resultListener);
        }
    }

    /**
     * onCreate uses this layout only for channels that none of its special cases match; subclasses
     * override it.
     */
    protected int getLayoutId() {
        return R.layout.wincrm_acvt_mmbr_modify_pwd_layout;
    }

    /**
     * forceLogout ends the session first; the success path passes false because it has already
     * logged out. The channel checks are tried in order and only the first match navigates, so a
     * channel that matches several checks takes the earliest branch.
     */
    protected void exitToLogin(boolean forceLogout) {
        if (forceLogout) {
            UserManager.getInstance(this).forceLogout(this);
            MsgCenter.send(this, MsgType.MSG_LOGOUT);
        }
        if (ChannelChecks.isStackResetChannel()) {
            // 跳转到登录界面
            Intent loginIntent = new Intent(this, FC_2139_Login_FragmentActivity.class);
            ActivityStack.finishAll();
            NaviEngine.doJumpForward(this, loginIntent);
        }
        else if (ChannelChecks.isMainTabChannel()) {
            // Opens the current main tab activity's class first, then the login screen on top of
            // it.
            NaviEngine.doJumpForward(this, new Intent(this, MainTabActivity.getCurrentActivity().getClass()));
            Intent intent = new Intent(this, FC_2139_Login_FragmentActivity.class);
            NaviEngine.doJumpForward(this, intent);
        }
        else if (ChannelChecks.isSha1PasswordChannel()) {
            NaviEngine.doJumpToLogin(activityContext, -1);
        }
        else if (ChannelChecks.isRetailSaler() || ChannelChecks.isRetailDealer()) {
            ActivityStack.finishAll();
            Intent login = new Intent(this, StartFragmentActivity.class);
            login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NaviEngine.doJumpForwardFinish(this, login);
        }
        else if (ChannelChecks.isPatientChannel() || ChannelChecks.isMedicalChannel()) {
            // These channels also reset the remembered-password flag, account and password prefs
            // before the login screen opens.
            Preferences.putBoolean(this, "remmber_pwd_tag", false);
            Preferences.putString(this, "account", "");
            Preferences.putString(this, "password", "");
        	Intent intent = new Intent(this, FC_File_Distribute_LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NaviEngine.doJumpForwardFinish(this, intent);
        } else if (ChannelChecks.isSharedAccountChannel()) {
            // The saved account name is read here to blank its entry in the
            // "winbase_shared_account" prefs, which must happen before the account pref itself is
            // blanked below.
            Preferences.putStringInNamedPrefs(this, Preferences.getString(this, "account"), "", "winbase_shared_account");
            Preferences.putString(this, "account", "");
            Preferences.putString(this, "password", "");
            Intent intent = WinLibInitHelper.getLoginIntent(this, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NaviEngine.doJumpForwardFinish(this, intent);
        } else if (ChannelChecks.isLibLoginChannel()) {
            Preferences.putBoolean(this, "remmber_pwd_tag", false);
            Preferences.putString(this, "account", "");
            Preferences.putString(this, "password", "");
            Intent intent = WinLibInitHelper.getLoginIntent(this, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NaviEngine.doJumpForwardFinish(this, intent);
        } else if (ChannelChecks.requiresAlphanumericPassword()) {
            // If the class cannot be loaded, the stack trace is printed and no navigation happens.
            try {
				Intent intent = new Intent(this, Class.forName("com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity"));
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            NaviEngine.doJumpForwardFinish(this, intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        } else {
            // The fallback only steps back from the current main tab activity.
            NaviEngine.doJumpBack(MainTabActivity.getCurrentActivity());
        }
        
    }

    /**
     * Must run after setContentView, since it looks up views in the layout chosen in onCreate.
     */
    public void initViews() {
        titleBar = (TitleBarView)findViewById(R.id.title_bar);
        if(!isFrom393 || weakPwd){
        	titleBar.setTitle(getString(R.string.modify_password));
        	titleBar.setBackListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        		    // The positive button is the "no" text and the negative button the "yes" text;
        		    // only the negative choice logs out.
        		    if (weakPwd) {
		                DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
		                options.message = getString(R.string.change_back_to_login);
		                options.positiveText = getString(R.string.no_to_login);
		                options.negativeText = getString(R.string.yes_to_login);
		                options.negativeCallback = new Runnable() {
		                    public void run() {
		                        logoutAndExit();
		                    }
		                };
        		        DialogFactory.createMessageDialog(activityContext, options);
        		    }
        		    else {
        		        NaviEngine.doJumpBack(activityContext);
        		    }

        		}
        	});
        }

        etOldPwd = (EditText)findViewById(R.id.modify_pwd_edv_old_pwd);
        etNewPwd = (EditText)findViewById(R.id.modify_pwd_edv_pwd1);
        etConfirmPwd = (EditText)findViewById(R.id.modify_pwd_edv_pwd2);
        btnModify = (Button)findViewById(R.id.modify_pwd_btv_modify);
        // Hides the keyboard and records a stats event before submitting.
        btnModify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                KeyboardUtil.hideSoftKeyboard(activityContext);
                WinStatUtils.addEvent(activityContext, "FC-2160-ResetPwd",
                    FeedbackMessages.getMessage("FC-2160-ResetPwd"));
                submit();

            }
        });

    }

    /**
     * Forces logout, then runs the channel's login routing; subclasses may replace this.
     */
    protected void logoutAndExit() {
        exitToLogin(true);
    }

    /*
     * 用于获取调用startactivityforresult的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 2 is the login page opened from onResume; if the user comes back without logging
        // in, this page closes.
        if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                NaviEngine.doJumpBack(activityContext);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Alphanumeric and old-password-verify channels always get layout2, because they are
        // checked before the other channel groups.
        if (!ChannelChecks.requiresAlphanumericPassword() && !ChannelChecks.isOldPwdVerifyChannel()) {
            if (ChannelChecks.isMainTabChannel() || ChannelChecks.isStackResetChannel() || ChannelChecks.isSharedAccountChannel()) {
                setContentView(R.layout.wincrm_acvt_mmbr_modify_pwd_layout3);
            }
            else if (ChannelChecks.isRetailDealer() || ChannelChecks.isRetailSaler()) {
                setContentView(R.layout.wincrm_acvt_mmbr_modify_pwd_layout_winretail);
            }
            else {
                setContentView(getLayoutId());
            }
        } else {
            setContentView(R.layout.wincrm_acvt_mmbr_modify_pwd_layout2);
        }
        // These fields must be set before initViews and before any request, because the listeners
        // and handler use them.
        activityContext = this;
        userManager = UserManager.getInstance(this);
        messageHandler = new MessageHandler();
        resultListener = new ResultListener();
        pageCode = "FC_2160";

        Intent intent = getIntent();
        weakPwd = intent.getBooleanExtra("weakPwd", false);
        if(intent != null){
            pfc = intent.getStringExtra("pfc");
            isFrom393 = intent.getBooleanExtra("isFrom393", true);
        }
        // With the default extras (isFrom393 true, weakPwd false) no page info or title is set
        // here.
        if(!isFrom393 || weakPwd){
            autoLoad = false;
            setPageInfo(pageCode, null, pfc);
            setPageDescription(getString(R.string.modify_title_label));
        }
        initViews();
        if(!isFrom393 || weakPwd){
            setPageInfoWithExtra("FC_CHANGE_PASSWORD",
                    null,
                    null,
                    this.getString(R.string.modify_password));
        }
    }

    /**
     * Back either shows the weak-password logout prompt or leaves the page; the method returns
     * false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (weakPwd) {
                DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                options.message = getString(R.string.change_back_to_login);
                options.positiveText = getString(R.string.no_to_login);
                options.negativeText = getString(R.string.yes_to_login);
                options.negativeCallback = new Runnable() {
                    public void run() {
                        logoutAndExit();
                    }
                };
                DialogFactory.createMessageDialog(activityContext, options);
            }
            else {
                NaviEngine.doJumpBack(activityContext);
            }
        }
        return false;
    }

    /**
     * This runs each time the page comes back to the front, so a session lost in the meantime
     * sends the user to FC_2132_Login for result code 2.
     */
    @Override
    public void onResume() {

        super.onResume();
        titleBar.setBackBtnVisiable(View.VISIBLE);

        // The flag passed to isLoggedIn is true only for the alphanumeric and authorized-login
        // channels.
        boolean loginV3 = userManager.isLoggedIn(ChannelChecks.requiresAlphanumericPassword() || ChannelChecks.isAuthorizedLoginChannel());

        // The long channel list exempts those channels from this redirect; for them, a missing
        // session is handled in submit().
        if (!loginV3 && !ChannelChecks.requiresAlphanumericPassword() && !ChannelChecks.isStackResetChannel() && !ChannelChecks.isMainTabChannel() 
        		&& !ChannelChecks.isMedicalChannel() && !ChannelChecks.isPatientChannel() && !ChannelChecks.isSharedAccountChannel()
        		&& !ChannelChecks.isRetailDealer() && !ChannelChecks.isRetailSaler() && !ChannelChecks.usesAlternateSuccessText()) {

            Intent toLoginIntent = null;

            toLoginIntent = new Intent(this, FC_2132_Login.class);
            toLoginIntent.putExtra("pfc", pageCode);
            NaviEngine.doJumpForwardWithResult(this,
                    toLoginIntent,
                    2,
                    0);
        }
    }
}
