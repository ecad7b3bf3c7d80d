package net.zenvotro.wincrm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.zenvotro.component.common.BaseTabActivity;
import net.zenvotro.component.common.tabmanager.TabManager;
import net.zenvotro.component.common.tabspec.FCPageController;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.frame.common.FV_1000_ListView;
import net.zenvotro.wincrm.frame.common.FV_1002_ListView;
import net.zenvotro.wincrm.frame.common.FV_1P00_ListView;
import net.zenvotro.wincrm.frame.common.FV_2000_GridFVView;
import net.zenvotro.wincrm.frame.common.FV_2001_GridFVView;
import net.zenvotro.wincrm.frame.ecommerce.FC_3000_EcomController;
import net.zenvotro.wincrm.frame.landing.FCHomeController;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;
import net.zenvotro.wincrm.frame.membermgr.FCMemberController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with the stand-in server running, and prints what each screen
 * shows and where the app goes. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The tab controllers and pages that res/xml/configuration_main.xml names; the app reaches
     * them by reflection only, so they are named here to be built with the test.
     */
    static final Class<?>[] TAB_PAGES = {FCHomeController.class, FCPageController.class,
            FC_3000_EcomController.class, FCMemberController.class, FV_2000_GridFVView.class,
            FV_1000_ListView.class, FV_1002_ListView.class, FV_1P00_ListView.class, FV_2001_GridFVView.class};

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the device lists the app's own task as running
            Jobs.runningTask(app);

            Activity activity = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
            Intent next = run(app, activity);
            // the screens the app moves on to, each launched in turn
            for (int i = 0; next != null && i < 3; i++) {
                System.out.println("==> " + next.getComponent().getClassName());
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
                if (activity instanceof BaseTabActivity) {
                    showTabs(activity);
                    break;
                }
                next = run(app, activity);
            }
        } finally {
            server.stop();
        }
    }

    /** Opens each tab of the main tab screen in turn and prints the page it shows. */
    private static void showTabs(Activity activity) throws InterruptedException {
        System.out.println("== " + activity.getClass().getName());
        idle(activity, 5000);
        TabManager tabs = TabManager.getInstance();
        for (int i = 0; i < tabs.getTabs().size(); i++) {
            tabs.switchIndex(i);
            System.out.println("   tab " + i + ":");
            idle(activity, 8000);
        }
    }

    /** Lets the looper run for a while, printing the screen when it changes. */
    private static void idle(Activity activity, long millis) throws InterruptedException {
        String shown = null;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            String screen = Jobs.texts(activity).toString();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("   screen: " + screen);
            }
        }
    }

    /** Lets the looper run for the activity, printing its screen when it changes; returns the next started activity. */
    private static Intent run(Application app, Activity activity) throws InterruptedException {
        System.out.println("== " + activity.getClass().getName());
        String shown = null;
        boolean entered = false;
        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            String screen = Jobs.texts(activity).toString();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("   screen: " + screen);
            }
            next = Shadows.shadowOf(app).getNextStartedActivity();
            // the welcome pages wait for the user to tap "Enter"
            View enter = activity.findViewById(R.id.goto_app);
            if (!entered && enter != null && enter.isShown()) {
                entered = true;
                System.out.println("   tap: " + ((TextView) enter).getText());
                enter.performClick();
            }
        }
        return next;
    }
}
