/*
 * Drives the mall's purchase calls against a StubServer started for each test, then checks what
 * the server stored. setUp starts the server and logs in, so every call runs as the signed-in
 * member. cart() and the payment call each hand an Answer to MallApi and block in waitUntil until
 * a callback sets its done flag. The test adds two products to the cart and pays for one of them.
 * It then reads the stored order back by the order number in the reply and reloads the cart to see
 * which line remains.
 */
package net.zenvotro.wincrm.frame.mall.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.p7xx.model.OrderDetail;
import net.zenvotro.component.protocol.p7xx.model.PayOrderResponse;
import net.zenvotro.component.protocol.p7xx.model.ProductSummary;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchase through the calls the order screen makes: the order of the chosen cart lines is stored
 * by the server; the other lines stay in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class MallApiTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.login(app, "13800000000", "123456", 0);
        // Later calls take the member's customer or user id from this user, so a failed login
        // stops the test here rather than at a null pointer further down.
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the flag as a one-element array so the anonymous Condition can read a value the
     * callback writes later; it returns once done[0] is true.
     */
    private static void waitUntil(final boolean[] done) throws Exception {
        Jobs.until("no answer from the stand-in server", new Jobs.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** What a call got back. */
    private static class Answer implements ResultCallback<Integer> {
        /**
         * An array rather than a boolean field so waitUntil can be handed the array and still see
         * the callback's write.
         */
        final boolean[] done = new boolean[1];
        /**
         * Stays 0 after onSuccess, so the tests' assertEquals(0, error) passes on success and also
         * on an error reported with code 0.
         */
        int error;
        String content;

        @Override
        public void onSuccess(Integer code, String content) {
            // The success code is dropped; only the body is kept, because the caller parses it.
            this.content = content;
            done[0] = true;
        }

        @Override
        public void onError(int error, String description, String content) {
            this.error = error;
            this.content = content;
            done[0] = true;
        }
    }

    /** The cart call with opType (0 load, 1 add) and the product codes, as the mall screens send it. */
    private Answer cart(String opType, String... prodCodes) throws Exception {
        // Subtitle "2" and each line's price and stock of "1" are sent as fixed values. The footer
        // carries the signed-in member's customer id, so calling this before login fails on a null
        // user.
        ProductSummary info = new ProductSummary();
        info.setTag(opType);
        info.setSubtitle("2");
        info.setFooter(UserManager.getInstance(app).getCurrentUser().getCustomerId());
        List<ProdDetail2> items = new ArrayList<ProdDetail2>();
        for (String code : prodCodes) {
            ProdDetail2 detail = new ProdDetail2();
            detail.setUnit(code);
            detail.setPrice("1");
            detail.setStock("1");
            items.add(detail);
        }
        info.setItems(items);
        Answer answer = new Answer();
        // The cart call goes through submitOrder. With no product codes, as in cart("0"), the item
        // list is empty and the reply holds the current cart.
        MallApi.submitOrder(app, info, answer);
        waitUntil(answer.done);
        return answer;
    }

    @Test
    public void purchaseStoresTheOrderOfTheChosenCartLines() throws Exception {
        // Two lines go into the cart so that buying one can be told apart from the line left
        // behind.
        assertEquals(0, cart("1", "SKU002", "SKU003").error);

        // as MallOrderPurchaseActivity fills the order: address, products "A,", ship, pay, user
        CustomerInfo user = UserManager.getInstance(app).getCurrentUser();
        OrderDetail order = new OrderDetail();
        order.setOrderNo("1");
        // The stored order's addressId and note come back from the values set here through
        // setOrderCost and setTimeStamp, as the assertions below check.
        order.setOrderCost("A1");
        // The product list ends in a comma; this single code must yield exactly one stored product
        // line.
        order.setPackageName("SKU002,");
        order.setResult("1");
        order.setResultMsg("40");
        order.setNonceStr("");
        order.setTimeStamp("leave at the door");
        order.setOrderContent(user.getUserId());
        Answer placed = new Answer();
        MallApi.submitPayment(app, order, placed);
        waitUntil(placed.done);
        assertEquals(0, placed.error);
        PayOrderResponse pay = new PayOrderResponse();
        pay.parse(placed.content);
        assertFalse(pay.getOrderNo().isEmpty());

        // The order number from the parsed reply is the key used to look the order up in the
        // server's data.
        JSONObject stored = server.getData().find("orders", "orderNo", pay.getOrderNo());
        assertNotNull("order not stored", stored);
        JSONArray products = stored.getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("SKU002", products.getJSONObject(0).getString("prodCode"));
        // Total is read back as a double, so it is compared within a tolerance.
        assertEquals(20.5, stored.getDouble("total"), 0.001);
        assertEquals("A1", stored.getString("addressId"));
        assertEquals("leave at the door", stored.getString("note"));

        // the line not bought is still in the cart
        JSONObject left = new JSONObject(cart("0").content);
        assertEquals("1", left.getString("prodCount"));
        assertEquals("SKU003", left.getJSONArray("prodInfos").getJSONObject(0).getString("prodCode"));
    }
}
