/*
 * Drives the vaccine plan screen under Robolectric against a StubServer started for each test.
 * Each test opens the screen through NaviEngine from a bare host activity, changes a check box,
 * leaves with the back key and then checks what leaving wrote. The free-vaccine test registers
 * DeviceCalendar as the calendar provider and counts the events it receives. The paid-vaccine test
 * counts FC_1130 reminder rows before and after. setUp signs in a member with a baby, opens the
 * calendar tab and blocks until the alert manager holds free vaccine names, so each test starts
 * with the schedule already synced.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.FC_B000_FV_1000_ListViewTest;
import net.zenvotro.wincrm.frame.calendar.vaccine.CalendarAlertManager;
import net.zenvotro.wincrm.frame.pushmessage.FC_1130LocalMsgsListActivity;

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
 * The vaccine plan (Me > Vaccine plan): the free vaccines the server schedules for the child, and
 * the paid vaccine's doses the parent adds to the calendar, whose reminders reach FC_1130, and the
 * free vaccines' reminders copied into the device's calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccineActivityTest {

    /**
     * Started in setUp and stopped in tearDown, once for each test.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // the member's baby, and the calendar tab, which fetches her vaccines (383)
        FC_B000_FV_1000_ListViewTest.signInWithBaby(app);
        FC_B000_FV_1000_ListViewTest.openCalendar(app);
        // Without this wait, open() could show the screen before the free vaccines exist, and the
        // BCG and count assertions would race the sync.
        Jobs.until("no vaccines synced", new Jobs.Condition() {
            public boolean holds() {
                return !CalendarAlertManager.getInstance().loadFreeVaccineNames().isEmpty();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens Me > Vaccine plan. */
    private VaccineActivity open() throws InterruptedException {
        // A plain activity serves only as the context NaviEngine starts from; its shadow records
        // the started intent instead of launching anything.
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_vaccines"), me, null, null);
        Intent opened = Shadows.shadowOf(me).getNextStartedActivity();
        // Fails early if the member_vaccines node resolves to another screen.
        assertEquals(VaccineActivity.class.getName(), opened.getComponent().getClassName());
        VaccineActivity screen = Robolectric.buildActivity(VaccineActivity.class, opened).setup().get();
        // Runs work the screen posted while it was being created, so its views hold loaded values
        // when it is returned.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void leave(final VaccineActivity screen) throws Exception {
        // The back key goes straight to the screen's onKeyDown rather than being pressed. The
        // tests read the device calendar and the reminders only after leaving, because that is
        // when the additions show up.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Jobs.until("screen not left", new Jobs.Condition() {
            public boolean holds() {
                return screen.isFinishing();
            }
        });
    }

    /**
     * Counts the rows of the FC_1130 reminder list, built with the same bundledata that navigation
     * would pass.
     */
    private int reminders() throws InterruptedException {
        Bundle node = new Bundle();
        node.putString("treecode", "member_reminders");
        node.putString("fccode", "FC_1130");
        Intent intent = new Intent(app, FC_1130LocalMsgsListActivity.class);
        intent.putExtra("bundledata", node);
        FC_1130LocalMsgsListActivity messages = Robolectric.buildActivity(FC_1130LocalMsgsListActivity.class, intent).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.acvt_fc1130_msgs_listview);
        // Stays -1 only if the loop body never runs.
        int count = -1;
        // Polls for the full three seconds instead of stopping at the first count, so a list that
        // fills in stages is read in its last state; each call therefore takes about 3 s.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // The list's adapter wraps the data for headers or footers; the wrapped adapter's
            // count leaves them out and gives only reminder rows.
            count = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
        }
        return count;
    }

    /** The device's calendar (CalendarContract) with one calendar; it keeps the events added. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static, so the test can read the inserted events without a handle to the provider
         * instance Robolectric creates.
         */
        static final List<ContentValues> EVENTS = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor calendars = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            calendars.addRow(new Object[] {"1"});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Events are kept in arrival order, and the returned URI's id is the new list size:
            // the first insert yields id 1, the fourth id 4.
            EVENTS.add(values);
            return ContentUris.withAppendedId(uri, EVENTS.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theFreeVaccinesGoToTheDevicesCalendarOnce() throws Exception {
        // Registers DeviceCalendar under the authority CalendarContract uses, so the app's
        // calendar writes land in EVENTS.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        VaccineActivity screen = open();
        CheckBox sync = (CheckBox) screen.findViewById(R.id.vacc_to_sys_cal_cb);
        assertTrue(sync.isEnabled());
        sync.setChecked(true);
        leave(screen);
        // one event per free vaccine's reminder, in the device's calendar
        int added = DeviceCalendar.EVENTS.size();
        // Four reminders for the synced free vaccines; the count is kept to compare against after
        // the second visit.
        assertEquals(4, added);
        ContentValues bcg = null;
        // If several events were titled BCG, the last one wins; the test needs only one.
        for (ContentValues event : DeviceCalendar.EVENTS) {
            if ("BCG".equals(event.getAsString(CalendarContract.Events.TITLE))) {
                bcg = event;
            }
        }
        assertNotNull(bcg);
        assertEquals("BCG: at birth", bcg.getAsString(CalendarContract.Events.DESCRIPTION));
        assertEquals("1", bcg.getAsString(CalendarContract.Events.CALENDAR_ID));

        // once added, the box stays ticked and locked, and leaving again adds nothing more
        screen = open();
        sync = (CheckBox) screen.findViewById(R.id.vacc_to_sys_cal_cb);
        // The second visit must reflect the saved choice: ticked, and disabled so it cannot be
        // undone.
        assertTrue(sync.isChecked());
        assertFalse(sync.isEnabled());
        leave(screen);
        // An unchanged size shows that leaving a second time inserted no duplicates.
        assertEquals(added, DeviceCalendar.EVENTS.size());
    }

    @Test
    public void thePaidVaccinesDosesAreRemindedOnceAdded() throws Exception {
        // Baseline taken before the screen opens, so later counts are compared against the
        // reminders that already exist.
        int before = reminders();
        VaccineActivity screen = open();
        String names = ((TextView) screen.findViewById(R.id.free_vacc_names)).getText().toString();
        assertTrue(names, names.contains("BCG"));
        // the first dose's window starts today
        String today = TimeUtils.formatDate(new java.util.Date());
        // The start date label is compared with the app's own formatted form of today's date.
        assertEquals(today, ((TextView) screen.findViewById(R.id.calendar_add_start_date)).getText().toString());

        // leaving without ticking the box adds nothing
        leave(screen);
        screen = open();
        CheckBox add = (CheckBox) screen.findViewById(R.id.cost_vacc_def_to_cal_cb);
        assertTrue(add.isEnabled());
        // The box was left unticked, so leaving kept the reminder count unchanged.
        assertEquals(before, reminders());

        add.setChecked(true);
        leave(screen);
        // Exactly one new reminder, for the paid vaccine's first dose.
        assertEquals(before + 1, reminders());

        // the plan is kept: the screen shows it and it can no longer be changed
        screen = open();
        add = (CheckBox) screen.findViewById(R.id.cost_vacc_def_to_cal_cb);
        assertTrue(add.isChecked());
        assertFalse(add.isEnabled());
        // Still today: the kept plan shows the start date saved on the earlier visit.
        assertEquals(today, ((TextView) screen.findViewById(R.id.calendar_add_start_date)).getText().toString());

        // the calendar tab's drawer lists the month's dose
        final Activity main = FC_B000_FV_1000_ListViewTest.openCalendar(app);
        // The drawer list appears asynchronously; Jobs.view returns null until it exists.
        Jobs.until("no vaccine tips", new Jobs.Condition() {
            public boolean holds() {
                return Jobs.view(main, R.id.calendar_vaccine_tips_listview) != null;
            }
        });
        ListView tips = (ListView) Jobs.view(main, R.id.calendar_vaccine_tips_listview);
        assertNotNull(tips);
        assertEquals(1, tips.getAdapter().getCount());
        TextView tipTitle = (TextView) tips.getAdapter().getView(0, null, tips).findViewById(R.id.calendar_vaccine_tips_item_name);
        // The title's text is passed as the failure message, so a mismatch shows what was
        // rendered.
        assertTrue(tipTitle.getText().toString(), tipTitle.getText().toString().startsWith(app.getString(R.string.calendar_vacc_7_2)));
    }
}
