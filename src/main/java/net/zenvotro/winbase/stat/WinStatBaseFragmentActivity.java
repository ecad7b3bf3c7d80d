/*
 * FragmentActivity counterpart of the page-view statistics base, without the session timeout or
 * quit broadcast. A StatEvent created in onCreate is filled by the setPage* helpers, timed from
 * resume to pause, and stored through WinStatUtils when a page id is set. Instances join
 * ActivityStack on create and leave it on destroy. showFragment swaps fragments into a container
 * view.
 */
package net.zenvotro.winbase.stat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.event.StatEvent;

public class WinStatBaseFragmentActivity extends FragmentActivity{

    private static final String TAG = WinStatBaseFragmentActivity.class.getSimpleName();
    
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

    private Logger logger;

    // Run on resume when the app came back to the foreground.
    private Runnable onForegroundAction;

    // Run on resume when another app's task is on top.
    private Runnable onBackgroundAction;

    protected void setPageInfo(String id, String name, String param) {
        setPageId(id);
        setPageName(name);
        setPageParam(param);
    }
    /**
     * Uses the package of the top activity of the most recent running task; get(0) requires at
     * least one running task.
     */
    public boolean isAppInForeground(Context context) {
        String packageName = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1)
                       .get(0).topActivity.getPackageName();
        return context.getPackageName().equals(packageName);
    }

    /**
     * A null or empty id stops views being stored on pause; pageStat exists only after onCreate.
     */
    protected void setPageId(String name) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger = new Logger();
        // Built before super.onCreate, so subclasses can set page info right after calling it.
        pageStat = new StatEvent(1);
        super.onCreate(savedInstanceState);
        registerActivity(this);
    }

    private void registerActivity(Activity ac) {
        ActivityStack.push(ac);
    }

    @Override
    protected void onDestroy() {
        // Destroying the last instance here sends no quit broadcast and touches no session timer.
        super.onDestroy();
        unregisterActivity(this);
    }

    private void unregisterActivity(Activity ac) {
        ActivityStack.remove(ac);
    }


    @Override
    protected void onPause() {
        // Read before super.onPause; a false value marks that the user left for another app, which
        // onResume checks.
        wasTopOnPause = isAppInForeground(this);
        super.onPause();
        endPageTimer();
    }

    @Override
    protected void onResume() {
        // Example: with wasTopOnPause false, a resume on top after an on-top resume runs
        // onForegroundAction, and a resume while another app's task is on top runs
        // onBackgroundAction.
        wasTopBeforeResume = isTopOnResume;
        isTopOnResume = isAppInForeground(this);
        super.onResume();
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
     * The end time is always stamped; the event is stored only when a page id was set.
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
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }

    /**
     * Creates the fragment through its no-argument constructor by reflection, so the class must be
     * a Fragment with an accessible no-argument constructor; any other class throws
     * ClassCastException. A contentId of 0 builds the fragment but commits nothing. Instantiation
     * and access failures are only logged.
     */
    protected void showFragment(int contentId, Class<?> fragmentClass,
            Bundle args) {
        try {
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            if (contentId != 0) {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0).replace(contentId, fragment).commit();
            }
        } catch (InstantiationException ie) {
            Logger.timeTraceArgs(new String[] {TAG, ie.getMessage()});
        } catch (IllegalAccessException ia) {
            Logger.timeTraceArgs(new String[] {TAG, ia.getMessage()});
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
		}
    }
    
}
