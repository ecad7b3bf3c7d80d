/*
 * Drives the promotion list with Robolectric against a StubServer that each test starts in setUp
 * and stops in tearDown. Both tests open the screen the way the app does. NaviEngine.doAction runs
 * on the mall and mall_promotions nodes from a bare host activity, and the intent that host would
 * have started is then used to build FC_3800Activity. One test checks the first row's title and
 * the toast that a share tap raises. The other adds promotions on the server and checks that
 * onLoadMore grows the list past its first page. The rows and text helpers read the list and the
 * toast without relying on headers, footers or the toast's layout.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing from the mall: the promotion list (FC_3800) lists the server's promotions and a
 * row's share button shares the promotion and shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_3800ActivityTest {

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
        // Paired with StubServer.start in setUp, so each test runs against the server it started
        // itself.
        server.stop();
    }

    @Test
    public void promotionShareShowsTheResult() throws Exception {
        TreeItem mall = Jobs.node(app, "mall");
        TreeItem promotions = Jobs.node(app, "mall_promotions");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The last two arguments are passed as null; only the node pair and the host decide what
        // gets opened here.
        NaviEngine.doAction(mall, promotions, host, null, null);
        // Robolectric records the intent instead of launching it, so the test builds the screen
        // from this intent itself.
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_3800Activity.class.getName(), opened.getComponent().getClassName());

        FC_3800Activity screen = Robolectric.buildActivity(FC_3800Activity.class, opened).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.mall_fc3800_listview);
        // Loads until the adapter holds more than its header and footer views, or until 20000 ms
        // pass. Each round runs the main looper's queued work and then sleeps 20 ms so the server
        // reply can arrive.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() <= list.getHeaderViewsCount() + list.getFooterViewsCount()
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Index of the first data row, which comes after the header views. getView with a null
        // convertView inflates a fresh row to read.
        int row = list.getHeaderViewsCount();
        View item = list.getAdapter().getView(row, null, list);
        assertEquals("Double points week",
                ((TextView) item.findViewById(R.id.item_mall_fc3800_titlev)).getText().toString());

        item.findViewById(R.id.item_mall_fc3800_share).performClick();
        // The click's result is shown through work posted to the main looper, so it is run before
        // the latest toast is read.
        ShadowLooper.idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull("no share result shown", toast);
        // The toast's text is found by searching its view tree with text(), not through a message
        // field.
        assertEquals("Wechat client is not installed correctly", text(toast.getView()));
    }

    @Test
    public void loadMoreAddsTheNextPageToTheList() throws Exception {
        // 21 promotions: a full first page of 20 and one more on page 2
        for (int i = 3; i <= 21; i++) {
            // Adds 19 promotions, PR3 through PR21, each with the fields the list reads.
            server.getData().add("promotions", new JSONObject().put("sysNo", "PR" + i).put("title", "Promotion " + i)
                    .put("categorySysNo", "1").put("shopNum", 1).put("beginTime", "2026-12-01 00:00:00")
                    .put("endTime", "2026-12-31 23:59:59").put("content", "").put("shareInfo", "")
                    .put("promotionImageName", "").put("status", "1"));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_promotions"), host, null, null);
        FC_3800Activity screen = Robolectric.buildActivity(FC_3800Activity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.mall_fc3800_listview);
        // A full first page means exactly 20 data rows.
        Jobs.until("first page not listed", new Jobs.Condition() {
            public boolean holds() {
                return rows(list) == 20;
            }
        });

        // Called directly, as a scroll to the list's end would call it.
        screen.onLoadMore();
        // Waits for any count other than 20, not for 21. A wrong count then fails on the assert
        // below with the actual number instead of timing out here.
        Jobs.until("second page not loaded", new Jobs.Condition() {
            public boolean holds() {
                return rows(list) != 20;
            }
        });
        assertEquals(21, rows(list));
    }

    /**
     * Counts only data rows. For example, an adapter count of 22 with one header and one footer
     * gives 20.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Depth-first search that returns the first TextView with non-empty text, checking a group's
     * children in order. It returns null when no such view exists.
     */
    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
