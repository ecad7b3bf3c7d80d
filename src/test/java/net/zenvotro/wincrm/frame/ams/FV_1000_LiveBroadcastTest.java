package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;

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
 * Job 14 (campaigns): Home &gt; Live broadcast lists the broadcast's entries with their times and
 * marks the one on now (the last that has started) apart from those past and to come.
 */
@RunWith(RobolectricTestRunner.class)
public class FV_1000_LiveBroadcastTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FC_9100_Setting.class);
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
    public void broadcastMarksTheEntryOnNow() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("home"), load("home_live"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        Activity live = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();

        ListView list = (ListView) live.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount());
        String[] times = {"10:00", "11:00", "12:00"};
        String[] texts = {"The new season opens", "The first prizes are drawn", "The grand prize"};
        // the first row has its own picture; then the one on now (11:00) and the one to come
        int[] backgrounds = {R.drawable.wincrm_know_about_audia3, R.drawable.wincrm_bg_ams_audi_red,
                R.drawable.wincrm_bg_ams_audi_light_gray};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(times[i], ((TextView) row.findViewById(R.id.time_textview)).getText().toString());
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.content_textview)).getText().toString());
            assertEquals(backgrounds[i], Shadows.shadowOf(row.findViewById(R.id.prize_bg).getBackground()).getCreatedFromResId());
        }
    }
}
