/*
 * A Robolectric test of the brand home list, run against a stub server that is started fresh for
 * the test and stopped after it. After an anonymous sign-in it opens the entry from a host
 * activity, waits until the list has rows, then scrolls through every position because a ListView
 * only creates views for visible rows. It collects the rows' texts, notes the position of the row
 * showing "Zen", and taps that row to check the brand page opens.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.newsmsg.FC_4500_NewsActivity;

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
 * Campaigns: Home &gt; Brand home shows the data source's banners, brand classes and
 * headlines above its list of brands; a tap on a brand opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_WR_HomeActivityTest {

    /** The manifest's application and WinConfig (which stores the login answer), found by name. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    /**
     * Started in setUp and stopped in tearDown; its data backs the brand list.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void brandsShowTheirSectionsAndABrandOpensItsPage() throws Exception {
        // the start signs the device in as the anonymous member, as the app does on a first run
        Jobs.login(app, null, null, 1);
        assertNotNull("not signed in", UserManager.getInstance(app).getCurrentUser());
        // The entry's intent is captured from this plain host and the brand screen is built from
        // it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_brand_home"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_WR_HomeActivity.class.getName(), opened.getComponent().getClassName());
        Activity brands = Robolectric.buildActivity(FC_WR_HomeActivity.class, opened).setup().get();

        ListView list = (ListView) brands.findViewById(R.id.homeContentXVC);
        long end = System.currentTimeMillis() + 20000;
        // Waits until an adapter is set with at least 2 rows; on timeout the text assertions below
        // report what was shown.
        while ((list.getAdapter() == null || list.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ListAdapter adapter = list.getAdapter();
        // the sections are built into the rows the list shows: scroll through them
        List<String> texts = new ArrayList<String>();
        // Stays -1 if no row shows "Zen", in which case the assertion for "Zen" fails before any
        // click.
        int brand = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Scrolling makes row i laid out; children are indexed from the first visible row, so
            // position = first visible + child index, e.g. first visible 3 and child 1 give
            // position 4.
            list.setSelection(i);
            ShadowLooper.idleMainLooper();
            for (int c = 0; c < list.getChildCount(); c++) {
                List<String> rowTexts = Jobs.texts(list.getChildAt(c));
                if (rowTexts.contains("Zen")) {
                    brand = list.getFirstVisiblePosition() + c;
                }
                // Rows are visited again as the list scrolls, so texts may repeat; only contains
                // is used on it.
                texts.addAll(rowTexts);
            }
        }
        for (String shown : new String[] {"Baby care", "Double points on every scan", "Zen"}) {
            assertTrue(shown + " not in " + texts, texts.contains(shown));
        }
        // The empty image must be hidden once the list has data.
        assertEquals(View.GONE, brands.findViewById(R.id.empty_iv).getVisibility());

        // The row view is built fresh from the adapter, with the adapter's own id for that
        // position.
        list.performItemClick(adapter.getView(brand, null, list), brand, adapter.getItemId(brand));
        Intent page = null;
        end = System.currentTimeMillis() + 20000;
        // Polls up to 20 s, since the page may be started after further work on the looper.
        while (page == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            page = Shadows.shadowOf(brands).getNextStartedActivity();
        }
        assertNotNull("the brand opened nothing", page);
        assertEquals(FC_4500_NewsActivity.class.getName(), page.getComponent().getClassName());
    }
}
