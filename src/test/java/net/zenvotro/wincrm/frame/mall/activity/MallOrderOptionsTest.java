/*
 * Covers the order page's bill, coupon and payment steps, each reached from a cart set up on a
 * StubServer for a logged-in member. orderPage stores one cart line for the member, prices it on
 * the cart screen and settles it, returning the order page built from the intent the cart starts.
 * Screens started for a result are built separately with open, and each result is passed back with
 * receiveResult using the recorded request intent. The tests make and pick a bill, refuse a
 * company title with no name, delete a bill by long press, price and order a coupon, and let a
 * failed payment leave the order unpaid. They assert both what the screens show and what the
 * server stores.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The order page's bill and coupon: from the order page the member opens the bills, makes a
 * new one (a company title needs its name), picks it, and the order page shows its title and
 * content; a bill is deleted by a long press; a coupon chosen (after the ship and pay methods) is
 * taken off the price and ordered.
 */
@RunWith(RobolectricTestRunner.class)
public class MallOrderOptionsTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // MallApi.allProducts is static and outlives one test, so it is emptied before each test
        // logs in.
        MallApi.allProducts.clear();
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asserts that the screen asked for the expected activity before building it. Robolectric
     * records started intents but never launches them.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("nothing opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The member's cart holds product 2; settling it opens the order page. */
    private MallOrderPurchaseActivity orderPage() throws Exception {
        // One unit of product 2 at 20.5, stored under the logged-in member's id so the cart loads
        // it.
        server.getData().add("cart", new JSONObject().put("carId", "CART1").put("userid",
                UserManager.getInstance(app).getCurrentUser().getCustomerId()).put("prodId", "P2")
                .put("prodCode", "SKU002").put("prodName", "Product 2").put("price", "20.5")
                .put("memberPrice", "20.5").put("prodNum", 1));
        Intent intent = new Intent(app, FC_3460Activity.class);
        intent.putExtra("extra_from_393", false);
        final FC_3460Activity cart = Robolectric.buildActivity(FC_3460Activity.class, intent).setup().get();
        Jobs.until("cart not loaded", new Jobs.Condition() {
            public boolean holds() {
                return ((ListView) cart.findViewById(R.id.shoppingList)).getAdapter().getCount() == 1;
            }
        });
        ((CheckBox) cart.findViewById(R.id.all_checkbox)).setChecked(true);
        // Waits for the total to reach one unit's price, 20.5 shown as 20.50, after everything is
        // checked. Settling earlier could start with nothing selected.
        Jobs.until("not priced", new Jobs.Condition() {
            public boolean holds() {
                return ((TextView) cart.findViewById(R.id.totalPrice_tv)).getText().toString().endsWith("20.50");
            }
        });
        cart.findViewById(R.id.clearingBT).performClick();
        Jobs.until("no order page", new Jobs.Condition() {
            public boolean holds() {
                // peek leaves the recorded intent in place, so the get below can still take it for
                // open.
                return Shadows.shadowOf(cart).peekNextStartedActivityForResult() != null;
            }
        });
        return open(MallOrderPurchaseActivity.class, Shadows.shadowOf(cart).getNextStartedActivityForResult().intent);
    }

    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = text(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String line(ViewGroup item, int line) {
        return ((TextView) ((ViewGroup) item.getChildAt(1)).getChildAt(line)).getText().toString();
    }

    @Test
    public void newBillIsPickedForTheOrder() throws Exception {
        MallOrderPurchaseActivity order = orderPage();
        order.findViewById(R.id.pay_bill_view).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(order).getNextStartedActivityForResult();
        final MallBillCheckActivity bills = open(MallBillCheckActivity.class, pick.intent);
        final ListView rows = (ListView) bills.findViewById(R.id.shoppingList);
        // Runs queued main-looper work once so the bill list's load has happened before it is
        // checked for being empty.
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getCount());

        // a new bill: the contents come from the server
        ((ViewGroup) bills.findViewById(R.id.right_container)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult create = Shadows.shadowOf(bills).getNextStartedActivityForResult();
        final MallBillInfoActivity info = open(MallBillInfoActivity.class, create.intent);
        final RadioGroup contents = (RadioGroup) info.findViewById(R.id.billContent_rg);
        Jobs.until("no bill contents", new Jobs.Condition() {
            public boolean holds() {
                // The two content choices come from the server and are added as radio buttons once
                // it answers.
                return contents.getChildCount() == 2;
            }
        });
        assertEquals("Baby products", ((RadioButton) contents.getChildAt(0)).getText().toString());
        contents.check(contents.getChildAt(0).getId());

        // a company title without the company's name is refused before anything is sent
        ((RadioButton) info.findViewById(R.id.bill_title_rb2)).setChecked(true);
        info.findViewById(R.id.sure_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The refusal happens on the screen, so the server still stores no invoice.
        assertEquals(app.getString(R.string.mall_input_company_name), text(ShadowToast.getLatestToast().getView()));
        assertEquals(0, server.getData().list("invoices").size());

        ((RadioButton) info.findViewById(R.id.bill_title_rb1)).setChecked(true);
        info.findViewById(R.id.sure_btn).performClick();
        Jobs.until("bill not made", new Jobs.Condition() {
            public boolean holds() {
                return info.isFinishing();
            }
        });
        assertEquals(1, server.getData().list("invoices").size());
        // The bill form's result is passed back with no data; the list only needs the result code
        // to reload.
        Shadows.shadowOf(bills).receiveResult(create.intent, Shadows.shadowOf(info).getResultCode(), null);
        Jobs.until("new bill not listed", new Jobs.Condition() {
            public boolean holds() {
                return rows.getAdapter().getCount() == 1;
            }
        });

        rows.performItemClick(null, 0, 0);
        // Tapping the row sets the bills screen's result, and that result is fed to the order
        // page.
        Shadows.shadowOf(order).receiveResult(pick.intent, Shadows.shadowOf(bills).getResultCode(),
                Shadows.shadowOf(bills).getResultIntent());
        ViewGroup billItem = (ViewGroup) order.findViewById(R.id.pay_bill_view);
        assertEquals("Personal", line(billItem, 0));
        assertEquals("Baby products", line(billItem, 1));
    }

    @Test
    public void chosenCouponIsPricedAndOrdered() throws Exception {
        final MallOrderPurchaseActivity order = orderPage();
        // the coupon needs the ship and pay methods first
        order.findViewById(R.id.coupon_itemview).performClick();
        // Before a ship and pay method are chosen, a tap on the coupon row must start no screen.
        assertNull(Shadows.shadowOf(order).getNextStartedActivityForResult());
        Jobs.until("no ship methods", new Jobs.Condition() {
            public boolean holds() {
                // Tapped on every poll because the ship-method dialog only shows once the methods
                // have loaded; earlier taps open nothing.
                order.findViewById(R.id.item_post).performClick();
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final TextView price = (TextView) order.findViewById(R.id.singlePriceTV);
        Jobs.until("no order price", new Jobs.Condition() {
            public boolean holds() {
                // Choosing the first ship method raises the price to 30.50, 10 above the cart's
                // 20.50.
                return price.getText().toString().endsWith("30.50");
            }
        });
        order.findViewById(R.id.pay_positions).performClick();
        // Picks the second entry of the pay-method dialog; the coupon test relies on this choice.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // of the two coupons only "5 off" (from 20) fits 20.50
        order.findViewById(R.id.coupon_itemview).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(order).getNextStartedActivityForResult();
        MallCouponsActivity coupons = open(MallCouponsActivity.class, pick.intent);
        ViewGroup choices = (ViewGroup) coupons.findViewById(R.id.coupons_rg);
        assertEquals(1, choices.getChildCount());
        // The only coupon button has id 0, which is why findViewById(0) finds it.
        RadioButton five = (RadioButton) choices.findViewById(0);
        assertEquals("5 off", five.getText().toString());
        five.performClick();
        assertEquals("CP2", ((TextView) coupons.findViewById(R.id.coupon_code)).getText().toString());
        coupons.findViewById(R.id.use_coupon_code).performClick();
        Shadows.shadowOf(order).receiveResult(pick.intent, Shadows.shadowOf(coupons).getResultCode(),
                Shadows.shadowOf(coupons).getResultIntent());
        Jobs.until("coupon not priced", new Jobs.Condition() {
            public boolean holds() {
                // 30.50 less the coupon's 5 gives 25.50.
                return price.getText().toString().endsWith("25.50");
            }
        });

        order.findViewById(R.id.submit_orderbtn).performClick();
        Jobs.until("order not stored", new Jobs.Condition() {
            public boolean holds() {
                return server.getData().list("orders").size() == 1;
            }
        });
        // The stored order must carry the chosen coupon's code.
        assertEquals("CP2", server.getData().list("orders").get(0).getString("couponCode"));
    }

    @Test
    public void orderWhoseAlipayPaymentFailsGoesOnToTheOrders() throws Exception {
        final MallOrderPurchaseActivity order = orderPage();
        Jobs.until("no ship methods", new Jobs.Condition() {
            public boolean holds() {
                order.findViewById(R.id.item_post).performClick();
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Jobs.until("no order price", new Jobs.Condition() {
            public boolean holds() {
                return ((TextView) order.findViewById(R.id.singlePriceTV)).getText().toString().endsWith("30.50");
            }
        });
        order.findViewById(R.id.pay_positions).performClick();
        // Picks the first pay method, the one whose payment fails in this test.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // the payment can't be signed here, so it fails: the page goes on to the orders, left unpaid
        order.findViewById(R.id.submit_orderbtn).performClick();
        Jobs.until("order page left open", new Jobs.Condition() {
            public boolean holds() {
                return order.isFinishing();
            }
        });
        // The order is stored even though payment failed, and its status stays 0.
        assertEquals("0", server.getData().list("orders").get(0).getString("status"));
    }

    @Test
    public void billIsDeletedByALongPress() throws Exception {
        String member = UserManager.getInstance(app).getCurrentUser().getCustomerId();
        // Seeds one invoice for the member with a company title, a content and a company name.
        server.getData().add("invoices", new JSONObject().put("iSysNo", "I9").put("userid", member)
                .put("title", new JSONArray().put(new JSONObject().put("sysNo", "1").put("name", "Company")))
                .put("content", new JSONArray().put(new JSONObject().put("sysNo", "2").put("name", "Office supplies")))
                .put("company", "Zen Ltd"));
        MallOrderPurchaseActivity order = orderPage();
        order.findViewById(R.id.pay_bill_view).performClick();
        MallBillCheckActivity bills = open(MallBillCheckActivity.class,
                Shadows.shadowOf(order).getNextStartedActivityForResult().intent);
        final ListView rows = (ListView) bills.findViewById(R.id.shoppingList);
        Jobs.until("bill not listed", new Jobs.Condition() {
            public boolean holds() {
                return rows.getAdapter().getCount() == 1;
            }
        });
        // a company title shows the company's name
        assertEquals("Zen Ltd", text(rows.getAdapter().getView(0, null, rows)));

        // The long-click listener is called directly with a null view; the position and id pick
        // the first row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // Confirms the delete in the dialog the long press raised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.until("bill not deleted", new Jobs.Condition() {
            public boolean holds() {
                return rows.getAdapter().getCount() == 0;
            }
        });
        // The delete must reach the server as well as the list.
        assertEquals(0, server.getData().list("invoices").size());
    }
}
