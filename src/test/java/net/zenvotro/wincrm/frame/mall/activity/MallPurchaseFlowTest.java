/*
 * Plays the mall's purchase path from search to payment against a StubServer, with a member logged
 * in before each test. Taps go to the real screens, each screen's next start is popped from its
 * shadow and built, and results from pages opened for a result are handed back through
 * receiveResult. Readiness is checked through Jobs.until conditions, on screen texts or on the
 * server's stored lists. The server's data is read directly to confirm carts, favourites and
 * orders. The other tests cover the edges: buying one product at once, a product code not on sale,
 * a search that matches nothing, and settling with nothing chosen.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The mall from search to payment: the user searches, opens two products, puts both in the cart,
 * sees their total, settles, picks an address, ship and pay methods, submits the order and pays
 * by UnionPay; the plug-in cancels, so the order stays unpaid and the member's orders show it so.
 */
@RunWith(RobolectricTestRunner.class)
public class MallPurchaseFlowTest {

    static final Class<?>[] PLUGIN = {com.unionpay.UPPayAssistEx.class, com.unionpay.uppay.PayActivity.class};

    private StubServer server;
    /**
     * Kept for building intents and for looking up the current user.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // A static list that is kept across tests; cleared so products from an earlier test don't
        // show up in this one.
        MallApi.allProducts.clear();
        // Fails early if the login left no current user, since every later step needs one.
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Pops the next recorded start of the given screen and fails with that screen's name if
     * nothing was started.
     */
    private static Intent next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from.getClass().getSimpleName(), intent);
        return intent;
    }

    /**
     * Checks the intent targets the expected class before building, so a wrong screen fails here
     * and not at a later cast.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the product of the given name from the list and adds it to the cart. */
    private void addToCart(MallProdListActivity list, ListView rows, String name) throws Exception {
        // Clicks every row with a matching name. If none matches, nothing opens and next() fails
        // below.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof Product && name.equals(((Product) item).getProductName())) {
                rows.performItemClick(null, i, i);
            }
        }
        // The detail screen is popped from the list's recorded starts, so one add has to finish
        // before the next one clicks.
        final MallProdDetailActivity detail = open(MallProdDetailActivity.class, next(list));
        Jobs.until("no detail of " + name, new Jobs.Condition() {
            public boolean holds() {
                // The stock text is filled only once the product's detail has loaded, so a
                // non-empty value marks it ready.
                return detail.findViewById(R.id.mall_prod_detail_old_stock_v) != null
                        && ((TextView) detail.findViewById(R.id.mall_prod_detail_old_stock_v)).getText().length() > 0;
            }
        });
        assertEquals(name, ((TextView) detail.findViewById(R.id.mall_prod_detial_name_v)).getText().toString());
        // The cart is counted on the server before the tap, and the add is confirmed when that
        // count grows by exactly one.
        final int before = server.getData().list("cart").size();
        detail.findViewById(R.id.mall_prod_detail_add2car_v).performClick();
        Jobs.until(name + " not in the cart", new Jobs.Condition() {
            public boolean holds() {
                return server.getData().list("cart").size() == before + 1;
            }
        });
    }

    /**
     * Total example: products 2 and 3 cost 20.50 + 30.50 = 51.00. Express adds 10.00, so the order
     * comes to 61.00.
     */
    @Test
    public void searchedProductsAreOrderedAndLeftUnpaid() throws Exception {
        // a second address of the member, in another area, that the user picks for this order
        server.getData().add("addresses", new JSONObject().put("addressId", "A2").put("userid",
                UserManager.getInstance(app).getCurrentUser().getCustomerId()).put("name", "Demo Office")
                .put("mobile", "13800000001").put("areaSysNo", "440106").put("address", "5 Tower Street")
                .put("zipCode", "510000").put("isDefault", "0"));

        // search "Product" and open products 2 (20.50) and 3 (30.50)
        FC_3700Activity search = Robolectric.buildActivity(FC_3700Activity.class).setup().get();
        ((EditText) search.findViewById(R.id.mall_fc3700_search_et)).setText("Product");
        // The search button opens the product list with "Product" as its keyword.
        search.findViewById(R.id.mall_fc3700_search_btn).performClick();
        MallProdListActivity list = open(MallProdListActivity.class, next(search));
        final ListView rows = (ListView) list.findViewById(R.id.mall_prodlist_listview);
        // Waits for at least six rows, the seeded products 1 to 6 that all match "Product".
        Jobs.until("no products found", new Jobs.Condition() {
            public boolean holds() {
                return rows.getAdapter().getCount() >= 6;
            }
        });
        addToCart(list, rows, "Product 2");
        addToCart(list, rows, "Product 3");

        // the cart: both chosen, the server prices them
        Intent cartIntent = new Intent(app, FC_3460Activity.class);
        // Opens the cart as a screen of its own, with the flag set to false.
        cartIntent.putExtra("extra_from_393", false);
        final FC_3460Activity cart = Robolectric.buildActivity(FC_3460Activity.class, cartIntent).setup().get();
        Jobs.until("cart not loaded", new Jobs.Condition() {
            public boolean holds() {
                return ((ListView) cart.findViewById(R.id.shoppingList)).getAdapter().getCount() == 2;
            }
        });
        ((CheckBox) cart.findViewById(R.id.all_checkbox)).setChecked(true);
        final TextView total = (TextView) cart.findViewById(R.id.totalPrice_tv);
        Jobs.until("no total", new Jobs.Condition() {
            public boolean holds() {
                return total.getText().toString().endsWith("51.00");
            }
        });

        // settle: the order page with the member's products and default address
        cart.findViewById(R.id.clearingBT).performClick();
        // waitForStarted skips any other screens the cart opened first and returns the order
        // page's intent.
        final MallOrderPurchaseActivity order = open(MallOrderPurchaseActivity.class, waitForStarted(cart, MallOrderPurchaseActivity.class));
        // The order page starts with the member's default address, which contains "1 Example
        // Road".
        assertTrue(((TextView) order.findViewById(R.id.addressTV)).getText().toString().contains("1 Example Road"));

        // pick the other address
        order.findViewById(R.id.customerInfo).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(order).getNextStartedActivityForResult();
        final MallAddressCheckActivity addresses = open(MallAddressCheckActivity.class, pick.intent);
        final ListView addressRows = (ListView) addresses.findViewById(R.id.list);
        Jobs.until("no addresses", new Jobs.Condition() {
            public boolean holds() {
                return addressRows.getAdapter().getCount() == 2;
            }
        });
        // a row reads the province, city and district of its area before the street
        assertEquals("ShanghaiShanghai CityHuangpu1 Example Road", ((TextView) addressRows.getAdapter().getView(0, null, addressRows)
                .findViewById(R.id.address_tv)).getText().toString());
        // Row 1 is the A2 address added at the start of the test.
        addressRows.performItemClick(null, 1, 1);
        // The picker's result intent carries the chosen address back to the order page.
        Shadows.shadowOf(order).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(addresses).getResultIntent());
        assertTrue(((TextView) order.findViewById(R.id.addressTV)).getText().toString().contains("5 Tower Street"));

        // ship by express (10.00 under 99), then pay by UnionPay; the new address's ship methods
        // arrive under a waiting dialog the user can't tap past
        Jobs.until("no ship methods", new Jobs.Condition() {
            // Taps the ship method button again only while no waiting dialog is up. The condition
            // holds once a shown dialog is not a progress dialog, which is the list of methods.
            public boolean holds() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                if (!(shown instanceof ProgressDialog && shown.isShowing())) {
                    order.findViewById(R.id.item_post).performClick();
                }
                shown = ShadowAlertDialog.getLatestAlertDialog();
                return shown != null && !(shown instanceof ProgressDialog) && shown.isShowing();
            }
        });
        // Item 0 is express: 51.00 is under 99, so 10.00 is added to give 61.00.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final TextView price = (TextView) order.findViewById(R.id.singlePriceTV);
        Jobs.until("no order price", new Jobs.Condition() {
            public boolean holds() {
                return price.getText().toString().endsWith("61.00");
            }
        });
        order.findViewById(R.id.pay_positions).performClick();
        AlertDialog payDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the pay methods has to be UnionPay before it is picked.
        assertEquals("UnionPay", Shadows.shadowOf(payDialog).getItems()[1].toString());
        Shadows.shadowOf(payDialog).clickOnItem(1);

        EditText note = (EditText) order.findViewById(R.id.note_et);
        // The note field starts empty, so the stored note can only come from the text set below.
        assertEquals("", note.getText().toString());
        note.setText("Ring twice");
        order.findViewById(R.id.submit_orderbtn).performClick();
        // An array so the anonymous condition can keep the start it finds.
        final ShadowActivity.IntentForResult[] pay = new ShadowActivity.IntentForResult[1];
        Jobs.until("UnionPay not opened", new Jobs.Condition() {
            public boolean holds() {
                ShadowActivity.IntentForResult started = Shadows.shadowOf(order).getNextStartedActivityForResult();
                // Every poll pops a recorded start; only one with request code 10 is kept, and
                // others are dropped.
                if (started != null && started.requestCode == 10) {
                    pay[0] = started;
                }
                return pay[0] != null;
            }
        });
        // The server stores exactly one order, with A2, both products and the note.
        List<JSONObject> orders = server.getData().list("orders");
        assertEquals(1, orders.size());
        JSONObject stored = orders.get(0);
        assertEquals("A2", stored.getString("addressId"));
        assertEquals(2, stored.getJSONArray("products").length());
        assertEquals("Ring twice", stored.getString("note"));

        // the stand-in plug-in cancels; the order page goes on to the member's orders
        assertEquals("TN" + stored.getString("orderNo"), pay[0].intent.getStringExtra("tn"));
        // The plug-in activity built here sets a cancelled result, and its code and intent are fed
        // back to the order page.
        Activity plugin = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, pay[0].intent).setup().get();
        Shadows.shadowOf(order).receiveResult(pay[0].intent, Shadows.shadowOf(plugin).getResultCode(),
                Shadows.shadowOf(plugin).getResultIntent());
        assertTrue(order.isFinishing());
        // The stored order keeps status "0" after the cancel.
        assertEquals("0", stored.getString("status"));
        // After the cancel the order page finishes and opens the member's orders, which have to
        // list this order as unpaid at 61.00.
        final Activity myOrders = open(FC_9100_Setting.class, waitForStarted(order, FC_9100_Setting.class));
        Jobs.waitFor(myOrders, "Order " + stored.getString("orderNo"));
        List<String> texts = Jobs.texts(myOrders);
        assertTrue(texts.toString(), texts.contains("Unpaid 61.00"));
    }

    @Test
    public void productPageKeepsAFavouriteAndBuysAtOnce() throws Exception {
        Intent intent = new Intent(app, MallProdDetailActivity.class);
        // SKU004 is Product 4, priced 40.50.
        intent.putExtra("extra_prod_code", "SKU004");
        final MallProdDetailActivity detail = Robolectric.buildActivity(MallProdDetailActivity.class, intent).setup().get();
        Jobs.until("no detail", new Jobs.Condition() {
            public boolean holds() {
                return ((TextView) detail.findViewById(R.id.mall_prod_detial_name_v)).getText().toString().equals("Product 4");
            }
        });
        detail.findViewById(R.id.mall_prod_detail_joinwish_v).performClick();
        Jobs.until("favourite not kept", new Jobs.Condition() {
            public boolean holds() {
                // The favourite is confirmed in the server's favourites list, found by the product
                // code.
                return server.getData().find("favorites", "prodCode", "SKU004") != null;
            }
        });

        // buying at once: the order page holds the one product, the cart stays empty
        detail.findViewById(R.id.mall_prod_detail_buy_now_v).performClick();
        // Buying at once goes straight to the order page without using the cart.
        MallOrderPurchaseActivity order = open(MallOrderPurchaseActivity.class, waitForStarted(detail, MallOrderPurchaseActivity.class));
        assertTrue(((TextView) order.findViewById(R.id.singlePriceTV)).getText().toString().endsWith("40.50"));
        // The cart stays empty, so buying at once added nothing to it.
        assertTrue(server.getData().list("cart").isEmpty());
    }

    @Test
    public void productNotOnSaleOpensNoDetailAndAddsNothing() throws Exception {
        Intent intent = new Intent(app, MallProdDetailActivity.class);
        // SKU999 has no seeded product, so the detail load fails and shows a dialog.
        intent.putExtra("extra_prod_code", "SKU999");
        MallProdDetailActivity detail = Robolectric.buildActivity(MallProdDetailActivity.class, intent).setup().get();
        Jobs.until("no error shown", new Jobs.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        detail.findViewById(R.id.mall_prod_detail_add2car_v).performClick();
        // Nothing is expected to change, so there is no condition to wait on; the test sleeps and
        // then drains the main looper.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The cart has to stay empty after the add tap.
        assertTrue(server.getData().list("cart").isEmpty());
    }

    @Test
    public void searchMatchingNoProductListsNone() throws Exception {
        FC_3700Activity search = Robolectric.buildActivity(FC_3700Activity.class).setup().get();
        ((EditText) search.findViewById(R.id.mall_fc3700_search_et)).setText("Diapers");
        search.findViewById(R.id.mall_fc3700_search_btn).performClick();
        final MallProdListActivity list = open(MallProdListActivity.class, next(search));
        final ListView rows = (ListView) list.findViewById(R.id.mall_prodlist_listview);
        // With no result to wait for, the test gives the search a second, then drains the looper
        // and checks that no row is a Product.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            assertTrue(!(rows.getAdapter().getItem(i) instanceof Product));
        }
    }

    @Test
    public void settleWithNothingChosenSendsNoOrderCheck() throws Exception {
        String member = UserManager.getInstance(app).getCurrentUser().getCustomerId();
        // One cart line for the member, priced 10.5, which is loaded but not checked.
        server.getData().add("cart", new JSONObject().put("carId", "CART1").put("userid", member).put("prodId", "P1")
                .put("prodCode", "SKU001").put("prodName", "Product 1").put("price", "10.5").put("prodNum", 1));
        Intent cartIntent = new Intent(app, FC_3460Activity.class);
        cartIntent.putExtra("extra_from_393", false);
        final FC_3460Activity cart = Robolectric.buildActivity(FC_3460Activity.class, cartIntent).setup().get();
        Jobs.until("cart not loaded", new Jobs.Condition() {
            public boolean holds() {
                return ((ListView) cart.findViewById(R.id.shoppingList)).getAdapter().getCount() == 1;
            }
        });
        // Settling with no line checked must not start the order page.
        cart.findViewById(R.id.clearingBT).performClick();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // With nothing chosen, the total ends in 0.00, not 10.50.
        assertTrue(((TextView) cart.findViewById(R.id.totalPrice_tv)).getText().toString().endsWith("0.00"));
        // No screen has been started.
        assertEquals(null, Shadows.shadowOf(cart).getNextStartedActivity());
    }

    /** The next screen of that type opened from the given one (skipping those opened before). */
    private static Intent waitForStarted(final Activity from, final Class<?> type) throws Exception {
        // An array so the anonymous condition can keep the intent it finds.
        final Intent[] started = new Intent[1];
        Jobs.until("no " + type.getSimpleName() + " opened", new Jobs.Condition() {
            public boolean holds() {
                // Each poll pops the next recorded start. Starts of other types are dropped, which
                // is how earlier screens are skipped.
                Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
                if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        // The first start of the wanted type.
        return started[0];
    }
}
