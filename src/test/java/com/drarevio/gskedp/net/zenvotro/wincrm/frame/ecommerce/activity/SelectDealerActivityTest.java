/*
 * Tests the dealer picker, which is opened with province, city and an activity flag in its intent.
 * The first test opens it for a province with one dealer and checks the leading placeholder row,
 * then narrows and widens the list by name search and clicks the dealer. It then reads the Dealer
 * and the province that come back. The second test opens it in the activity flow for a province
 * without dealers and expects the explanation view in place of the list and the search bar. Row
 * counts and visibility are polled because the list fills from the stub server asynchronously.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Choosing a dealer: the screen lists the server's dealers of the province and city, searches them
 * by name, and hands the chosen one back to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDealerActivityTest {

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

    /**
     * Counts here start with the placeholder row at position 0, so no header or footer offset is
     * added.
     */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        Jobs.until("not " + rows + " rows listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    /**
     * The same value goes in as province and city, so one name selects both; the "activity" flag
     * is what the second test sets to reach the explanation view.
     */
    private SelectDealerActivity open(String province, boolean fromActivity) {
        Intent intent = new Intent(app, SelectDealerActivity.class);
        intent.putExtra("province", province);
        intent.putExtra("city", province);
        intent.putExtra("activity", fromActivity);
        return Robolectric.buildActivity(SelectDealerActivity.class, intent).setup().get();
    }

    @Test
    public void listsSearchesAndReturnsTheChosenDealer() throws Exception {
        SelectDealerActivity screen = open("Shanghai", false);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // "no recommended dealer" first, then the Shanghai dealer
        waitForRows(list, 2);
        // The placeholder row carries no dealer id, which tells it apart from real dealers.
        assertNull(((Dealer) list.getAdapter().getItem(0)).getDealerId());
        assertEquals("Central Store", ((Dealer) list.getAdapter().getItem(1)).getDealerName());
        assertEquals("", ((EditText) screen.findViewById(R.id.search_et)).getText().toString());

        // a name that no Shanghai dealer has leaves only the first row
        ((EditText) screen.findViewById(R.id.search_et)).setText("North");
        // "North" matches no Shanghai dealer, yet one row stays: the placeholder is kept whatever
        // the search text.
        screen.findViewById(R.id.btn_search).performClick();
        waitForRows(list, 1);
        ((EditText) screen.findViewById(R.id.search_et)).setText("Central");
        // Searching again with "Central" brings back the dealer, so a second search replaces the
        // first filter instead of narrowing it further.
        screen.findViewById(R.id.btn_search).performClick();
        waitForRows(list, 2);

        // Position 1 is the Shanghai dealer, not the placeholder at position 0.
        Shadows.shadowOf(list).performItemClick(1);
        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The dealer comes back as a Serializable under "m281item", the key the store picker reads
        // its dealer from.
        Dealer chosen = (Dealer) shadow.getResultIntent().getSerializableExtra("m281item");
        assertEquals("D1", chosen.getDealerId());
        assertEquals("021-000001", chosen.getPhone());
        // The province given in the intent is handed back with the dealer.
        assertEquals("Shanghai", shadow.getResultIntent().getStringExtra("province"));
    }

    @Test
    public void activityFlowWithoutDealersShowsTheExplanation() throws Exception {
        SelectDealerActivity screen = open("Guangdong", true);
        final View explain = screen.findViewById(R.id.no_dealer_explain);
        // The dealer request answers asynchronously, so the explanation's visibility is polled.
        Jobs.until("no explanation shown", new Jobs.Condition() {
            public boolean holds() {
                return explain.getVisibility() == View.VISIBLE;
            }
        });
        // With no dealers, the list and the search bar are both hidden, not just left empty.
        assertEquals(View.GONE, screen.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_search).getVisibility());
    }
}
