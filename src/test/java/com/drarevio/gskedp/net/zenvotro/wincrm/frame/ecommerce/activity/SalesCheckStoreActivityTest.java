/*
 * Tests the store picker for a chosen dealer: the screen is built with a Dealer in the "m281item"
 * extra, fills its list from the stub server, narrows it by name search and hands the clicked
 * store back under "359drugstore" with RESULT_OK. Expected row counts include the list's header
 * and footer rows, because the adapter the ListView returns counts them too.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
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

/**
 * Choosing the store of a chosen dealer for a promotion: the screen lists the dealer's stores from
 * the server (359), searches them by name, and hands the chosen store back.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesCheckStoreActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // The check treats a return of -1 from Jobs.login as a failed login.
        assertTrue("not logged in", Jobs.login(app, "13800000000", "123456", 0) != -1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The list fills from the server asynchronously, so the adapter count is polled until it
     * matches exactly rather than read once.
     */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        Jobs.until("not " + rows + " rows listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    @Test
    public void listsSearchesAndReturnsTheDealersStore() throws Exception {
        Dealer dealer = new Dealer();
        // The dealer id decides which stores the server returns; for D1 the test expects two.
        dealer.setDealerId("D1");
        dealer.setDealerName("Central Store");
        Intent intent = new Intent(app, SalesCheckStoreActivity.class);
        intent.putExtra("m281item", dealer);
        SalesCheckStoreActivity screen = Robolectric.buildActivity(SalesCheckStoreActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // the two stores of dealer D1 (and the list's header and footer rows)
        int rows = 2 + list.getHeaderViewsCount() + list.getFooterViewsCount();
        waitForRows(list, rows);

        ((EditText) screen.findViewById(R.id.search_et)).setText("River");
        screen.findViewById(R.id.btn_search).performClick();
        // "River" keeps one of the two stores, so the count drops by one, for example from 4 to 3
        // with one header and one footer.
        waitForRows(list, rows - 1);

        // The first store sits right after the header rows, and that list position is both the
        // adapter index and the clicked position.
        int first = list.getHeaderViewsCount();
        M359DrugStore store = (M359DrugStore) list.getAdapter().getItem(first);
        // The click alone sets the result; no dialog has to be confirmed on this screen.
        list.performItemClick(null, first, first);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        M359DrugStore chosen = (M359DrugStore) Shadows.shadowOf(screen).getResultIntent().getParcelableExtra("359drugstore");
        assertEquals("ST2", chosen.getStoreName());
        assertEquals("Riverside Pharmacy", store.getStoreId());
    }
}
