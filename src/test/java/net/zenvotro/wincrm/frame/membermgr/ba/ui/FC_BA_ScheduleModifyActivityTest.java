/*
 * Robolectric tests drive the beauty-advisor schedule screen and the advisor info screen against a
 * StubServer started for each test and stopped after it. baLogin signs in through the login screen
 * and then caches the signed-in user's record in CartCache. edit opens the schedule screen empty
 * for adding, or with a Reservation for changing. listed fetches all schedules into CartCache and
 * returns the first. Assertions check what the app shows and the server's own "schedules" list,
 * while waitFor keeps the main looper turning so replies posted to the main thread are handled
 * during the wait.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.Employee;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.datamodle.Reservation;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.nearby.NearbyInfoLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Beauty-advisor tools: a BA signs in (the baid is kept), adds, modifies and deletes a work
 * schedule (448) that the schedule list (145) shows, and looks up the advisors (136).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_BA_ScheduleModifyActivityTest {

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
     * Polls for up to 20000 ms, running pending main-looper tasks and sleeping 20 ms on each pass.
     * The assertion checks the condition once more, so one that became true on the last pass still
     * passes; otherwise the test fails with "timed out".
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Signs in with the given mobile and the fixed password "123456", then loads the user's
     * record; callers rely on both the login and CartCache's config being in place on return.
     */
    private void baLogin(String mobile) throws Exception {
        FC_BA_LoginActivity login = Robolectric.buildActivity(FC_BA_LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_name)).setText(mobile);
        ((EditText) login.findViewById(R.id.input_password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return WinAccountManager.getInstance(app).isLoggedIn();
            }
        });
        // the BA's own record with its counters, as the BA home page (FV_BA_SimpleInfo) keeps it
        NearbyInfoLoader.getInstance().setLoadCallback(new NearbyInfoLoader.LoadCallback() {
            // A failed load sets nothing, so the wait below passes only if a config is already
            // cached.
            public void onFailure() {
            }

            public void onSuccess(Employee base) {
                CartCache.getInstance().setConfig(base);
            }
        });
        NearbyInfoLoader.getInstance().loadUserInfo(app);
        waitFor(new Condition() {
            public boolean met() {
                return CartCache.getInstance().getConfig() != null;
            }
        });
    }

    /**
     * Reads the server's stored schedules directly, so assertions see what was saved and not what
     * the app shows.
     */
    private List<JSONObject> schedules() {
        return server.getData().list("schedules");
    }

    /**
     * A null schedule opens the screen with no extras, for adding; otherwise operatecode 1 and the
     * Reservation under "BaSchedule" open it for changing that schedule. setup() takes the
     * activity through create, start and resume, so its views exist on return.
     */
    private FC_BA_ScheduleModifyActivity edit(Reservation schedule) {
        Intent intent = new Intent(app, FC_BA_ScheduleModifyActivity.class);
        if (schedule != null) {
            intent.putExtra("operatecode", 1);
            intent.putExtra("BaSchedule", schedule);
        }
        return Robolectric.buildActivity(FC_BA_ScheduleModifyActivity.class, intent).setup().get();
    }

    /**
     * Requests the full schedule list and returns its first entry; if the cached list is empty at
     * that point, get(0) throws IndexOutOfBoundsException.
     */
    private Reservation listed() throws Exception {
        if (CartCache.getInstance().getItems() != null) {
            CartCache.getInstance().getItems().clear();
        }
        ProtocolDataManager.getInstance().requestAllSchedules();
        waitFor(new Condition() {
            public boolean met() {
                return CartCache.getInstance().getItems() != null;
            }
        });
        return CartCache.getInstance().getItems().get(0);
    }

    @Test
    public void baAddsModifiesAndDeletesASchedule() throws Exception {
        baLogin("13900000000");
        assertEquals("BA001", WinAccountManager.getInstance(app).getBaid(null));

        // add: today, 9 to 18 at the BA's counter
        final FC_BA_ScheduleModifyActivity add = edit(null);
        ((TextView) add.findViewById(R.id.sche_modify_baexist_start)).setText("09:00");
        ((TextView) add.findViewById(R.id.sche_modify_baexist_end)).setText("18:00");
        // The counter list lives in the popup held in the activity's private field "counterPopup",
        // read by reflection, so renaming that field breaks this test.
        add.findViewById(R.id.sche_modify_select_counter).performClick();
        ListView counters = (ListView) ((PopupWindow) ReflectionHelpers.getField(add, "counterPopup")).getContentView()
                .findViewById(R.id.schelist_counterslet_lv);
        counters.performItemClick(null, 0, 0);
        // The screen finishing is taken as the sign that the save went through; the first counter
        // picked above is stored as "CNT1".
        add.findViewById(R.id.sche_operate).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return add.isFinishing();
            }
        });
        assertEquals(1, schedules().size());
        assertEquals("CNT1", schedules().get(0).optString("counterID"));

        // the list shows it; modify its end hour
        Reservation schedule = listed();
        // Start 09:00 and end 18:00 are listed as the two hours joined by a dash, "09-18".
        assertEquals("09-18", schedule.getTime());
        final FC_BA_ScheduleModifyActivity modify = edit(schedule);
        ((TextView) modify.findViewById(R.id.sche_modify_baexist_end)).setText("20:00");
        modify.findViewById(R.id.sche_operate).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return modify.isFinishing();
            }
        });
        assertEquals("09-20", listed().getTime());

        // delete it
        final FC_BA_ScheduleModifyActivity delete = edit(listed());
        // On a screen opened with a schedule, rightbtn deletes it.
        delete.findViewById(R.id.rightbtn).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return delete.isFinishing();
            }
        });
        assertEquals(0, schedules().size());
    }

    @Test
    public void memberWithoutBaidIsRefused() throws Exception {
        baLogin("13800000000");
        final FC_BA_ScheduleModifyActivity add = edit(null);
        ((TextView) add.findViewById(R.id.sche_modify_baexist_start)).setText("09:00");
        ((TextView) add.findViewById(R.id.sche_modify_baexist_end)).setText("18:00");
        ((TextView) add.findViewById(R.id.sche_modify_select_counter)).setText("Central Store counter");
        add.findViewById(R.id.sche_operate).performClick();
        // When a save is refused there is no event to wait for, so the test pauses one second and
        // runs the looper once before checking that the screen stayed open and nothing was saved.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertFalse(add.isFinishing());
        assertEquals(0, schedules().size());
    }

    @Test
    public void baInfoListsTheAdvisors() throws Exception {
        baLogin("13900000000");
        Intent intent = new Intent(app, FC_BA_BaInfoActivity.class);
        intent.putExtra("contact_id", "CT001");
        final Activity info = Robolectric.buildActivity(FC_BA_BaInfoActivity.class, intent).setup().get();
        // The name view is filled only once the reply arrives, so the test waits for "BA Lin"
        // before reading the city.
        waitFor(new Condition() {
            public boolean met() {
                return "BA Lin".equals(((TextView) info.findViewById(R.id.ba_name)).getText().toString());
            }
        });
        assertEquals("Shanghai", ((TextView) info.findViewById(R.id.ba_city)).getText().toString());
    }

    @Test
    public void theComplaintPopupIsTitledComplaint() throws Exception {
        baLogin("13900000000");
        Intent intent = new Intent(app, FC_BA_BaInfoActivity.class);
        intent.putExtra("contact_id", "CT001");
        Activity info = Robolectric.buildActivity(FC_BA_BaInfoActivity.class, intent).setup().get();
        info.findViewById(R.id.ba_complain_bt).performClick();
        // The popup is read from the private field "popupWindow" right after the tap, with no
        // wait, so it must exist once performClick returns.
        PopupWindow popup = ReflectionHelpers.getField(info, "popupWindow");
        assertEquals(app.getString(R.string.mmbr_loreal_ba_bainfo_pop_title_complain),
                ((TextView) popup.getContentView().findViewById(R.id.pop_assorcom_title)).getText().toString());
    }
}
