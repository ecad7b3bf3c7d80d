/*
 * Checks that FC_OrderActivity lists only the paid seckill orders stored on the device and removes
 * the unpaid ones from storage. Orders are written through OrderStore, and their presence is read
 * back from the shared preference string. No server is started: the list comes from device storage
 * alone.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The seckill order list shows the paid orders kept on the device; opening it drops the unpaid
 * ones from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_OrderActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    /**
     * Builds an order for ticket F1 with the given number and state. In these tests, state 2 is
     * kept and listed, and state 1 is dropped.
     */
    private static OrderInfo order(String orderNo, String state) {
        OrderInfo order = new OrderInfo();
        order.orderNo653 = orderNo;
        order.id = "F1";
        order.setState(state);
        return order;
    }

    private String kept() {
        // Reads the raw stored orders. It returns an empty string when nothing is stored, so every
        // contains check is then false.
        return app.getSharedPreferences("order", Context.MODE_PRIVATE).getString("ticket.order", "");
    }

    @Test
    public void listsPaidOrdersAndDropsUnpaidOnes() {
        OrderStore.saveOrder(order("SKPAID", "2"));
        OrderStore.saveOrder(order("SKUNPAID", "1"));
        // Confirms that the unpaid order really was stored. Without this, its absence later would
        // not show that the screen removed it.
        assertTrue(kept().contains("SKUNPAID"));

        FC_OrderActivity screen = Robolectric.buildActivity(FC_OrderActivity.class).setup().get();
        // Runs the work the screen posted to the main thread before the list is checked.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) screen.findViewById(R.id.ticket_lv);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("SKPAID", ((TextView) row.findViewById(R.id.ticket_order_no)).getText().toString());
        // The row shows the state label for state 2, and the order number matches the paid order.
        assertEquals("已支付", ((TextView) row.findViewById(R.id.order_type)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.no_order_view).getVisibility());
        assertFalse(kept().contains("SKUNPAID"));
        assertTrue(kept().contains("SKPAID"));
    }
}
