/*
 * Checks the shopping cart end to end against the local server. setUp clears MallApi's product
 * cache, logs a member in and asserts that there is a current user. addToCart builds a
 * ProductSummary the way the favourites screen does, sends it with MallApi.submitOrder, and blocks
 * on an Answer until the server replies. The tests then open FC_3460Activity, wait for its list to
 * load, and check the rows, the cart icon badges and ShoppingCartCache's count. Loading the cart
 * updates that count both for icons already created and for those made later.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ShopCartIconView;
import net.zenvotro.component.common.ShoppingCartCache;
import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.p7xx.model.ProductSummary;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shopping cart: a product put in the cart (as the product screens do through MallApi) is kept
 * by the server, the cart screen lists it and the cart icons show the count.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_3460ActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // MallApi.allProducts is static, so it is cleared to keep products from an earlier test
        // out of this one.
        MallApi.allProducts.clear();
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls through Jobs.until until a callback sets done[0]. The one-element array lets the
     * anonymous Condition read a flag that the callback writes.
     */
    private static void waitUntil(final boolean[] done) throws Exception {
        Jobs.until("no answer from the stand-in server", new Jobs.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** What a cart call got back. */
    private static class Answer implements ResultCallback<Integer> {
        /**
         * done is an array so that waitUntil can hold the same flag the callbacks set. error stays
         * 0 unless onError runs, and the tests use 0 as the success check.
         */
        final boolean[] done = new boolean[1];
        int error;
        String content;

        @Override
        public void onSuccess(Integer code, String content) {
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

    /** As FC_3470 adds the chosen products: opType 1, one of each. */
    private Answer addToCart(String... prodCodes) throws Exception {
        // The values 1 and 2 go into tag and subtitle unchanged. The footer names the signed-in
        // member, so setUp's login must have succeeded.
        ProductSummary info = new ProductSummary();
        info.setTag("1");
        info.setSubtitle("2");
        info.setFooter(UserManager.getInstance(app).getCurrentUser().getCustomerId());
        List<ProdDetail2> items = new ArrayList<ProdDetail2>();
        for (String code : prodCodes) {
            ProdDetail2 detail = new ProdDetail2();
            // Each code becomes one item whose price and stock are both 1. Passing SKU002 and
            // SKU003 yields two items, which is why the reply reports a prodCount of 2.
            detail.setUnit(code);
            detail.setPrice("1");
            detail.setStock("1");
            items.add(detail);
        }
        info.setItems(items);
        Answer answer = new Answer();
        MallApi.submitOrder(app, info, answer);
        waitUntil(answer.done);
        return answer;
    }

    /**
     * Waits for at least the given number of rows, so the caller's equality check still catches
     * extra rows.
     */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        Jobs.until("cart not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= rows;
            }
        });
    }

    /**
     * The count badge is read as child index 1 of the icon view, so the check depends on the
     * icon's child order.
     */
    private static TextView badge(ShopCartIconView icon) {
        return (TextView) icon.getChildAt(1);
    }

    @Test
    public void addedProductsAreListedInTheCartAndCounted() throws Exception {
        Answer added = addToCart("SKU002", "SKU003");
        assertEquals(0, added.error);
        // prodCount comes back as a string inside the reply's JSON.
        assertEquals("2", new JSONObject(added.content).getString("prodCount"));

        // the cart icon of the screen the user comes from (as on the product list's title bar)
        ShopCartIconView icon = new ShopCartIconView(app);
        // A fresh icon shows no badge before any cart has loaded.
        assertEquals(View.GONE, badge(icon).getVisibility());
        Intent intent = new Intent(app, FC_3460Activity.class);
        intent.putExtra("extra_from_393", false);
        FC_3460Activity screen = Robolectric.buildActivity(FC_3460Activity.class, intent).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.shoppingList);
        // The list fills only after the server replies, so the test waits for rows before reading
        // items.
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            codes.add(((ProdInfo) list.getAdapter().getItem(i)).getProdCode());
        }
        assertTrue(codes.contains("SKU002") && codes.contains("SKU003"));

        // the loaded cart tells the cart icons its count
        assertEquals(View.VISIBLE, badge(icon).getVisibility());
        assertEquals("2", badge(icon).getText().toString());
        assertEquals(2, ShoppingCartCache.getCartCount());
        // a cart icon made later starts with the kept count
        assertEquals("2", badge(new ShopCartIconView(app)).getText().toString());
        // The empty-cart view stays hidden while the cart has rows.
        assertEquals(View.GONE, screen.findViewById(R.id.shoppingCartOver).getVisibility());
    }

    @Test
    public void emptyCartShowsTheEmptyPictureAndHidesTheCount() throws Exception {
        // a count kept from before; the server's cart of this member is empty
        ShoppingCartCache.setCartCount(3);
        // A new icon takes its badge text from the kept count, here 3.
        ShopCartIconView icon = new ShopCartIconView(app);
        assertEquals("3", badge(icon).getText().toString());

        Intent intent = new Intent(app, FC_3460Activity.class);
        intent.putExtra("extra_from_393", false);
        FC_3460Activity screen = Robolectric.buildActivity(FC_3460Activity.class, intent).setup().get();
        // Loading an empty cart resets the kept count to 0. The test waits on that count rather
        // than on rows, since an empty list never grows.
        Jobs.until("cart count not cleared", new Jobs.Condition() {
            public boolean holds() {
                return ShoppingCartCache.getCartCount() == 0;
            }
        });
        // The icon made before the load has hidden its badge once the count dropped to 0.
        assertEquals(View.GONE, badge(icon).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.shoppingList)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shoppingCartOver).getVisibility());
    }
}
