/*
 * Exercises the long-press menu and Me's update check under Robolectric, with a StubServer started
 * for each test. The first test goes from the main screen through Me, dismisses the update dialog,
 * opens Settings and long-presses the My points row. It then follows the started intents, building
 * each next activity from the intent the previous one recorded. The second test navigates straight
 * to the member_menu node and checks that the menu finishes at once. Both polling helpers idle the
 * main looper in 100 ms slices, sleeping between slices, and give up after 20 seconds.
 */
package net.zenvotro.wincrm.frame.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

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
 * The long-press menu (FC_9003Menu): from the start, a long press on Me > Settings > "My points"
 * opens the menu its node names (refertreecode); the menu lists the menu node's children and "Open"
 * runs the entry. The update check is Me's "Check for updates".
 */
@RunWith(RobolectricTestRunner.class)
public class FC_9003MenuTest {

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

    /** Waits until the list shows rows, the main looper and the server's thread running. */
    private static void waitForRows(ListView list, int count) throws InterruptedException {
        // Gives up after 20 seconds. After that only a non-null adapter is asserted, so a caller
        // that needs an exact count checks it itself, as is done for the menu's single row.
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() < count) && System.currentTimeMillis() < end) {
            // Idling in short slices and sleeping between them lets responses from the server's
            // thread be posted to the main looper and run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertNotNull("no rows", list.getAdapter());
    }

    private Intent waitForStart(Activity from) throws InterruptedException {
        Intent next = null;
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // Starts are read from the application's shadow, which hands out each recorded intent
            // once, so each call returns the next started screen.
            next = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("nothing opened", next);
        return next;
    }

    @Test
    public void longPressOpensTheMenuAndOpenRunsTheEntry() throws Exception {
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Me");
        Jobs.tap(main, "Me");
        // the update check is an entry of Me, not of the menu: the stand-in's newer version is offered
        Jobs.scrollTo(main, "Check for updates");
        Jobs.tap(main, "Check for updates");
        final String offered = "Version 1.1.0: faster scanning and a new mall";
        // The update check answers asynchronously; the wait passes only when a showing dialog
        // contains the offered version text.
        Jobs.until("the update check did not answer", new Jobs.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && Jobs.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(offered);
            }
        });
        // Dismissed so the later taps reach the main screen rather than the dialog.
        ShadowDialog.getLatestDialog().dismiss();

        Jobs.scrollTo(main, "Settings");
        Jobs.tap(main, "Settings");
        Intent shown = waitForStart(main);
        assertEquals(FC_9100_Setting.class.getName(), shown.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(FC_9100_Setting.class, shown).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.list);
        waitForRows(rows, 3);
        int points = 0;
        // Finds the position of the row whose first non-empty text is My points; such a row must
        // exist, because the walk has no upper bound.
        while (!"My points".equals(firstText(rows.getAdapter().getView(points, null, rows)))) {
            points++;
        }
        // Calls the listener directly, with no row view and the found position passed as the id
        // too.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, points, points);

        Intent opened = waitForStart(settings);
        assertEquals(FC_9003Menu.class.getName(), opened.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(FC_9003Menu.class, opened).setup().get();
        ListView items = (ListView) menu.findViewById(R.id.acvt_fc_9003_listview);
        waitForRows(items, 1);
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("Open", ((TextView) items.getAdapter().getView(0, null, items)
                .findViewById(R.id.item_fc_9003_textview)).getText().toString());

        // The single entry is clicked through the list at position 0 with id 0.
        items.performItemClick(null, 0, 0);
        Intent run = waitForStart(menu);
        // Checked by class-name suffix; the class's package is not named here.
        assertTrue(run.getComponent().getClassName(), run.getComponent().getClassName().endsWith("FC_2300_QueryScore"));
        assertTrue("the menu stays open", menu.isFinishing());
    }

    @Test
    public void theMenuTappedAsAnEntryGoesBack() throws Exception {
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        // The member_menu node opens FC_9003Menu as an entry of its own; built from that intent,
        // the menu is already finishing after setup.
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_menu"), me, null, null);
        Intent opened = Shadows.shadowOf(me).getNextStartedActivity();
        assertEquals(FC_9003Menu.class.getName(), opened.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(FC_9003Menu.class, opened).setup().get().isFinishing());
    }

    /**
     * Depth-first search for the first TextView with non-empty text, used to identify a row by its
     * label; returns null when no such view exists.
     */
    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = firstText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
