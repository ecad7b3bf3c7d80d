package net.zenvotro.wincrm.frame.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.zenvotro.component.common.FCBlankController;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillTimeInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.TicketPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The seckill tab: a main tab whose node (FC_Seckill) the tab controller runs inside the tab group,
 * as FC_SeckillActivity expects (it builds its views on getParent()); it shows the server's tickets.
 */
@RunWith(RobolectricTestRunner.class)
public class SeckillTabTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The seckill tab's controller, whose local activity manager runs the tab's screen. */
    static class SeckillTab extends FCBlankController {
        Activity screen() {
            return activityManager == null ? null : activityManager.getCurrentActivity();
        }
    }

    /**
     * Android's ActivityThread asks the system context whether a local activity is an SDK sandbox
     * one; Robolectric has none, so the host turns that (sandbox-only) check off.
     */
    static void noSdkSandbox() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] {flags}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return Boolean.FALSE;
            }
        });
        Field field = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        field.set(null, off);
    }

    @Test
    public void seckillTabShowsTheTickets() throws Exception {
        noSdkSandbox();
        Activity tabGroup = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("fccode", "FC_Seckill");
        extras.putString("fvcode", "");
        extras.putString("treecode", "seckill");
        final SeckillTab tab = new SeckillTab();
        tab.onCreate(tabGroup, extras);
        long end = System.currentTimeMillis() + 20000;
        while (tab.screen() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Robolectric's shadow answers getParent() from its own field, which the local activity
        // manager does not set: the tab group is set there as Android's attach() does, and the
        // tickets are fetched again as the service's refresh (FilmTimerReceiver) does
        Shadows.shadowOf(tab.screen()).setParent(tabGroup);
        SeckillApi.fetchTickets(null);
        while (!shown(tab) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no tickets shown", shown(tab));
        ViewPager pager = (ViewPager) tab.screen().findViewById(R.id.viewpager);
        assertEquals("F1", ((SeckillTimeInfo) ((TicketPagerAdapter<?>) pager.getAdapter()).getItem(0)).itemTitle);
    }

    private static boolean shown(SeckillTab tab) {
        return tab.screen() instanceof FC_SeckillActivity
                && ((ViewPager) tab.screen().findViewById(R.id.viewpager)).getAdapter().getCount() == 2
                && tab.screen().findViewById(R.id.no_tickets).getVisibility() == View.GONE;
    }
}
