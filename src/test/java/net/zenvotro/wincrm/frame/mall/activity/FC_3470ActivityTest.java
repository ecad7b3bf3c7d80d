/*
 * Checks the favourites screen opened from the mall node. setUp initialises the image loader with
 * defaults, registers a running task and logs a member in. openedFromTheMall runs the mall
 * favourites node on a bare activity, asserts that it starts FC_3470Activity and builds that
 * screen from the intent. listsProductTwo then waits until the list holds one row and checks that
 * the row reads Product 2. One test stores a favourite directly, logs out and feeds the login
 * result back to the screen. The other adds a favourite through MallApi, then uses edit mode to
 * try adding nothing to the cart and then the checked row.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.zenvotro.component.naviengine.NaviEngine;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The member's favourites (Mall > My favourites, FC_3470): a product made a favourite is
 * listed; in edit mode nothing chosen is refused, and the chosen one goes into the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_3470ActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // ImageLoader is a singleton that must be initialised before any list row displays an
        // image; otherwise its display calls throw.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first non-empty TextView text in a depth-first walk, or null. The ViewGroup
     * check sits in the loop condition, so a plain View skips the loop.
     */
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

    /** Opened from the mall's favourites node of the navigation tree. */
    private FC_3470Activity openedFromTheMall() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_willlist"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_3470Activity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(FC_3470Activity.class, opened).setup().get();
    }

    /** Waits until the favourites list shows its one product, product 2. */
    private static ListView listsProductTwo(FC_3470Activity screen) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.willListView);
        Jobs.until("favourites not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 1;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Product 2", ((TextView) row.findViewById(R.id.prodIntroduce_tv)).getText().toString());
        return list;
    }

    @Test
    public void aVisitorWhoSignsInSeesTheFavourites() throws Exception {
        // The favourite is written straight into the server's data under the current member's id
        // before logging out, so it belongs to the member who signs in later.
        String member = UserManager.getInstance(app).getCurrentUser().getCustomerId();
        server.getData().add("favorites", new JSONObject().put("userid", member).put("prodCode", "SKU002"));
        UserManager.getInstance(app).logout(app);
        FC_3470Activity screen = openedFromTheMall();
        // While signed out, the screen starts the login for a result; its request intent is kept
        // so the test can answer it.
        Intent login = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;

        // the visitor signs in and the login page returns OK
        Jobs.login(app, "13800000000", "123456", 0);
        // Delivering RESULT_OK with the same intent the screen sent lets it load the favourites
        // for the member who is now signed in.
        Shadows.shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
        listsProductTwo(screen);
    }

    @Test
    public void favouriteIsListedAndPutInTheCart() throws Exception {
        // the product page makes product 2 a favourite
        final boolean[] added = new boolean[1];
        // Only onSuccess sets the flag, so an error leaves the following wait unsatisfied.
        MallApi.submitRequest(app, "add", "SKU002", UserManager.getInstance(app).getCurrentUser().getCustomerId(),
                new ResultCallback<Integer>() {
                    public void onSuccess(Integer code, String json) {
                        added[0] = true;
                    }

                    public void onError(int code, String desc, String json) {
                    }
                });
        Jobs.until("not a favourite", new Jobs.Condition() {
            public boolean holds() {
                return added[0];
            }
        });

        FC_3470Activity screen = openedFromTheMall();
        final ListView list = listsProductTwo(screen);

        // edit mode: nothing chosen is refused
        ((ViewGroup) screen.findViewById(R.id.right_container)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomLayout).getVisibility());
        screen.findViewById(R.id.addToShoppingCart_btn).performClick();
        ShadowLooper.idleMainLooper();
        // With no row checked, the add is refused with a toast, read back through the text helper.
        assertEquals(app.getString(R.string.shopping_product_no_choice), text(ShadowToast.getLatestToast().getView()));

        // The click acts on a row built for position 0 that is not attached to the list. The
        // checked state therefore has to be kept in the adapter's data for the add to see it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkItem_iv).performClick();
        screen.findViewById(R.id.addToShoppingCart_btn).performClick();
        // Waits until the server's cart holds exactly one entry, then checks that it carries the
        // favourite's product code.
        Jobs.until("not in the cart", new Jobs.Condition() {
            public boolean holds() {
                return server.getData().list("cart").size() == 1;
            }
        });
        assertEquals("SKU002", server.getData().list("cart").get(0).getString("prodCode"));
    }
}
