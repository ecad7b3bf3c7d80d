/*
 * Checks the mall tab's product screens: the style page, the name page, the product show and its
 * detail page, and the shop product that needs a login. Most tests open a screen the way a menu
 * tap would, through open(). open() runs NaviEngine.doAction from a bare host activity, catches
 * the intent that was started and builds the target activity from it. Screens fill their fields
 * from the StubServer in the background, so each test first waits on one field, usually the price,
 * and then asserts the rest. Two tests change the server's data before the screen loads, and one
 * drives the activity lifecycle to act out a return from a product.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The product pages of the mall tab: the product show (FC_3100) lists products that open
 * their pages (FC_3110: name, price, description under the detail tab); a product with its shop
 * (FC_3130) asks a login first; a clothing style (FC_3150) with its style columns; a product's
 * name page (FC_3160).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_3110_ProductionDetailShowTest {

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
     * Opens the tree node treeCode under the mall node as the user would, and returns the started
     * screen after a full setup (create, start, resume). Fails if doAction started a different
     * class. If it started nothing, the next started intent is null and the getComponent call
     * throws.
     */
    private <T extends Activity> T open(String treeCode, Class<T> type) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, treeCode), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(type, opened).setup().get();
    }

    /** Waits until the view shows the text: until its screen fills it, it shows its layout's own. */
    private static void waitForText(final TextView view, final String text) throws Exception {
        Jobs.until(text + " not shown", new Jobs.Condition() {
            public boolean holds() {
                return text.equals(view.getText().toString());
            }
        });
    }

    /**
     * Reads a TextView's current text. Throws if the id is missing or not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void stylePageShowsItsColumns() throws Exception {
        FC_3150_ProductionDetailShow screen = open("mall_style", FC_3150_ProductionDetailShow.class);
        // The price is the field the test waits on. Once it shows the served value, the other
        // fields are read directly rather than each being waited for.
        waitForText((TextView) screen.findViewById(R.id.fc_3150_prod_price), "￥89.0");
        assertEquals("Cotton romper", text(screen, R.id.fc_3150_prod_name));
        // These columns are formatted through string resources with the served value as the
        // argument. The expected value is built the same way, so the test does not depend on the
        // resource's wording.
        assertEquals(app.getString(R.string.product_detial_tag_price, "￥129"), text(screen, R.id.fc_3150_tag_price));
        assertEquals(app.getString(R.string.product_detial_style_code, "ST-01"), text(screen, R.id.fc_3150_style_code));
        assertEquals(app.getString(R.string.product_detial_size, "S, M, L"), text(screen, R.id.fc_3150_size));
        assertEquals(app.getString(R.string.product_detial_season, "Summer"), text(screen, R.id.fc_3150_season));
        assertEquals(app.getString(R.string.product_detial_suit_crowd, "Babies of 0-2 years"), text(screen, R.id.fc_3150_suit_crowd));
        assertEquals("Soft cotton for summer", text(screen, R.id.fc_3150_recommend_des));
        // The style page shows no buy button: the button is GONE, not just hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.fc_3150_buy_btn).getVisibility());
    }

    @Test
    public void namePageBreaksBeforeTheFirstDigit() throws Exception {
        FC_3160_ProductShowDetail screen = open("mall_name_page", FC_3160_ProductShowDetail.class);
        // The served name is split onto two lines just before its first digit. For example, the
        // weight 900g starts a new line after Zen Milk.
        waitForText((TextView) screen.findViewById(R.id.scan_result_type01), "Zen Milk\n900g");
    }

    /**
     * Searches the view tree depth first, checking a view before its children, and returns the
     * first TextView whose text matches exactly. Returns null if nothing matches. Folding the
     * instanceof check into the loop condition skips the loop for views that are not groups.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void productShowOpensAProductPage() throws Exception {
        // as the app's start has it
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        FC_3100_ProductShow show = open("mall_show", FC_3100_ProductShow.class);
        // The product list is not found by id: it is the first child of the content container.
        ListView list = (ListView) ((ViewGroup) show.findViewById(R.id.content)).getChildAt(0);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to twenty seconds. Idling the main looper runs the callbacks that deliver
        // the loaded products, and the sleep gives the background loading time to run. After a
        // timeout the count assertion below reports the failure.
        while ((list.getAdapter() == null || list.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView inflates a new row, so the row's texts can be searched
        // without the list being laid out.
        assertNotNull(find(list.getAdapter().getView(0, null, list), "Zen Milk"));
        TextView row = find(list.getAdapter().getView(1, null, list), "Zen Cereal");
        // Clicking the name view of the second row is enough to open that product's detail page.
        row.performClick();
        Intent opened = Shadows.shadowOf(show).getNextStartedActivity();
        assertEquals(FC_3110_ProductionDetailShow.class.getName(), opened.getComponent().getClassName());
        FC_3110_ProductionDetailShow page = Robolectric.buildActivity(FC_3110_ProductionDetailShow.class, opened).setup().get();
        waitForText((TextView) page.findViewById(R.id.product_price), "￥39.0");
        assertEquals("Zen Cereal", text(page, R.id.product_serial_name));
        assertEquals("Rice cereal", text(page, R.id.product_tab_content_detail_text));
        // Buy now opens the product's shop page, which the stand-in serves
        assertEquals(View.VISIBLE, page.findViewById(R.id.product_buy_now).getVisibility());
        page.findViewById(R.id.product_buy_now).performClick();
        // The shop address comes from the intent's contentdir extra. It must point at the test
        // server's port with the product's shop path.
        String shop = Shadows.shadowOf(page).getNextStartedActivity().getStringExtra("contentdir");
        assertEquals("http://127.0.0.1:" + server.getPort() + "/shop/show_cereal", shop);
        // Fetches the shop page over HTTP. The \A delimiter makes the Scanner return the whole
        // body as one token, which must mention the product.
        assertTrue(new java.util.Scanner(new java.net.URL(shop).openStream(), "UTF-8").useDelimiter("\\A").next().contains("Zen Cereal"));
    }

    /**
     * Searches the children first and returns the view itself only when it is an ImageView with no
     * ImageView found below it. Returns null when the tree holds no ImageView. The caller calls
     * getDrawable on the result, so a row without a picture fails there.
     */
    private static ImageView picture(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = picture(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ImageView ? (ImageView) view : null;
    }

    @Test
    public void productShowKeepsItsPicturesWhenTheUserComesBackFromAProduct() throws Exception {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // the product show with its products' pictures above their names
        server.getData().find("tree", "treecode", "mall_show").put("param", new JSONObject().put("format", new JSONArray()
                .put(new JSONObject().put("item", "1").put("type", "I").put("data", "resurl"))
                .put(new JSONObject().put("item", "2").put("type", "T").put("data", "resname"))));
        // Gives the first product a picture path so that its row has a drawable to load.
        server.getData().find("tree", "treecode", "show_milk").put("image", "/image/3366CC.png");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_show"), host, null, null);
        // The ActivityController is kept so that the lifecycle can be driven below.
        ActivityController<FC_3100_ProductShow> show = Robolectric.buildActivity(FC_3100_ProductShow.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup();
        final ListView list = (ListView) ((ViewGroup) show.get().findViewById(R.id.content)).getChildAt(0);
        Jobs.until("the product's picture not shown", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2
                        && picture(list.getAdapter().getView(0, null, list)).getDrawable() != null;
            }
        });
        // the user opens the product and comes back
        find(list.getAdapter().getView(0, null, list), "Zen Milk").performClick();
        // Acts out leaving for the product page and coming back: pause, stop, restart, start,
        // resume, in the order Android uses.
        show.pause().stop().restart().start().resume();
        Jobs.until("the product's picture not shown after the user came back", new Jobs.Condition() {
            public boolean holds() {
                // A new row is built after the return, so the assertion sees what the screen would
                // show now, not a view inflated before leaving.
                return picture(list.getAdapter().getView(0, null, list)).getDrawable() != null;
            }
        });
    }

    @Test
    public void shopProductAsksALoginBeforeTheShop() throws Exception {
        FC_3130_ProductionDetailShow screen = open("mall_detail", FC_3130_ProductionDetailShow.class);
        waitForText((TextView) screen.findViewById(R.id.prod_price), "￥199.0");
        assertEquals("Zen Milk", text(screen, R.id.prod_name));
        assertEquals("900g", text(screen, R.id.prod_spec));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prod_buy).getVisibility());
        // nobody is logged in: the buy button opens the login, not the shop
        screen.findViewById(R.id.prod_buy).performClick();
        // Without a login, the buy button starts an activity for a result rather than the shop.
        // Its component must match the login intent that WinLibInitHelper builds.
        Intent login = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(WinLibInitHelper.getLoginIntent(screen, null).getComponent(), login.getComponent());
    }
}
