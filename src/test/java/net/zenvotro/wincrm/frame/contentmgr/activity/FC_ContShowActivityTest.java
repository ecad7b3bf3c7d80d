package net.zenvotro.wincrm.frame.contentmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.download.DownloadDatabase;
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

/**
 * Job 8 (content show): Home's "Baby bath video" entry (FC_ContShow) finds its video among the
 * server's multimedia by the node's md5 and sets up its download.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_ContShowActivityTest {

    /** The manifest's application, named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    private static final String MD5 = "5d41402abc4b2a76b9719d911017c592";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FC_ContShowActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TreeItem load(String treeCode) throws InterruptedException {
        final TreeItem[] loaded = new TreeItem[1];
        TreeLoader loader = new TreeLoader(app, treeCode);
        loader.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int res, TreeItem node) {
                if (loaded[0] == null && node != null) {
                    loaded[0] = node;
                }
            }
        });
        loader.startLoad();
        long end = System.currentTimeMillis() + 20000;
        while (loaded[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("tree node " + treeCode + " not loaded", loaded[0]);
        return loaded[0];
    }

    @Test
    public void theEntryFindsItsVideoAndSetsUpItsDownload() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("home"), load("home_video_show"), home, null, null);
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(FC_ContShowActivity.class.getName(), opened.getComponent().getClassName());
        FC_ContShowActivity show = Robolectric.buildActivity(FC_ContShowActivity.class, opened).setup().get();

        TextView tips = (TextView) show.findViewById(R.id.act_cont_show_warn_msg);
        String expected = app.getString(R.string.download_fc_cont_show_tips, "Bathing a baby");
        long end = System.currentTimeMillis() + 20000;
        while (!expected.equals(tips.getText().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(expected, tips.getText().toString());
        // the download of the video is set up under its md5
        end = System.currentTimeMillis() + 20000;
        while (DownloadDatabase.getInstance(app).findIdByMd5(MD5) == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(DownloadDatabase.getInstance(app).findIdByMd5(MD5) != -1);
    }
}
