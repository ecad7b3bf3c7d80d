/*
 * Base activity that records page-view statistics and enforces a session timeout shared by every
 * screen. Each instance fills a StatEvent through the setPage* helpers, stamps its start time on
 * resume and its end time on pause, and stores it through WinStatUtils when a page id is set. One
 * static main-looper Handler holds a delayed timeout message; resume, touch and onSuccess restart
 * it. When it fires, with logout-on-session configured and user info stored, it sets the
 * shared_session_timeout preference and may show the password dialog. Later resumes show the
 * dialog until a correct password or the exit prompt clears the flag.
 */
package net.zenvotro.winbase.stat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.R;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base activity that records page view statistics and asks for the password
 * again after the session has timed out.
 */
public class WinStatBaseActivity extends Activity {

    private static final String TAG = WinStatBaseActivity.class.getSimpleName();

    /**
     * Whether a page id is set, so that the page view is recorded on pause
     * */
    private boolean pageStarted = false;

    /**
     * Whether this app's task was on top when the activity was paused
     * */
    private boolean wasTopOnPause = true;

    /**
     * Whether this app's task was on top at the latest onResume()
     * */
    private boolean isTopOnResume = true;
    
    /**
     * Value of isTopOnResume from the previous onResume()
     * */
    private boolean wasTopBeforeResume = true;
    
    /**
     * Page view statistics of this activity
     * */
    private StatEvent pageStat;  

    /**
     * Created in onCreate, so the logDebug* helpers work only after onCreate has run.
     */
    private Logger logger;

    // Run on resume when the app came back to the foreground.
    private Runnable onForegroundAction;

    // Run on resume when another app's task is on top.
    private Runnable onBackgroundAction;

    protected void setTextFromResource(int viewId, int resId) {
        setTextById(viewId, getString(resId));
    }

    protected void setClickListener(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    protected void setPageInfo(String id, String name, String param) {
        setPageId(id);
        setPageName(name);
        setPageParam(param);
    }

    protected void setPageInfoWithExtra(String id, String name, String param, String description) {
        setPageInfo(id, name, param);
        setPageDescription(description);
    }
    
    /**
     * Compares the package of the top activity of the most recent running task with this context's
     * package; get(0) requires getRunningTasks to return at least one task.
     */
    public boolean isAppInForeground(Context context) { 
        String packageName = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1)
                       .get(0).topActivity.getPackageName(); 
        return context.getPackageName().equals(packageName); 
    } 

    protected void setTextById(int viewId, String input) {
        TextView txtView = (TextView) findViewById(viewId);
        txtView.setText(input);
    }

    protected void setVisibilityById(int viewId, int vis) {
        View v = findViewById(viewId);
        v.setVisibility(vis);
    }
    
    protected String getTextById(int viewId) {
        TextView txtView = (TextView) findViewById(viewId);
        return txtView.getText().toString();
    }

    /**
     * A null or empty id clears pageStarted, so later pauses stop storing views until a non-empty
     * id is set again; pageStat must already exist, so call this after onCreate.
     */
    public void setPageId(String name) {
        if (!TextUtils.isEmpty(name)) {
            pageStarted = true;
        } else {
            pageStarted = false;
        }
        pageStat.setObjectId(name);
    }

    protected void setPageDescription(String desp) {
        pageStat.setObjectDesc(desp);
    }

    protected void setPageName(String name) {
        pageStat.setObjectCode(name);
    }

    protected void setPageParam(String param) {
        pageStat.setParentObjectCode(param);
    }

    protected void logDebugTouch(String msg) {
        logger.logDebug(getClass().getSimpleName(), msg);
    }

    protected void logDebugCreate(String msg) {
        logger.logVerbose(getClass().getSimpleName(), msg);
    }

    /**
     * Logs at error level, tagged with the concrete subclass name like the other two helpers.
     */
    protected void logDebugResume(String msg) {
        logger.logError(getClass().getSimpleName(), msg);
    }

    /**
     * The account the page's statistics are counted for.
     */
    protected void setPageEvent(String account) {
        pageStat.setUserId(account);
    }

