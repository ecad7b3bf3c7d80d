/*
 * Follows Home's video entry from the tap to the player. The test navigates to the home_video_show
 * node, builds FC_ContShowActivity from the recorded intent, and waits for the tip naming the
 * video. It then waits for DownloadDatabase to hold a record under the md5. Last, it waits for the
 * percent text to read 100% while a started activity is pending, and expects that activity to view
 * a video type.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.download.DownloadDatabase;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Content show: Home's "Baby bath video" entry (FC_ContShow) finds its video among the
 * server's multimedia by the node's md5, downloads it and opens it in the player.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_ContShowActivityTest {

    /** The manifest's application, named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    /**
     * The md5 the test looks up in DownloadDatabase; the server's data must give the entry's video
     * this value.
     */
    private static final String MD5 = "5d41402abc4b2a76b9719d911017c592";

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
    public void theEntryFindsItsVideoAndSetsUpItsDownload() throws Exception {
        // A plain activity to navigate from; it records the intent instead of starting the screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_video_show"), home, null, null);
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(FC_ContShowActivity.class.getName(), opened.getComponent().getClassName());
        FC_ContShowActivity show = Robolectric.buildActivity(FC_ContShowActivity.class, opened).setup().get();

        TextView tips = (TextView) show.findViewById(R.id.act_cont_show_warn_msg);
        // The tip is the string resource formatted with the video's name.
        String expected = app.getString(R.string.download_fc_cont_show_tips, "Bathing a baby");
        long end = System.currentTimeMillis() + 20000;
        while (!expected.equals(tips.getText().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(expected, tips.getText().toString());
        // the download of the video is set up under its md5
        end = System.currentTimeMillis() + 20000;
        // findIdByMd5 returns -1 while no record exists; this loop only sleeps and does not idle
        // the main looper.
        while (DownloadDatabase.getInstance(app).findIdByMd5(MD5) == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(DownloadDatabase.getInstance(app).findIdByMd5(MD5) != -1);

        // the screen starts the download as its button does; at 100 % the video opens in the
        // device's player
        final TextView percent = (TextView) show.findViewById(R.id.act_cont_show_warn_much);
        final ShadowActivity screen = Shadows.shadowOf(show);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        Jobs.until("video not downloaded and opened", new Jobs.Condition() {
            public boolean holds() {
                return "100%".equals(percent.getText().toString()) && screen.peekNextStartedActivity() != null;
            }
        });
        Intent player = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
    }
}
