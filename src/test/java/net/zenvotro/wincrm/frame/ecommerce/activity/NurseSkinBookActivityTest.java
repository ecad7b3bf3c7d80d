/*
 * Checks the skin care book screen when its book has no entries. The screen is opened through the
 * mall menu and must show its title. During setup it shows a dialog with the empty-list message,
 * and dismissing that dialog finishes the screen.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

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
 * The nurse skin book (Mall > Skin care book): the book has no entries yet, so the page
 * says so and closes when the message is dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class NurseSkinBookActivityTest {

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
    public void emptyBookIsToldAndClosed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_nurse_book"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(NurseSkinBookActivity.class.getName(), opened.getComponent().getClassName());
        NurseSkinBookActivity screen = Robolectric.buildActivity(NurseSkinBookActivity.class, opened).setup().get();
        // Jobs.texts gathers the texts under the title bar, so the title can be found without
        // knowing which view holds it.
        assertTrue(Jobs.texts(screen.findViewById(R.id.title_bar)).contains(app.getString(R.string.nurse_care_info_title)));

        // The latest dialog is the one shown while the screen was being set up; no other dialog is
        // opened in this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Jobs.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.download_list_empty)));
        dialog.dismiss();
        // Idling after the dismiss lets the dismiss handling run. Only after that is the screen
        // expected to be finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
