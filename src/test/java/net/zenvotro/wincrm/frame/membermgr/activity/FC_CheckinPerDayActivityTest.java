/*
 * Exercises the daily check-in screen against StubServer data that is seeded after login. A
 * sign-in record for a chosen day is added to the server's signins list before the screen is
 * built, so the screen's first request already sees it. With yesterday recorded, the screen checks
 * the member in, shows a two-day streak and the points obtained, and the server's balance grows.
 * With today recorded, the screen answers with the message for error code 126001 in a BaseDialog,
 * and the balance stays the same. Setup resets the user and account singletons and tearDown stops
 * the server, so each test starts logged out.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.stubserver.CrmData;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Check-in per day: a member who checked in yesterday checks in today, earns the points and sees
 * a streak of two days.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_CheckinPerDayActivityTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCheckInShowsTheStreakAndThePoints() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        CrmData.User member = server.getData().findUser("13800000000");
        // 86400000 ms is one day, so the record falls on the day before the current date, in the
        // same yyyy-MM-dd form. That makes today's check-in the second day in a row.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        server.getData().add("signins", new JSONObject().put("userid", member.id).put("day", yesterday).put("point", 5));

        FC_CheckinPerDayActivity screen = Robolectric.buildActivity(FC_CheckinPerDayActivity.class, new Intent())
                .setup().get();
        TextView days = (TextView) screen.findViewById(R.id.daynumber);
        String streak = screen.getString(R.string.mmbr_checkin_continuation) + "2" + screen.getString(R.string.mmbr_checkin_day);
        // Idles the app for up to 20 seconds until the streak text appears. If it never does, the
        // assertTrue below fails and reports the text that was actually shown.
        for (long end = System.currentTimeMillis() + 20000; !days.getText().toString().endsWith(streak)
                && System.currentTimeMillis() < end; ) {
            Jobs.idle(0);
        }

        assertTrue(days.getText().toString(), days.getText().toString().endsWith(streak));
        // the member's name leads the streak
        assertEquals("Demo Li" + streak, days.getText().toString());
        // The points label is mmbr_already_obtain, then 5, then mmbr_unit, joined with no spaces
        // added.
        assertEquals(screen.getString(R.string.mmbr_already_obtain) + "5" + screen.getString(R.string.mmbr_unit),
                ((TextView) screen.findViewById(R.id.ovalue)).getText().toString());
        // The member's seeded 120 points, which the same-day test shows unchanged, plus the 5
        // earned by this check-in: 120 + 5 = 125.
        assertEquals(125, member.points);
    }

    @Test
    public void aSecondCheckInTheSameDaySaysSo() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // the member checked in today already (the daily sign-in page)
        CrmData.User member = server.getData().findUser("13800000000");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        server.getData().add("signins", new JSONObject().put("userid", member.id).put("day", today).put("point", 5));

        Robolectric.buildActivity(FC_CheckinPerDayActivity.class, new Intent()).setup();
        // The expected text comes from ErrorCodes rather than a literal, so the test follows
        // whatever message the app maps to this code.
        final String said = ErrorCodes.getErrorMessage(126001);
        // The wait ends only when the latest dialog is a BaseDialog whose view tree contains that
        // message, so any other dialog shown earlier does not satisfy it.
        Jobs.until("no answer shown", new Jobs.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof BaseDialog
                        && Jobs.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(said);
            }
        });
        // The refused check-in leaves the balance at the seeded 120.
        assertEquals(120, member.points);
    }
}
