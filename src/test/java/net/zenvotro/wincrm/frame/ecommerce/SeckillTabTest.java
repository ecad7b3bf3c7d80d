/*
 * Checks the seckill tab with Robolectric. A StubServer is started before each test and stopped
 * after it, and the app's context is prepared through Jobs. The test starts the app, taps the tab
 * labelled Seckill and waits until the tab's ViewPager holds the two served tickets. It then reads
 * the ticket id on the first page.
 */
package net.zenvotro.wincrm.frame.ecommerce;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillTimeInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.TicketPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The seckill tab: a main tab whose node (FC_Seckill) the tab controller runs inside the tab group,
 * as FC_SeckillActivity expects (it builds its views on getParent()); it shows the server's tickets.
 */
@RunWith(RobolectricTestRunner.class)
public class SeckillTabTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Runs before any screen is started, so every test builds its screens on the prepared
        // application.
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void seckillTabShowsTheTickets() throws Exception {
        final Activity main = Jobs.start(app);
        // The tab label must be on screen before it can be tapped, so the wait comes first.
        Jobs.waitFor(main, "Seckill");
        Jobs.tap(main, "Seckill");
        Jobs.until("no tickets shown", new Jobs.Condition() {
            public boolean holds() {
                ViewPager pager = (ViewPager) Jobs.view(main, R.id.viewpager);
                // The pager is looked up again on each poll, because it does not exist until the
                // tab has built its views. The null check keeps the early polls from failing.
                return pager != null && pager.getAdapter().getCount() == 2 && Jobs.view(main, R.id.no_tickets) == null;
            }
        });
        ViewPager pager = (ViewPager) Jobs.view(main, R.id.viewpager);
        // The first page's item must be the ticket with film id F1. The adapter and its item are
        // cast down to reach that field.
        assertEquals("F1", ((SeckillTimeInfo) ((TicketPagerAdapter<?>) pager.getAdapter()).getItem(0)).filmId);
    }
}
