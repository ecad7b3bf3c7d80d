package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.wincrm.R;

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
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, SalesCheckStoreActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        final boolean[] done = new boolean[1];
        UserManager.getInstance(app).login("13800000000", "123456", new UserCallback() {
            @Override
            public void onResult(ResponseParser response, String message, Object data) {
                done[0] = true;
            }
        }, 0);
        long end = System.currentTimeMillis() + 20000;
        while (UserManager.getInstance(app).getCurrentUser() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("not logged in", done[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() != rows && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void listsSearchesAndReturnsTheDealersStore() throws Exception {
        Dealer dealer = new Dealer();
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
        waitForRows(list, rows - 1);

        int first = list.getHeaderViewsCount();
        M359DrugStore store = (M359DrugStore) list.getAdapter().getItem(first);
        list.performItemClick(null, first, first);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        M359DrugStore chosen = (M359DrugStore) Shadows.shadowOf(screen).getResultIntent().getParcelableExtra("359drugstore");
        assertEquals("ST2", chosen.getStoreName());
        assertEquals("Riverside Pharmacy", store.getStoreId());
    }
}
