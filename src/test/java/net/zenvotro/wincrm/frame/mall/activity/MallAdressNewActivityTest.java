/*
 * Checks the new-address screen against a StubServer, after logging a member in during setUp and
 * keeping that member's customer id. The happy path fills the text fields and walks the area
 * picker through province, city and district, handing the picker's result back by hand. It then
 * saves and compares the server's stored address field by field. The second test gives a mobile
 * number the screen must reject, and checks that the screen stays open and the server stores
 * nothing. addressesOfTheMember filters the server's addresses by userid, so counts before and
 * after are compared only for this member.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.usermgr.UserManager;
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
 * A new delivery address typed on the address screen is stored by the server for the member; a
 * form that fails the checks sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MallAdressNewActivityTest {

    private StubServer server;
    private Application app;
    private String customerId;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        // Fails early with a clear message if login produced no user, since getCustomerId below
        // would otherwise throw.
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        customerId = UserManager.getInstance(app).getCurrentUser().getCustomerId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<JSONObject> addressesOfTheMember() {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject address : server.getData().list("addresses")) {
            // optString gives an empty string for a missing userid, so such rows never match a
            // real id and are left out.
            if (customerId.equals(address.optString("userid"))) {
                mine.add(address);
            }
        }
        return mine;
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits for the picker's row at position to name the area, then taps it. */
    private static void pick(final android.widget.ListView areas, final int position, final String name) throws Exception {
        // The same ListView shows each level of the picker in turn. Waiting for the expected name,
        // not just a row count, keeps a tap from landing on a row of the previous level that is
        // still shown.
        Jobs.until("no area " + name, new Jobs.Condition() {
            public boolean holds() {
                return areas.getAdapter().getCount() > position && name.equals(((android.widget.TextView) areas.getAdapter()
                        .getView(position, null, areas).findViewById(R.id.item_poi_province_name)).getText().toString());
            }
        });
        // Passes the position as the row id too, with no view; the picker handles the tap from
        // these values.
        areas.performItemClick(null, position, position);
    }

    @Test
    public void newAddressIsStoredAndTheScreenCloses() throws Exception {
        // Taken before the screen opens so the later count is compared against this member's own
        // earlier total.
        int before = addressesOfTheMember().size();
        final MallAdressNewActivity screen = Robolectric.buildActivity(MallAdressNewActivity.class).setup().get();
        fill(screen, R.id.name_et, "Li Lei");
        fill(screen, R.id.mobile_et, "13912345678");
        fill(screen, R.id.detail_address_et, "9 Garden Lane");
        fill(screen, R.id.post_code_et, "200001");
        // the area picker: Shanghai, then its city, then its district
        screen.findViewById(R.id.address_layout).performClick();
        // The tap on the area row starts the picker for a result. The recorded intent is used both
        // to build the picker and, below, to match its result to the request.
        android.content.Intent areaPage = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        MallAreaCheckActivity picker = Robolectric.buildActivity(MallAreaCheckActivity.class, areaPage).setup().get();
        final android.widget.ListView areas = (android.widget.ListView) picker.findViewById(R.id.list);
        // Position 1 on the first level, then position 0 on each level below it.
        pick(areas, 1, "Shanghai");
        pick(areas, 0, "Shanghai City");
        pick(areas, 0, "Huangpu");
        // Both activities are built separately, so the picker's result intent is handed to the
        // address screen explicitly, keyed by the same request intent.
        Shadows.shadowOf(screen).receiveResult(areaPage, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        screen.findViewById(R.id.address_save_btn).performClick();

        // Saving goes through the server, so the test waits for the screen to finish before
        // reading its result code.
        Jobs.until("screen not closed", new Jobs.Condition() {
            public boolean holds() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        List<JSONObject> mine = addressesOfTheMember();
        assertEquals(before + 1, mine.size());
        // The new address is taken as the member's last stored one.
        JSONObject added = mine.get(mine.size() - 1);
        assertEquals("Li Lei", added.getString("name"));
        assertEquals("13912345678", added.getString("mobile"));
        assertEquals("9 Garden Lane", added.getString("address"));
        assertEquals("200001", added.getString("zipCode"));
        assertEquals("310101", added.getString("areaSysNo"));
        // the landline, left as it opened, is stored empty
        assertEquals("", added.getString("phone"));
    }

    @Test
    public void badMobileSendsNothing() throws Exception {
        // Counts every stored address, not just the member's, since nothing at all may be sent.
        int before = server.getData().list("addresses").size();
        MallAdressNewActivity screen = Robolectric.buildActivity(MallAdressNewActivity.class).setup().get();
        fill(screen, R.id.name_et, "Li Lei");
        fill(screen, R.id.mobile_et, "2391234");
        fill(screen, R.id.detail_address_et, "9 Garden Lane");
        fill(screen, R.id.post_code_et, "200001");
        screen.findViewById(R.id.address_save_btn).performClick();
        // Gives any request the bad form might have started time to reach the server before the
        // checks. Idling the looper then runs any posted callbacks.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertEquals(before, server.getData().list("addresses").size());
    }
}
