/*
 * Tests FC_ScoreManagementActivity against a StubServer whose seeded member is changed to 90
 * usable points, with one -30 Award record added. The test waits for the two-row point list and
 * checks the usable and total labels. It then clicks a row and waits in GskScoreHistoryActivity
 * for one record beyond that list's header and footer views. The waitFor helper polls the adapter
 * count through Jobs.until, so both lists may fill asynchronously.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Score management: the member's usable and total points and the rows of earned and used points;
 * a row opens the history of those points.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_ScoreManagementActivityTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the adapter holds at least count items; a ListView's adapter count includes its
     * header and footer views, which is why callers add those counts in.
     */
    private static void waitFor(final ListView list, final int count) throws Exception {
        Jobs.until("fewer than " + count + " rows listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= count;
            }
        });
    }

    @Test
    public void listsThePointsAndOpensTheirHistory() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // 30 of the 120 seeded points spent on an award
        server.getData().findUser("13800000000").points = 90;
        // Adds the spending record, linked to the member's server id; this is the record the
        // history page is expected to list.
        server.getData().add("pointHistory", new org.json.JSONObject().put("userid", server.getData()
                .findUser("13800000000").id).put("point", -30).put("reason", "Award").put("time", "1767312000000"));

        FC_ScoreManagementActivity screen = Robolectric.buildActivity(FC_ScoreManagementActivity.class, new Intent())
                .setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.flv_socre_list);
        waitFor(rows, 2);

        // The labels put the 分 suffix right after the number, so both checks compare the full
        // text.
        assertEquals("90分", ((TextView) screen.findViewById(R.id.use_scores)).getText().toString());
        assertEquals("120分", ((TextView) screen.findViewById(R.id.total_scores)).getText().toString());
        assertEquals(2, rows.getAdapter().getCount());

        // Position 1 is the second row, and the history it opens lists the Award record.
        Shadows.shadowOf(rows).performItemClick(1);
        Intent history = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(GskScoreHistoryActivity.class.getName(), history.getComponent().getClassName());
        GskScoreHistoryActivity used = Robolectric.buildActivity(GskScoreHistoryActivity.class, history).setup().get();
        ListView details = (ListView) used.findViewById(R.id.xlist_listview);
        int headers = details.getHeaderViewsCount();
        // Expects exactly one record: headers plus footers plus 1, so 1 header and 1 footer give
        // an adapter count of 3.
        waitFor(details, headers + details.getFooterViewsCount() + 1);

        assertEquals(headers + details.getFooterViewsCount() + 1, details.getAdapter().getCount());
        // Index headers skips the header views, which come first in the adapter, to reach the
        // first record, read as the page's ScoreRecord.
        assertEquals("Award", ((GskScoreHistoryActivity.ScoreRecord) details.getAdapter().getItem(headers)).detail);
    }
}