    protected void setPageValue(String value) {
        pageStat.setExtra(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both objects are built before anything else here, so subclasses can call the setPage*
        // and logging helpers right after super.onCreate; each instance gets its own StatEvent.
        logger = new Logger();
        pageStat = new StatEvent(1);
        super.onCreate(savedInstanceState);
        registerActivity(this);
    }
    
    private void registerActivity(Activity ac) {
        ActivityStack.push(ac);
    }
    
    @Override
    protected void onDestroy() {
        // When the last tracked activity is destroyed, pending timeout messages are dropped so no
        // session timeout fires with no screen left, and QUIT_ACTION is broadcast.
        super.onDestroy();
        unregisterActivity(this);
        if(sHandler !=null && ActivityStack.size()==0){
            sHandler.removeCallbacksAndMessages(null);
        }
        if(ActivityStack.size()==0){
            Intent intent=new Intent();
			intent.setAction(QUIT_ACTION);
			sendBroadcast(intent);
        }
        
    }

    private void unregisterActivity(Activity ac) {
        ActivityStack.remove(ac);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Records whether this app's task is on top at pause; onResume treats a false value as a
        // return from another app.
        wasTopOnPause = isAppInForeground(this);
        endPageTimer();
    }

    @Override
    protected void onResume() {
    	
        super.onResume();
        // While the timeout flag is set, every resume shows the password dialog and does not
        // restart the countdown; once onSuccess clears the flag, resumes restart it instead.
        if(Preferences.getBoolean(getApplicationContext(), "shared_session_timeout", false)){
        	showPasswordDialog();
        }else{
        	logDebugTouch("new page, restart the session timer");
        	// Removing before sending keeps a single pending timeout message, so the countdown
        	// restarts from now and posts never stack.
        	sHandler.removeMessages(34888);
        	sHandler.sendMessageDelayed(
        			sHandler.obtainMessage(34888), sessionTimeoutMs);
        }
        // The previous resume's state is shifted before the new one is read. Example: pause while
        // another app is on top (wasTopOnPause false), then resume with this app on top after an
        // earlier on-top resume runs onForegroundAction; if another app's task is on top at
        // resume, onBackgroundAction runs instead.
        wasTopBeforeResume = isTopOnResume;
        isTopOnResume = isAppInForeground(this);
        startPageTimer();
        if (wasTopOnPause == false) {
            if (isTopOnResume == true && onForegroundAction != null
                    && wasTopBeforeResume == true) {
                onForegroundAction.run();
            }
            if (isTopOnResume == false && onBackgroundAction != null) {
                onBackgroundAction.run();
            }
        }
    }

    private void startPageTimer() {
        pageStat.setStartTime(System.currentTimeMillis());
    }

    /**
     * The end time is always stamped, but the event is stored only when pageStarted is set; the
     * same pageStat instance is handed over on each pause, carrying the times of the latest visit.
     */
    private void endPageTimer() {
        pageStat.setEndTime(System.currentTimeMillis());
        if (pageStarted) {
            WinStatUtils.addViewEvent(this, pageStat);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        logDebugTouch("touch event, restart session timer");
        sHandler.removeMessages(34888);
        sHandler.sendMessageDelayed(
        		sHandler.obtainMessage(34888), sessionTimeoutMs);
        return super.onTouchEvent(event);

    }
    public void finishAllActivities() {
        ActivityStack.finishAll();
    }

    /**
     * Shared by all instances; incremented on every confirm click, reset by onSuccess and when a
     * wrong entry leaves no tries and the exit prompt is built.
     */
    private static  int wrongPasswordCount=0;
    
    /**
     * Holds the latest password dialog so a new one replaces it instead of stacking on it.
     */
    private static AlertDialog passwordDialog;
    /**
     * Broadcast action sent when the last tracked activity is destroyed
     * */
    public static final String QUIT_ACTION=AppContext.getContext().getPackageName()+".APPLICATION_QUIT";
    /**
     * Session timeout, ten minutes
     * */
    private static long sessionTimeoutMs = 10 * 60 * 1000L;
    /**
     * Static and bound to the main looper, so one countdown serves every activity and the callback
     * runs on the UI thread; every session post uses what-code 34888.
     */
    private static final Handler sHandler = new Handler(
    		Looper.getMainLooper(),
    		new Handler.Callback() {
    			@Override
    			public boolean handleMessage(Message message) {
    				switch (message.what) {
    				case 34888:
    					Logger.debug(this.getClass().getSimpleName(), "session time out");
                        SharedPreferences personalInfo = AppContext.getContext().getSharedPreferences("personalInfo",Context.MODE_PRIVATE);
                        String userInfo = personalInfo.getString("user_info", "");
                        String logoutSession=ConfigProperties.getInstance().getPropertyOrDefault("LOGOUT_SESSION", "0");
                        // Acts only when LOGOUT_SESSION is "1" and user info is stored. The flag
                        // is set even when the app is in the background, so the next onResume
                        // shows the dialog there.
                        if ("1".equals(logoutSession)&&!TextUtils.isEmpty(userInfo)) {
                            if(AppUtils.isAppForeground(AppContext.getContext()))
                            {
                            	showPasswordDialog();
                            }
                            Preferences.putBoolean(AppContext.getContext(), "shared_session_timeout", true);
                        }
    					break;
    				default:
    					break;
    				}
    				return false;
    			}
    		}
    	);
    /**
     * Clears the failure count and the timeout flag, then restarts the countdown from now.
     */
    private static void onSuccess()
    {
        wrongPasswordCount=0;
        Preferences.putBoolean(AppContext.getContext(), "shared_session_timeout", false);
        sHandler.removeMessages(34888);
		sHandler.sendMessageDelayed(
				sHandler.obtainMessage(34888), sessionTimeoutMs);
    }
    /**
     * The builder and the text field use the application context rather than an activity, so the
     * window type is set to a system alert before show(); this lets the static handler show the
     * dialog too.
     */
    private static void showPasswordDialog() {
        
        final EditText inputPasswordEt=new EditText(AppContext.getContext());
        inputPasswordEt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputPasswordEt.setTextSize(18);
        inputPasswordEt.setFocusable(true);
        inputPasswordEt.setHint(ResourceIds.StringIds.getInputPasswordId());

        AlertDialog.Builder builder=new AlertDialog.Builder(AppContext.getContext());
        builder.setCancelable(false);
        builder.setTitle(ResourceIds.StringIds.getReminderTimeOutId());
        builder.setView(inputPasswordEt);
        builder.setPositiveButton(ResourceIds.StringIds.getActivateAppId(), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Counted before checking; a correct entry also increments, but onSuccess then
                // resets the count to zero.
                wrongPasswordCount++;
                String inputedPassword=inputPasswordEt.getEditableText().toString().trim();
                
                
                SharedPreferences personalInfo = AppContext.getContext().getSharedPreferences("personalInfo",Context.MODE_PRIVATE);
                String userInfo = personalInfo.getString("user_info", "");
                try {
                    // Only the first entry of the stored JSON array is checked: the trimmed
                    // input's CryptoUtils.digestHex value is compared with its password, ignoring
                    // case. An empty array or no stored password counts as success. A parse error
                    // is only logged, which leaves the timeout flag set.
                    JSONArray userInfoArray = new JSONArray(userInfo);
                    if (userInfoArray != null && userInfoArray.length() > 0) {
                        String md5Password=userInfoArray.getJSONObject(0).optString("password");
                        if(!TextUtils.isEmpty(md5Password)&&!CryptoUtils.digestHex(inputedPassword).toLowerCase().equals(md5Password.toLowerCase()))
                        {
                            AlertDialog.Builder passwordWrongDialog=new AlertDialog.Builder(AppContext.getContext());
                            passwordWrongDialog.setCancelable(false);
                            
                            // Example: on the fourth wrong entry the count is 4, so 5-4=1 > 0
                            // gives a retry prompt; on the fifth, 5-5=0 gives the exit prompt.
                            if((5-wrongPasswordCount)>0)
                            {
                            	passwordWrongDialog.setMessage(R.string.password_error_pls_input_repeat);
                            	passwordWrongDialog.setPositiveButton(ResourceIds.StringIds.getActivateAppId(), new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry opens a fresh password dialog, which replaces any
                                        // older one that is still showing.
                                        showPasswordDialog();
                                        dialog.dismiss();
                                    }
                                });
                            }else{
                            	wrongPasswordCount=0;
                            	passwordWrongDialog.setMessage(R.string.password_continually_wrong_input_five);
                            	passwordWrongDialog.setPositiveButton(ResourceIds.StringIds.getExsitAppId(), new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    	
                                        dialog.dismiss();
                                    	 // Exit broadcasts the logout action and then calls
                                    	 // onSuccess, so the flag is cleared and the countdown
                                    	 // restarts.
                                    	 Intent intentLogout=new Intent();
                                    	 intentLogout.setAction(ActionNames.getLogoutAction());
                                    	 AppContext.getContext().sendBroadcast(intentLogout);
                                    	 onSuccess();
                                    }
                                });
                            }
                            
                            AlertDialog mAlertDialog=passwordWrongDialog.create();
                            mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            
                            mAlertDialog.show();
                            
                        } else {
                            onSuccess();
                        }
                    } else {
                    	onSuccess();
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
                }
                // The password dialog closes after every confirm click, whatever the outcome; any
                // retry or exit prompt is a separate dialog.
                dialog.dismiss();
            }
        });
        // A dialog still showing from a timeout or an earlier resume is dismissed before the new
        // one is created.
        if (passwordDialog != null && passwordDialog.isShowing()) {
        	passwordDialog.dismiss();
        }
        passwordDialog=builder.create();
        passwordDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        
        passwordDialog.show();
        
    }
}
