/*
 * Checks that the scratch-card member node opens FC_SECRAP_Activity, that the screen ends up
 * holding the award the stub server offers, and that scratching inside the tab group shows the
 * purchase-success dialog. Each test signs in first against a StubServer that is started in setUp
 * and stopped in tearDown. The first test drives navigation straight through NaviEngine and then
 * polls the screen's private awardInfo field. The second test goes through the main screen's tab.
 */
package net.zenvotro.wincrm.frame.secrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Campaigns: the Scratch card tab opens the scratch card (FC_SECRAP) with its banner pager and the
 * award on offer (349).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_SECRAP_ActivityTest {

    /**
     * A fresh stub server for each test, stopped in tearDown.
     */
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
    public void scratchCardOpensWithTheAwardOnOffer() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        TreeItem member = Jobs.node(app, "member");
        TreeItem secrap = Jobs.node(app, "member_secrap");
        // A bare host activity only records the intent NaviEngine starts, so the test can read
        // that intent without launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(member, secrap, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_SECRAP_Activity.class.getName(), opened.getComponent().getClassName());

        // The recorded intent is fed to a real FC_SECRAP_Activity, so the screen sees the same
        // extras the navigation gave it.
        final Activity page = Robolectric.buildActivity(FC_SECRAP_Activity.class, opened).setup().get();
        // Waits at most 20 seconds. Each round idles the main looper so that callbacks posted by
        // responses run, and sleeps so that background work can progress. The loop stops as soon
        // as awardInfo is set.
        long end = System.currentTimeMillis() + 20000;
        while (ReflectionHelpers.getField(page, "awardInfo") == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // If the deadline passed with no award, this assertion reports it.
        assertNotNull("no award on offer", ReflectionHelpers.getField(page, "awardInfo"));
        // AW1 is the award id the stub server is expected to offer.
        assertEquals("AW1", ReflectionHelpers.getField(ReflectionHelpers.getField(page, "awardInfo"), "awardId"));

    }

    @Test
    public void scratchingInItsTabShowsTheResult() throws Exception {
        // the scratch card tab runs FC_SECRAP inside the tab group, where it shows its dialogs
        Jobs.login(app, "13800000000", "123456", 0);
        final Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Scratch card");
        Jobs.tap(main, "Scratch card");
        Jobs.until("no award on offer", new Jobs.Condition() {
            public boolean holds() {
                // The rapicon view's context is the FC_SECRAP activity running in the tab, not
                // main, so awardInfo is read from that context.
                return Jobs.view(main, R.id.rapicon) != null && ReflectionHelpers.getField(Jobs.view(main, R.id.rapicon).getContext(), "awardInfo") != null;
            }
        });
        Jobs.view(main, R.id.rapicon).performClick();
        // The expected text is read from the app's string resource, so the check follows that
        // resource.
        final String bought = app.getString(R.string.scare_buying_sucess);
        Jobs.until("no result dialog", new Jobs.Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog must be both showing and contain the success text somewhere in
                // its view tree.
                return dialog != null && dialog.isShowing() && Jobs.texts(dialog.getWindow().getDecorView()).contains(bought);
            }
        });
    }
}
