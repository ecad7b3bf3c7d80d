/*
 * Checks that the Settings contact node, run in place, shows an alert whose title carries the
 * node's number. Choosing the dialog's second item must then start an SMS compose intent for that
 * number. doAction runs on a bare settings activity, the main looper is drained so the dialog is
 * shown, and the latest alert dialog is read through its shadow.
 */
package net.zenvotro.wincrm.frame.localfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Me > Settings > "Contact us" runs FC_CONTACT in place: it offers to call or message the
 * node's phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_CONTACTTest {

    /** The manifest's application, which the app finds by name only. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void contactOffersToMessageTheNodesNumber() throws Exception {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member_setting"), Jobs.node(app, "setting_contact"), settings, null, null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no choice shown", dialog);
        assertEquals("Call or send a message: 4008800000", Shadows.shadowOf(dialog).getTitle().toString());

        // Item index 1 is the message choice. The started intent is read from the settings
        // activity, so the dialog's item listener has to start it on that activity.
        Shadows.shadowOf(dialog).clickOnItem(1);
        Intent message = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, message.getAction());
        // The data URI is the smsto scheme followed by the same digits shown in the dialog title.
        assertEquals("smsto:4008800000", message.getDataString());
    }
}
