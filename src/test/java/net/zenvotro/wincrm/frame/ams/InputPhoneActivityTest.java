/*
 * Drives the phone-number screen end to end against a local stub server. Navigating from the home
 * node to the box-phone node must start InputPhoneActivity, whose creation schedules three alarms.
 * A rejected number must raise the input_valid_phone toast and keep the screen open. An accepted
 * number must finish the screen, land in AmsNotifier.phoneNumber, and eventually bring
 * AmsNotifier.phoneSetFlag to 2. Each test gets a fresh server from setUp that tearDown stops.
 */
package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Campaigns: Home &gt; My phone number hands the member's number to the Wi-Fi box (and
 * sets up the campaign's reminders); a number that is no phone number is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InputPhoneActivityTest {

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

    @Test
    public void phoneNumberGoesToTheBox() throws Exception {
        // A bare Activity serves as the screen navigation starts from. Robolectric records the
        // intent doAction starts instead of launching it, so the test reads the intent back and
        // builds the target itself.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_box_phone"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(InputPhoneActivity.class.getName(), opened.getComponent().getClassName());
        // setup() runs create through resume, so the alarm count checked next reflects what the
        // screen scheduled while starting.
        InputPhoneActivity screen = Robolectric.buildActivity(InputPhoneActivity.class, opened).setup().get();
        // the campaign's evening reminders are set up once
        assertEquals(3, Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        ((EditText) screen.findViewById(R.id.editPhone)).setText("12345");
        // "12345" is rejected, so the click must leave the screen open and show the validation
        // toast.
        screen.findViewById(R.id.submitBtn).performClick();
        // Runs posted main-thread work so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.input_valid_phone), text(ShadowToast.getLatestToast().getView()));
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.editPhone)).setText("13800000000");
        screen.findViewById(R.id.submitBtn).performClick();
        // The screen finishes on the click itself, before the flag changes, which is why the flag
        // is polled below.
        assertTrue(screen.isFinishing());
        assertEquals("13800000000", AmsNotifier.phoneNumber.get());
        // Polls for at most 20000 ms, draining the main looper every 20 ms, because the flag
        // changes asynchronously. The loop stops as soon as the flag is 2, and the assert after it
        // catches a timeout.
        long end = System.currentTimeMillis() + 20000;
        while (AmsNotifier.phoneSetFlag.get().intValue() != 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // 2: the box took the number
        assertEquals(2, AmsNotifier.phoneSetFlag.get().intValue());
    }

    /**
     * Returns the first non-empty text found depth-first, since a toast's view may wrap its
     * message in a layout. It returns null when no TextView in the tree has text.
     */
    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
