/*
 * Drives the Nearby page against a StubServer. Each test saves a latitude and longitude where the
 * location helper keeps them, then fires a navigation action from the "home" node through
 * NaviEngine. It then builds FC_9100_Setting from the intent that action records, and polls the
 * main looper until the expected words show on the page or in a dialog. setUp starts the server
 * and initialises the app's singletons, and tearDown stops that server. The third test adds nodes
 * to the server's data before it navigates.
 */
package net.zenvotro.wincrm.frame.common.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Home &gt; Nearby shows today's date, the weather and the fuel prices the server has for the
 * city where the device is (its last location, as the location service saves it), and closes its
 * loading dialog. The names of its grid keep a positive size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FV_1W00_ListViewTest {

    /**
     * Started in setUp and stopped in tearDown; the tests read and edit its data through
     * getData().
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // These are the start-up steps the real application would run, since the test config uses
        // a plain Application that runs none of them.
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void locatedAt(String latitude, String longitude) {
        // Saves the coordinates as strings in the private preferences file named by
        // BaiduMapHelper, under its latitude and longitude keys; commit() writes synchronously, so
        // the values are there before the page opens.
        app.getSharedPreferences(BaiduMapHelper.LOCATION_SHARED, Context.MODE_PRIVATE).edit()
                .putString(BaiduMapHelper.LOCATION_LAT, latitude).putString(BaiduMapHelper.LOCATION_LON, longitude).commit();
    }

    /** Taps Home &gt; Nearby (or the page given) and waits until it shows text (or a dialog) with the given words. */
    private Activity openNearby(String page, String... expected) throws Exception {
        // A plain activity to navigate from; Robolectric records the intent the action starts
        // instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both nodes are looked up by treecode, with "home" as the parent of the tapped page.
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, page), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        // Stops the test at once if the node leads to any screen but FC_9100_Setting.
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        // Building from the recorded intent hands the node's extras to the page.
        Activity nearby = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        List<String> texts = new ArrayList<String>();
        // Polls for up to 20 s; the do-while makes at least one pass even if the deadline is
        // already near.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Each pass runs the tasks posted to the main thread, then sleeps 20 ms so that
            // background requests can post their answers.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // The list is rebuilt on every pass, so a text that goes away, such as one in a closed
            // dialog, stops counting.
            texts = Jobs.texts(nearby);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                texts.addAll(Jobs.texts(dialog.getWindow().getDecorView()));
            }
        } while (!texts.containsAll(Arrays.asList(expected)) && System.currentTimeMillis() < end);
        // Asserts again after the loop, so a timeout fails with every text seen as its message.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(expected)));
        return nearby;
    }

    @Test
    public void nearbyShowsWeatherAndFuelPricesOfTheCity() throws Exception {
        locatedAt("31.22", "121.48");
        Activity nearby = openNearby("home_nearby", "Shanghai City", "Cloudy", "18~24");

        // today's date, and no loading dialog left up once the page is there
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so month index 2 is written as 3. The fields are not
        // zero-padded, and the trailing space stops a day of 1 from matching days 10 to 19.
        String today = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + " ";
        String date = ((TextView) nearby.findViewById(R.id.currentTime)).getText().toString();
        assertTrue(date, date.startsWith(today));
        // Passes only when no ProgressDialog2 among the dialogs ever shown is still showing. That
        // is why isShowing is checked and not just the list.
        Jobs.until("loading dialog still up", new Jobs.Condition() {
            public boolean holds() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof ProgressDialog2 && dialog.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });

        // 90 costs 7.62 in Shanghai City: its digits as images
        ViewGroup price = (ViewGroup) nearby.findViewById(R.id.gasoline98Price);
        // The price digits arrive as child image views once the answer is in; this waits up to 10
        // s for four of them, one for each character.
        long end = System.currentTimeMillis() + 10000;
        while (price.getChildCount() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The expected resources in order: 7, the dot, 6, 2.
        int[] digits = {R.drawable.wincrm_bg_prod_clock_time_number_black7, R.drawable.wincrm_bg_prod_clock_time_number_blackdot,
                R.drawable.wincrm_bg_prod_clock_time_number_black6, R.drawable.wincrm_bg_prod_clock_time_number_black2};
        assertEquals(4, price.getChildCount());
        for (int i = 0; i < 4; i++) {
            // The shadow bitmap records the resource id it was decoded from, and the loop compares
            // that id with the expected digit at the same position.
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) price.getChildAt(i)).getDrawable();
            assertEquals(digits[i], Shadows.shadowOf(shown.getBitmap()).getCreatedFromResId());
        }
    }

    @Test
    public void placeWithoutLocalInformationTellsTheUser() throws Exception {
        // Shenzhen: a city the server has no weather or prices for
        locatedAt("22.54", "114.06");
        // Both error strings must be present at once; openNearby also collects dialog texts, so
        // either one may come from a dialog.
        openNearby("home_nearby", app.getString(R.string.server_err_failed_getweather), app.getString(R.string.server_err_failed_getoilprice));
    }

    @Test
    public void namesOfAFormattedGridKeepAPositiveSize() throws Exception {
        // a page like Nearby (a node not seen before) whose grid's format shows each entry's name (a
        // "T" item), on the default mdpi screen
        JSONObject page = new JSONObject(server.getData().find("tree", "treecode", "home_nearby").toString());
        // Copies the home_nearby node under a new treecode and gives it a format with a single "T"
        // item whose data is resname; every other field of home_nearby is kept.
        server.getData().add("tree", page.put("treecode", "nearby_named").put("param", new JSONObject().put("format",
                new JSONArray().put(new JSONObject().put("item", "1").put("type", "T").put("data", "resname")))));
        JSONObject entry = new JSONObject(server.getData().find("tree", "treecode", "nearby_checkin").toString());
        // Copies the check-in entry and reparents it under the new node, so the new page has an
        // entry whose name is expected to read "Daily check-in".
        server.getData().add("tree", entry.put("treecode", "named_checkin").put("ptreecode", "nearby_named"));
        Activity nearby = openNearby("nearby_named", "Daily check-in");
        TextView name = (TextView) Jobs.view(nearby, R.id.product_name);
        // getTextSize is in pixels; the test requires only that it is above 0.
        assertTrue(String.valueOf(name.getTextSize()), name.getTextSize() > 0);
    }
}
