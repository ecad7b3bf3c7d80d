package net.zenvotro.wincrm.frame.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.activity.FC_OrderActivity;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.ImageLoader;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderStore;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillHelper;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.TicketListResponse;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_IdRegisterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Seckill: the server's tickets are loaded as the seckill screen loads them; grabbing one on sale orders it (653), the order
 * is kept on the device as unpaid, and the buyer's id card is registered for it (654), after which Seckill orders
 * lists it as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_SeckillActivityTest {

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
     * The ticket list as FC_SeckillActivity gets it (ImageLoader.loadConfig fetches 652 and keeps
     * the answer; fetched here each time, as the kept one outlives the test). The seckill
     * screen itself lives inside the main tab group (it builds its views on getParent()), so a
     * plain screen hosts the grab here.
     */
    private Activity openTickets() throws Exception {
        final boolean[] done = new boolean[1];
        final TicketListResponse[] answer = new TicketListResponse[1];
        SeckillApi.fetchTickets(new SeckillApi.ResultCallback() {
            @Override
            public void onResult(int code, Object result) {
                answer[0] = (TicketListResponse) result;
                done[0] = true;
            }
        });
        Jobs.until("no ticket list", new Jobs.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        assertTrue(answer[0].success);
        assertEquals(2, answer[0].tickets.size());
        assertNotNull(ImageLoader.loadConfig(null).findTicket("F1"));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private JSONObject serverTicket(String filmid) {
        return server.getData().find("films", "filmid", filmid);
    }

    @Test
    public void grabbedTicketIsOrderedKeptAndRegistered() throws Exception {
        Activity screen = openTickets();

        // the buy button of the ticket on sale
        SeckillHelper.grabTicket(screen, "F1");
        Jobs.until("no order answer", new Jobs.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.btn_gopay) != null;
            }
        });
        assertEquals("0", serverTicket("F1").getString("quantity"));
        JSONObject stored = server.getData().list("seckillOrders").get(0);
        String orderNo = stored.getString("orderno");

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_gopay).performClick();
        ShadowLooper.idleMainLooper();
        OrderInfo kept = OrderStore.findOrder(orderNo);
        assertNotNull("order not kept on the device", kept);
        assertEquals("1", kept.state);
        assertEquals("F1", kept.id);

        // on to the id card registration of that order
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FC_IdRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderNo, next.getStringExtra("orderno"));
        final FC_IdRegisterActivity register = Robolectric.buildActivity(FC_IdRegisterActivity.class, next).setup().get();
        ((EditText) register.findViewById(R.id.id_register_idcard)).setText("310101199001011234");
        register.findViewById(R.id.id_register_submit).performClick();
        final JSONObject order = stored;
        Jobs.until("id card not registered", new Jobs.Condition() {
            public boolean holds() {
                return "2".equals(order.optString("status"));
            }
        });
        assertEquals("310101199001011234", order.getString("idcard"));
        Jobs.until("register screen not closed", new Jobs.Condition() {
            public boolean holds() {
                return register.isFinishing();
            }
        });

        // Seckill orders lists it, paid
        FC_OrderActivity orders = Robolectric.buildActivity(FC_OrderActivity.class).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.ticket_lv);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(orderNo, ((TextView) row.findViewById(R.id.ticket_order_no)).getText().toString());
        assertEquals("已支付", ((TextView) row.findViewById(R.id.order_type)).getText().toString());
    }

    @Test
    public void ticketNotOnSaleOrSoldOutIsNotOrdered() throws Exception {
        Activity screen = openTickets();

        // F2 goes on sale tomorrow: nothing is asked of the server
        SeckillHelper.grabTicket(screen, "F2");
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("2", serverTicket("F2").getString("quantity"));
        assertTrue(server.getData().list("seckillOrders").isEmpty());

        // F1 is sold out in the meantime: the server refuses, no order dialog opens
        serverTicket("F1").put("quantity", "0");
        List<OrderInfo> before = OrderStore.getOrders();
        int kept = before.size();
        SeckillHelper.grabTicket(screen, "F1");
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(server.getData().list("seckillOrders").isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || dialog.findViewById(R.id.btn_gopay) == null || !dialog.isShowing());
        assertEquals(kept, OrderStore.getOrders().size());
    }
}
