package net.zenvotro.component.common;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

import net.zenvotro.component.R;
import net.zenvotro.winbase.log.Logger;

public class MainTabActivity extends BaseTabActivity  {

    /**
     * Holds the last activity passed to setCurrentActivity. It stays null until then.
     */
    private static Activity currentActivity;

    @Override
    protected void initContentView() {
        Logger.timeTraceInMain();
        setContentView(R.layout.component_acvt_cmmn_fragment_tabs_layout);
        setCurrentActivity(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be opened by a swipe.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Logger.timeTraceInMain();
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Called after the city was switched from the drawer: the screen is built again, so the pages
     * load for the new city code.
     */
    public void onCityChanged() {
        recreate();
    }

}
