/*
 * Checks daily check-in against a StubServer: opening FC_DailySignInActivity checks the seeded
 * member in, the member's server points become 125, and the page shows the total and the points
 * gained. Each test clears the UserManager and WinAccountManager singletons and logs in again. The
 * open helper waits until today's date appears among the calendar's marked dates before anything
 * is asserted. The second test opens the page twice to show that a repeat visit on the same day
 * leaves the server total unchanged.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Daily check-in (Home > Daily check-in): the first visit of the day checks the member in, adds
 * the points, shows them and marks today on the calendar; a second visit adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_DailySignInActivityTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instances forces both managers to be rebuilt for this test's
        // application instead of keeping the logged-in state of an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        // Fails here if login produced no current user, rather than later on a page that needs
        // one.
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the check-in page and lets its requests come back until the calendar is marked. */
    private FC_DailySignInActivity open() throws Exception {
        FC_DailySignInActivity screen = Robolectric.buildActivity(FC_DailySignInActivity.class, new Intent())
                .setup().get();
        // Reads the calendar view's private vaccineDates set by reflection; the condition below
        // holds this live reference, so it sees dates added after the page's requests return.
        final Set<String> marked = ReflectionHelpers.getField(screen.findViewById(R.id.winCalendarView), "vaccineDates");
        // Formatted as yyyy-MM-dd from the device's current date, the same form the set's entries
        // are matched against.
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Jobs.until("today not marked", new Jobs.Condition() {
            public boolean holds() {
                return marked.contains(today);
            }
        });
        return screen;
    }

    @Test
    public void aCheckInAddsThePointsAndShowsThem() throws Exception {
        FC_DailySignInActivity screen = open();

        // 125 is the member's total as stored by the server, not just as displayed; the next two
        // checks compare the page's texts with the same numbers.
        assertEquals(125, server.getData().findUser("13800000000").points);
        assertEquals(screen.getString(R.string.gsk_gain_total_scores, 125),
                ((TextView) screen.findViewById(R.id.total_score)).getText().toString());
        assertEquals(screen.getString(R.string.gsk_sign_in_scores, 5),
                ((TextView) screen.findViewById(R.id.sign_in_success)).getText().toString());
    }

    @Test
    public void aSecondVisitTheSameDayAddsNothing() throws Exception {
        open();
        // A second open repeats the whole check-in visit; the asserts below show that the server
        // total stayed at 125.
        FC_DailySignInActivity again = open();

        assertEquals(125, server.getData().findUser("13800000000").points);
        assertEquals(again.getString(R.string.gsk_gain_total_scores, 125),
                ((TextView) again.findViewById(R.id.total_score)).getText().toString());
    }
}
