package net.zenvotro.wincrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.common.BaseTabActivity;
import net.zenvotro.component.common.tabmanager.TabItem;
import net.zenvotro.component.common.tabmanager.TabManager;
import net.zenvotro.component.common.tabmanager.TabWidget;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.frame.common.FV_2000_GridFVView;
import net.zenvotro.wincrm.frame.landing.FCHomeController;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start as Android runs it: WinCRMApp is created, the launcher StartFragmentActivity shows its
 * pages, gets the navigation from the stand-in server, logs in and moves on to login or the main
 * tab screen, which takes its broadcasts from the app only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startReachesLoginOrMainTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WinCRMApp);
        // as on a device, the app's own task is listed as running (the stat pages ask for it)
        Jobs.runningTask(app);

        StartFragmentActivity start = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();

        // the pages run on the main looper's clock; the navigation and the login come from the
        // server's thread
        Intent next = null;
        boolean entered = false;
        long end = System.currentTimeMillis() + 60000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            next = Shadows.shadowOf(app).getNextStartedActivity();
            // the first run shows the welcome pages: the user taps "Enter" on the last one
            View enter = start.findViewById(R.id.goto_app);
            if (!entered && enter != null && enter.isShown()) {
                entered = true;
                enter.performClick();
            }
        }
        assertNotNull("the start moved on to no screen", next);
        String target = next.getComponent().getClassName();
        assertTrue("started " + target, target.contains("Login") || target.endsWith("MainTabActivity")
                || target.endsWith("MainDrawerTabActivity") || target.endsWith("MainFullTabActivity"));

        // the stand-in's anonymous login opens the main tabs; the home tab's page (its controller
        // and page picked by res/xml/configuration_main.xml) lists the home node's children
        Class<?> cls = Class.forName(target);
        assertTrue("started " + target, BaseTabActivity.class.isAssignableFrom(cls));
        Activity main = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
        List<String> texts = new ArrayList<String>();
        end = System.currentTimeMillis() + 30000;
        while (!texts.contains("Articles") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            texts = Jobs.texts(main);
        }
        assertTrue("home tab shows " + texts, texts.contains("Articles") && texts.contains("Daily check-in"));

        // the Me tab holds Messages (FC_1120): once its node is loaded, the main tab screen that a
        // sign-in opens keeps that tab's news badge and hides it each time the screen comes back
        // (from My orders, say)
        TabManager.getInstance().switchIndex(3);
        Jobs.waitFor(main, "Member centre");
        assertEquals(0, Jobs.login(app, "13800000000", "123456", 0));
        final ActivityController<? extends Activity> signedIn = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup();
        Jobs.waitFor(signedIn.get(), "Daily check-in");
        TabItem me = ((TabWidget) signedIn.get().findViewById(R.id.tabwidget)).getChildTabBar().get(3);
        assertEquals("member", me.getTreeCode());
        final View badge = me.getView().findViewById(R.id.news_icon);
        Jobs.until("the Me tab's badge is hidden when the screen comes back", new Jobs.Condition() {
            @Override
            public boolean holds() {
                signedIn.pause().resume();
                ShadowLooper.idleMainLooper();
                return badge.getVisibility() == View.INVISIBLE;
            }
        });
    }

    @Test
    public void theMainScreenTakesItsBroadcastsFromTheAppOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Daily check-in");
        int found = 0;
        for (ShadowApplication.Wrapper receiver : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("net.zenvotro.action.ACTION_SHOW_PAGE")) {
                found++;
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        assertEquals(1, found);

        // the app's own "show page", as the login screen sends it, still moves the tabs
        Intent show = new Intent("net.zenvotro.action.ACTION_SHOW_PAGE");
        show.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 3);
        app.sendBroadcast(show);
        Jobs.waitFor(main, "Member centre");
    }

    /** The home tab's controller and page, reached by reflection only (named so they are built). */
    static final Class<?>[] HOME_TAB = {FCHomeController.class, FV_2000_GridFVView.class};
}
