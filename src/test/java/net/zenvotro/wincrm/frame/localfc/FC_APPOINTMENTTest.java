package net.zenvotro.wincrm.frame.localfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The appointment entry (FC_APPOINTMENT, run in place): OK on its question sends the appointment
 * (307) to the server, once a day: again the same day it is refused, a month later it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_APPOINTMENTTest {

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

    /** The appointments the server got. */
    private int appointments() {
        int count = 0;
        for (JSONObject record : server.getData().list("stats")) {
            count += record.optInt("type") == 307 ? 1 : 0;
        }
        return count;
    }

    /** Runs the entry and taps OK on its question, then waits for the server to get it. */
    private void appoint(Activity screen, final int expected) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        new FC_APPOINTMENT().execute(screen, null);
        ShadowLooper.idleMainLooper();
        Dialog question = ShadowDialog.getLatestDialog();
        assertNotNull("no question shown", question != before ? question : null);
        question.findViewById(R.id.win_dialog_right_btn).performClick();
        Jobs.until("appointment not sent", new Jobs.Condition() {
            public boolean holds() {
                return appointments() == expected;
            }
        });
    }

    @Test
    public void appointmentIsSentAgainAMonthLater() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        appoint(screen, 1);

        // the same day: refused, nothing sent
        new FC_APPOINTMENT().execute(screen, null);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        Jobs.idle(300);
        assertTrue(Jobs.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.appointmentout24)));
        assertEquals(1, appointments());

        // a month passes: the kept time of the appointment goes back 30 days
        SharedPreferences prefs = app.getSharedPreferences("crm_common_setting", Context.MODE_PRIVATE);
        long month = 30L * 24 * 60 * 60 * 1000;
        for (Map.Entry<String, ?> kept : prefs.getAll().entrySet()) {
            if (kept.getKey().startsWith("appointtime") && kept.getValue() instanceof Long) {
                prefs.edit().putLong(kept.getKey(), (Long) kept.getValue() - month).commit();
            } else if (kept.getKey().startsWith("appointtime") && kept.getValue() instanceof Integer) {
                prefs.edit().putInt(kept.getKey(), (int) ((Integer) kept.getValue() - month)).commit();
            }
        }

        appoint(screen, 2);
        assertEquals(2, appointments());
    }
}
