/*
 * Checks the Me tab's quick check-in through the StubServer. The test logs a member in, notes the
 * server's point total and runs the check-in node in place from a plain host activity. The first
 * check-in adds five points and shows a dialog whose Query button starts the points screen. A
 * second check-in on the same day shows the failure text and leaves the points unchanged.
 * checkIn() waits for a new dialog each time, and withText() finds buttons by their text.
 */
package net.zenvotro.wincrm.frame.localfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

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

/**
 * Me > "Quick check-in" runs FC_2180 in place (action type execute): the stand-in checks the
 * member in once a day; the success dialog's "Query" opens the points.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2180Test {

    /** The manifest's application, which the app finds by name only. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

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

    /** Taps the entry and waits for the dialog that answers it. */
    private Dialog checkIn(Activity me) throws InterruptedException {
        // The dialog that was latest before the tap is remembered, so that an earlier answer still
        // on record is not taken for this one.
        Dialog before = ShadowDialog.getLatestDialog();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_quick_checkin"), me, null, null);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to twenty seconds until a different dialog is latest and showing. When no
        // dialog existed before and none has appeared, the first test is true, so isShowing is
        // never called on null.
        while ((ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer shown", ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkInOnceADayThenQueryThePoints() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        // The points are read from the server before the check-in, so the expected total is
        // relative to the user's own starting value.
        int points = server.getData().findUser("13800000000").points;
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog answer = checkIn(me);
        // One check-in adds exactly five points on the server.
        assertEquals(points + 5, server.getData().findUser("13800000000").points);
        View query = withText(answer.getWindow().getDecorView(), app.getString(R.string.query));
        assertNotNull("no Query button", query);
        query.performClick();
        ShadowLooper.idleMainLooper();
        // The points screen is started from the activity that ran the check-in, so it is read from
        // the host's started intents.
        Intent next = Shadows.shadowOf(me).getNextStartedActivity();
        assertEquals("net.zenvotro.wincrm.frame.membermgr.activity.FC_2300_QueryScore", next.getComponent().getClassName());

        // a second check-in the same day is refused
        answer = checkIn(me);
        assertNotNull(withText(answer.getWindow().getDecorView(), app.getString(R.string.checkin_failed)));
        // The refused check-in leaves the points at the total after the first one.
        assertEquals(points + 5, server.getData().findUser("13800000000").points);
    }

    /**
     * Searches depth first, checking a view before its children, and returns the first TextView
     * whose whole text equals the given text. Returns null when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
