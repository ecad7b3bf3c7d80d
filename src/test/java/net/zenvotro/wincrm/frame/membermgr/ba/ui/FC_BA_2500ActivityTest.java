/*
 * Covers the customer detail screen FC_BA_2500Activity. The test asks ProtocolDataManager for the
 * customer list, waits until CartCache holds it, and opens the screen with the first CustomerInfo2
 * in the "customer" extra. It then saves a remark through the editor's done action, plans a return
 * visit on FC_BA_2501Activity and checks both the server record and CartCache, and finally opens
 * the liked products on FC_BA_2503Activity. Unlike the other screens' helpers, waitFor here
 * flushes the main looper fully on each pass instead of in 100 ms slices.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import net.zenvotro.component.libadapter.loreal.LorealHelper;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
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

/**
 * Beauty-advisor tools: a customer's details (FC_BA_2500, as the chat opens them with the customer
 * of the BA's list, 135): the BA saves a remark (137), plans the return visit (FC_BA_2501, 141)
 * and looks at the liked products (FC_BA_2503).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_BA_2500ActivityTest {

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

    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // idleMainLooper with no duration runs every task already due, then the sleep gives
            // other threads time.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }

    interface Condition {
        boolean met() throws Exception;
    }

    @Test
    public void baNotesACustomerAndPlansTheReturnVisit() throws Exception {
        Jobs.baSignsIn(app);
        ProtocolDataManager.getInstance().requestCustomerList();
        waitFor(new Condition() {
            public boolean met() {
                // getCustomers stays null until the list request has been answered.
                return CartCache.getInstance().getCustomers() != null;
            }
        });
        CustomerInfo2 customer = CartCache.getInstance().getCustomers().get(0);
        // The intent's target class comes from a helper lookup, but the activity is built as
        // FC_BA_2500Activity either way.
        Intent intent = new Intent(app, LorealHelper.getFC_BA_2500Activity());
        intent.putExtra("customer", customer);
        final FC_BA_2500Activity details = Robolectric.buildActivity(FC_BA_2500Activity.class, intent).setup().get();
        assertEquals("Demo", ((TextView) details.findViewById(R.id.member_name)).getText().toString());
        // Liked products are joined with a "、" separator that also follows the last item, so a
        // single product gives "Night cream 、".
        assertEquals("Night cream 、", ((TextView) details.findViewById(R.id.member_Talikes)).getText().toString());

        // the remark is saved when the BA is done typing
        final JSONObject link = server.getData().list("baCustomers").get(0);
        // link is the server's live JSON record for the first customer, read again on each pass of
        // the condition below.
        EditText remark = (EditText) details.findViewById(R.id.member_remark_edt);
        remark.setText("Likes samples");
        // The done action triggers the save. The stored remark has its space removed, so "Likes
        // samples" is expected to arrive as "Likessamples".
        remark.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(new Condition() {
            public boolean met() {
                return "Likessamples".equals(link.optString("remark"));
            }
        });

        // the return visit
        details.findViewById(R.id.rightbtn).performClick();
        final FC_BA_2501Activity visit = Robolectric.buildActivity(FC_BA_2501Activity.class,
                Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("Demo", ((TextView) visit.findViewById(R.id.visit_setting_name)).getText().toString());
        ((TextView) visit.findViewById(R.id.visit_setting_time)).setText("2099-01-02");
        ((EditText) visit.findViewById(R.id.visit_setting_remark)).setText("New serum");
        // Confirm stores the date and remark typed into the two fields above, then finishes the
        // screen.
        visit.findViewById(R.id.visit_setting_confirm).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return visit.isFinishing();
            }
        });
        // The visit must reach both the server link and CartCache, where it is looked up by the
        // customer's id.
        assertEquals("2099-01-02", link.getJSONObject("return_visit").getString("time"));
        assertEquals("2099-01-02", CartCache.getInstance().getReturnVisit(customer.getCustomerId()).getTime());

        // the liked products
        details.findViewById(R.id.member_lbproduct).performClick();
        FC_BA_2503Activity liked = Robolectric.buildActivity(FC_BA_2503Activity.class,
                Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ListView products = (ListView) liked.findViewById(R.id.member_liked_products_lv);
        // The adapter's items are the product names themselves, so getItem(0) compares directly
        // with a string.
        assertEquals("Night cream", products.getAdapter().getItem(0));
    }
}
