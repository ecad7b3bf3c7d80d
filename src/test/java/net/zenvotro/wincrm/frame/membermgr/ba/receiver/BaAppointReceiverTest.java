/*
 * Checks, under Robolectric, that an appointment broadcast sent within the app's own package leads
 * to a dialog showing the booking's name, time and kind, and that its first button closes it. The
 * intent carries the booking as a JSON string in the "key.msg" extra. The test flushes the main
 * looper so the broadcast can be handled, then reads the latest dialog that Robolectric recorded.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import net.zenvotro.wincrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A customer's appointment reaches the beauty advisor as a broadcast: the app pops up a dialog
 * with who booked, when and what.
 */
@RunWith(RobolectricTestRunner.class)
public class BaAppointReceiverTest {

    /** The manifest's application and receiver, which Android finds by name, named to be built. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class, BaAppointReceiver.class};

    @Test
    public void anAppointmentPopsUpWithItsDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent appointment = new Intent("net.zenvotro.action.ACTION_MEMBER_PREORDER");
        // setPackage limits delivery to receivers in this app's package.
        appointment.setPackage(app.getPackageName());
        appointment.putExtra("key.msg",
                "{\"extras\":{\"name\":\"Wang Li\",\"time\":\"2026-12-15 10:00\",\"content\":\"Facial\"}}");
        app.sendBroadcast(appointment);
        // Robolectric delivers broadcasts on the main looper, so without this idle no receiver
        // runs and getLatestDialog would still return null.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no appointment dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Wang Li", ((TextView) dialog.findViewById(R.id.appoint_username)).getText().toString());
        assertEquals("2026-12-15 10:00", ((TextView) dialog.findViewById(R.id.appoint_time)).getText().toString());
        // The kind line is the title string, a hyphen, then the JSON "content" value; for example,
        // title + "-Facial".
        assertEquals(app.getString(R.string.mmbr_loreal_ba_appoint_title) + "-Facial",
                ((TextView) dialog.findViewById(R.id.appoint_kind)).getText().toString());

        // A click on button1 must dismiss the dialog, after which isShowing reads false.
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
    }
}
