/*
 * Tests the BA's appointment flow: from the customer page's counter to FC_BA_2100Activity, then
 * today's reservation, its detail screen where the verify code is checked, and the completed list.
 * Each activity is built from the intent captured from the previous one, because Robolectric
 * records started activities instead of launching them. The day helper walks the view tree for the
 * CalendarDayView whose date string is today. waitFor advances the main looper in 100 ms slices
 * while it polls. The detail's result reaches the calendar through receiveResult, fed with the
 * detail's own result intent.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.CalendarDayView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;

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
 * Beauty-advisor tools: the customer page's appointment counter opens the BA's work calendar
 * (FC_BA_2100, 380); a day's reservation opens its detail (FC_BA_2101), where the BA serves it
 * with the customer's verify code (143) and finds it among the completed ones (FC_BA_2102).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_BA_2100ActivityTest {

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
     * Polls for up to 20 seconds of wall-clock time and fails with "timed out" if the condition
     * still does not hold.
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
     * Depth-first search of the view tree. It returns null when no CalendarDayView in the tree has
     * that date string.
     */
    private static CalendarDayView day(View view, String date) {
        if (view instanceof CalendarDayView && date.equals(((CalendarDayView) view).getDateStr())) {
            return (CalendarDayView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarDayView found = day(((ViewGroup) view).getChildAt(i), date);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void baServesTodaysReservationWithTheVerifyCode() throws Exception {
        Jobs.baSignsIn(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_ba_customers"), host, null, null);
        final Activity page = Robolectric.buildActivity(FC_2000_MemberCenterActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        // The expected counter text is "( " + today label + "1 )", meaning one reservation today
        // in the server data.
        final String todayOne = "( " + app.getString(R.string.mmbr_loreal_ba_fc2000_today) + "1 )";
        waitFor(new Condition() {
            public boolean met() {
                return todayOne.equals(((TextView) page.findViewById(R.id.memberpointmentNum)).getText().toString());
            }
        });
        // The counter click must open FC_BA_2100Activity, which the next lines check and build.
        page.findViewById(R.id.memberpointment).performClick();
        Intent opened = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(FC_BA_2100Activity.class.getName(), opened.getComponent().getClassName());
        final FC_BA_2100Activity calendar = Robolectric.buildActivity(FC_BA_2100Activity.class, opened).setup().get();
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final ListView orders = (ListView) calendar.findViewById(R.id.detailcontrollerlistview);
        waitFor(new Condition() {
            public boolean met() {
                // The click is repeated inside the condition because the day's reservations may
                // arrive after an earlier click. The wait ends once the list holds exactly one
                // row.
                day(calendar.findViewById(R.id.calendarView), today).performClick();
                return orders.getAdapter().getCount() == 1;
            }
        });
        // Row 0 is rendered through the adapter, independent of layout.
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("Demo", ((TextView) row.findViewById(R.id.mmbr_pre_name)).getText().toString());
        assertEquals("10:00", ((TextView) row.findViewById(R.id.mmbr_pre_time)).getText().toString());

        // The item click at position 0 opens the detail screen, whose intent is captured next and
        // later reused for receiveResult.
        orders.performItemClick(row, 0, 0);
        Intent detailIntent = Shadows.shadowOf(calendar).getNextStartedActivity();
        final FC_BA_2101Activity detail = Robolectric.buildActivity(FC_BA_2101Activity.class, detailIntent).setup().get();
        assertEquals("Facial", ((TextView) detail.findViewById(R.id.appointdatekind)).getText().toString());
        // a wrong code is refused and the screen stays
        ((EditText) detail.findViewById(R.id.yanzhengedittext)).setText("1234");
        detail.findViewById(R.id.serviceok).performClick();
        // The fixed 1 second sleep and looper flush give the refused check time to come back.
        // Without them, isFinishing would read false only because nothing had happened yet.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(false, detail.isFinishing());
        ((EditText) detail.findViewById(R.id.yanzhengedittext)).setText("8888");
        // The second code must be accepted: the screen finishes, and the server's reservation R1
        // then has "enabled" set to "1".
        detail.findViewById(R.id.serviceok).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return detail.isFinishing();
            }
        });
        assertEquals("1", server.getData().find("reservations", "reservation_id", "R1").optString("enabled"));

        // back on the calendar the served reservation is among the completed ones (FC_BA_2102)
        Shadows.shadowOf(calendar).receiveResult(detailIntent, Activity.RESULT_OK, Shadows.shadowOf(detail).getResultIntent());
        // Once the result is delivered, the served reservation leaves today's list, which goes
        // from one row to none.
        assertEquals(0, orders.getAdapter().getCount());
        // rightbtn on the calendar opens the completed reservations screen.
        calendar.findViewById(R.id.rightbtn).performClick();
        FC_BA_2102Activity completed = Robolectric.buildActivity(FC_BA_2102Activity.class,
                Shadows.shadowOf(calendar).getNextStartedActivity()).setup().get();
        ListView records = (ListView) completed.findViewById(R.id.member_service_records_lv);
        View record = records.getAdapter().getView(0, null, records);
        // The first completed record shows the reservation's content "Facial".
        assertEquals("Facial", ((TextView) record.findViewById(R.id.mmbr_ser_recds_content)).getText().toString());
    }

    @Test
    public void theCalendarMarksTodaysReservation() throws Exception {
        Jobs.baSignsIn(app);
        // Built straight from an explicit intent, skipping the customer page.
        final FC_BA_2100Activity calendar = Robolectric.buildActivity(FC_BA_2100Activity.class,
                new Intent(app, FC_BA_2100Activity.class)).setup().get();
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // the mark shows as the day's icon row, before the user touches the calendar
        waitFor(new Condition() {
            public boolean met() {
                CalendarDayView day = day(calendar.findViewById(R.id.calendarView), today);
                // waitFor retries until the first child becomes VISIBLE, since the reservations
                // arrive only after setup.
                return day.getChildAt(0).getVisibility() == View.VISIBLE;
            }
        });
    }
}
