/*
 * Checks the path from a paid seckill order to its detail screen. The test stores a paid order for
 * ticket F1 and waits until the ticket list loaded from the StubServer contains F1. It then opens
 * the orders screen through the mall menu and clicks the only row. The detail screen shows the
 * order's own fields and the flat data of ticket F1.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.ImageLoader;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderStore;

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
 * A seckill order (Mall > Seckill orders): a paid order of the list opens its detail with
 * the flat the server sells under that ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_OrderDetailActivityTest {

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
    public void paidOrderOpensItsDetail() throws Exception {
        // the member bought ticket F1 on the seckill page, which loaded the tickets
        OrderInfo bought = new OrderInfo();
        // These fields come from the stored order and come back unchanged on the detail screen.
        bought.orderNo653 = "SK1001";
        bought.id = "F1";
        bought.orderTime = "2026-12-15 10:00";
        bought.customerIdCardNum = "310101199001011234";
        bought.setState("2");
        OrderStore.saveOrder(bought);
        // Polls for up to twenty seconds until the ticket config returned by this package's
        // ImageLoader can find ticket F1. Idling the main looper lets the loading callbacks run.
        // There is no assertion after a timeout, so a missing ticket shows up as a failure in the
        // flat fields below.
        long end = System.currentTimeMillis() + 20000;
        while (ImageLoader.loadConfig(null).findTicket("F1") == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_seckill_orders"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_OrderActivity.class.getName(), opened.getComponent().getClassName());
        FC_OrderActivity orders = Robolectric.buildActivity(FC_OrderActivity.class, opened).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.ticket_lv);
        assertEquals(1, list.getAdapter().getCount());
        // Clicks position 0 with no view and id 0. That is enough for the list's item listener to
        // open the detail.
        list.performItemClick(null, 0, 0);

        Intent detailIntent = Shadows.shadowOf(orders).getNextStartedActivity();
        assertEquals(FC_OrderDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        FC_OrderDetailActivity detail = Robolectric.buildActivity(FC_OrderDetailActivity.class, detailIntent).setup().get();
        assertEquals("SK1001", text(detail, R.id.tv_orderNo));
        assertEquals("2026-12-15 10:00", text(detail, R.id.tv_orderTime));
        // The apartment, type and price are not set on the order. They come from the ticket F1
        // loaded above, so they only match once that ticket has loaded.
        assertEquals("2 rooms", text(detail, R.id.tv_orderApartment));
        assertEquals("Garden flat 90.0平米", text(detail, R.id.tv_orderType));
        assertEquals("882000.0元/m", text(detail, R.id.tv_orderPrice));
        assertEquals("310101199001011234", text(detail, R.id.tv_idcard));
    }

    /**
     * Reads a TextView's text by id. Throws if the view is missing or not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
