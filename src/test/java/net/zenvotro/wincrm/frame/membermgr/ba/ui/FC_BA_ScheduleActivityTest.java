/*
 * Tests the BA schedule calendar FC_BA_ScheduleActivity, reached through NaviEngine from the
 * member node, along with its list, add and empty paths. openSchedule signs the BA in and builds
 * the calendar from the captured intent; the calendar loads whatever was seeded in the StubServer
 * before that call. One test deletes a seeded schedule through the list's check box. Another opens
 * the BA home so the counters become available, then adds two schedules, one per counter. A third
 * checks the dialog shown when there are no schedules. waitFor polls with 100 ms looper slices for
 * up to 20 seconds.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Beauty-advisor tools: Me > My schedule opens the BA's calendar (FC_BA_Schedule, 145) with
 * today's work; its list button opens the schedule list, which deletes the ticked days (448), or
 * with no schedules offers to go back. Me > My BA home keeps the BA's record, whose counters the
 * add screen offers: two schedules at the two counters are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_BA_ScheduleActivityTest {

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
     * Returns as soon as the condition holds; after 20 seconds it fails with "timed out".
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // the screens refresh from tasks posted with a delay
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Signing in happens here, so a test that seeds the server must do so before calling.
     */
    private FC_BA_ScheduleActivity openSchedule() throws Exception {
        Jobs.baSignsIn(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_ba_schedule"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        // Fails early if navigation started nothing, instead of failing later when building from a
        // null intent.
        assertNotNull(opened);
        return Robolectric.buildActivity(FC_BA_ScheduleActivity.class, opened).setup().get();
    }

    @Test
    public void baSeesTodaysScheduleAndDeletesItFromTheList() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // One schedule for BA001 at counter CNT1, covering only today, from 9 to 18. The bare
        // hours are expected to show as "09:00" and "18:00".
        server.getData().add("schedules", new JSONObject().put("scheduleID", "S1").put("baid", "BA001")
                .put("startDate", today).put("endDate", today).put("startTime", "9").put("endTime", "18")
                .put("counterID", "CNT1"));

        final FC_BA_ScheduleActivity calendar = openSchedule();
        final ListView rows = (ListView) calendar.findViewById(R.id.detailcontrollerlistview);
        waitFor(new Condition() {
            public boolean met() {
                // With one schedule the list shows two rows once loaded, and the schedule's own
                // row is at position 1.
                return rows.getAdapter().getCount() == 2;
            }
        });
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Central Store counter", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Start and end share one TextView, separated by a newline.
        assertEquals("09:00\n18:00", ((TextView) row.findViewById(R.id.appointtime)).getText().toString());
        // alert_no stays hidden while there is a schedule; the empty test expects it VISIBLE.
        assertEquals(View.GONE, calendar.findViewById(R.id.alert_no).getVisibility());

        calendar.findViewById(R.id.rightbtn).performClick();
        Intent listIntent = Shadows.shadowOf(calendar).getNextStartedActivity();
        assertEquals(FC_BA_ScheduleListActivity.class.getName(), listIntent.getComponent().getClassName());
        final FC_BA_ScheduleListActivity list = Robolectric.buildActivity(FC_BA_ScheduleListActivity.class, listIntent)
                .setup().get();
        final ListView groups = (ListView) list.findViewById(R.id.schelist_lv);
        waitFor(new Condition() {
            public boolean met() {
                // A count above the header views means at least one group has loaded.
                return groups.getAdapter().getCount() > groups.getHeaderViewsCount();
            }
        });
        // the first group follows the list's refresh header
        View group = groups.getAdapter().getView(groups.getHeaderViewsCount(), null, groups);
        assertEquals(today, ((TextView) group.findViewById(R.id.parent_title)).getText().toString());
        // Ticking the group's check box selects that day. schelist_del then removes the ticked
        // schedules, and the wait ends when the server's list is empty.
        group.findViewById(R.id.parent_cb).performClick();
        list.findViewById(R.id.schelist_del).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return server.getData().list("schedules").isEmpty();
            }
        });
    }

    @Test
    public void baHomeGivesMyScheduleTheCountersForTwoSchedules() throws Exception {
        // The calendar is opened first, but the add screen can offer counters only after the BA
        // home below has loaded the BA's record.
        final FC_BA_ScheduleActivity calendar = openSchedule();
        // Me > My BA home: its header (FV_BA_SimpleInfo) loads the BA's record (134) with the counters
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_ba_home"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2000_MemberCenterActivity.class.getName(), opened.getComponent().getClassName());
        // The built home page is passed to Jobs.waitFor along with the greeting text its header
        // shows once the record has loaded.
        Jobs.waitFor(Robolectric.buildActivity(FC_2000_MemberCenterActivity.class, opened).setup().get(), "Hello! BA Lin");

        // Shift i goes to counter i: 09:00 to 13:00 at the first counter and 14:00 to 18:00 at the
        // second, which yields CNT1 and CNT2 in that order.
        String[][] shifts = {{"09:00", "13:00"}, {"14:00", "18:00"}};
        for (int i = 0; i < shifts.length; i++) {
            calendar.findViewById(R.id.schelist_add).performClick();
            final FC_BA_ScheduleModifyActivity add = Robolectric.buildActivity(FC_BA_ScheduleModifyActivity.class,
                    Shadows.shadowOf(calendar).getNextStartedActivity()).setup().get();
            ((TextView) add.findViewById(R.id.sche_modify_baexist_start)).setText(shifts[i][0]);
            ((TextView) add.findViewById(R.id.sche_modify_baexist_end)).setText(shifts[i][1]);
            add.findViewById(R.id.sche_modify_select_counter).performClick();
            // counterPopup is a private field of the add screen, read by reflection to reach the
            // popup's counter list.
            ListView counters = (ListView) ((PopupWindow) ReflectionHelpers.getField(add, "counterPopup")).getContentView()
                    .findViewById(R.id.schelist_counterslet_lv);
            assertEquals(2, counters.getAdapter().getCount());
            assertEquals("Central Store counter", counter(counters, 0));
            assertEquals("Riverside Mall counter", counter(counters, 1));
            // The item click uses a null view and picks counter i by position and id.
            counters.performItemClick(null, i, i);
            add.findViewById(R.id.sche_operate).performClick();
            // Each add screen must finish storing its schedule before the loop opens the next one.
            Jobs.until("schedule " + i + " stored", new Jobs.Condition() {
                public boolean holds() {
                    return add.isFinishing();
                }
            });
        }
        assertEquals(2, server.getData().list("schedules").size());
        // The server keeps the schedules in the order they were stored, so index 0 is the first
        // shift's counter.
        assertEquals("CNT1", server.getData().list("schedules").get(0).optString("counterID"));
        assertEquals("CNT2", server.getData().list("schedules").get(1).optString("counterID"));
    }

    /**
     * Renders the row at the given position and returns its counter label.
     */
    private static String counter(ListView counters, int position) {
        return ((TextView) counters.getAdapter().getView(position, null, counters).findViewById(R.id.counter)).getText().toString();
    }

    @Test
    public void withoutSchedulesTheListOffersToGoBack() throws Exception {
        FC_BA_ScheduleActivity calendar = openSchedule();
        // No condition marks an empty load, so the test sleeps 1 second and runs 500 ms of looper
        // time before it reads alert_no.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.alert_no).getVisibility());
        calendar.findViewById(R.id.rightbtn).performClick();
        FC_BA_ScheduleListActivity list = Robolectric.buildActivity(FC_BA_ScheduleListActivity.class,
                Shadows.shadowOf(calendar).getNextStartedActivity()).setup().get();
        // The list screen shows its no-schedule dialog while it is being set up, so that dialog is
        // the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mmbr_loreal_ba_sche_nosche),
                ((TextView) dialog.findViewById(R.id.dlg_cmmn_alert_msg)).getText().toString());
        // The dialog's single button also closes the list screen, which is then finishing.
        dialog.findViewById(R.id.win_dialog_one_btn).performClick();
        assertTrue(list.isFinishing());
    }
}
