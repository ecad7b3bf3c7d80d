/*
 * The test opens the live-broadcast node from home through NaviEngine and builds the screen it
 * starts. It waits for the list to fill from the stub server. It then checks the time, text and
 * background picture of each of the three rows against fixed expectations.
 */
package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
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
 * Campaigns: Home &gt; Live broadcast lists the broadcast's entries with their times and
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
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void broadcastMarksTheEntryOnNow() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_live"), host, null, null);
        // The home_live node opens an FC_9100_Setting screen; Robolectric records that intent
        // instead of launching it, and the test builds the screen from it.
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        Activity live = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();

        ListView list = (ListView) live.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 20000;
        // Rows arrive from the server asynchronously, so this polls for up to 20 s, idling the
        // main looper each round so posted updates reach the adapter.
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
            // A null convertView makes the adapter build each row fresh from its current data.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(times[i], ((TextView) row.findViewById(R.id.time_textview)).getText().toString());
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.content_textview)).getText().toString());
            // getCreatedFromResId gives the resource the background was loaded from, so this
            // checks which picture the row chose, not what it draws.
            assertEquals(backgrounds[i], Shadows.shadowOf(row.findViewById(R.id.prize_bg).getBackground()).getCreatedFromResId());
        }
    }
}
