package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;
import net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity;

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
 * Job 14 (campaigns): Home &gt; Prize process lists the campaign's steps; a step lights up when the
 * content tagged for it arrives, and only then does a tap open its page.
 */
@RunWith(RobolectricTestRunner.class)
public class FV_1000_PrizeProcessTest {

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
    public void stepLightsUpWhenItsContentArrives() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_prizes"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        Activity prizes = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();

        ListView list = (ListView) prizes.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Share the campaign", ((TextView) row.findViewById(R.id.content_textview)).getText().toString());
        assertEquals(R.drawable.wincrm_bg_ams_prize_state_over, Shadows.shadowOf(row.findViewById(R.id.prize_bg).getBackground()).getCreatedFromResId());
        // a step not reached yet opens nothing
        list.performItemClick(row, 2, 2);
        assertNull(Shadows.shadowOf(prizes).getNextStartedActivity());

        // the content tagged for step 2 arrives (the download manager tells the app)
        Intent arrived = new Intent(DownloadActions.getNewsFilterAction());
        arrived.putExtra("tags", "prize_2");
        app.sendBroadcast(arrived);
        ShadowLooper.idleMainLooper();
        row = list.getAdapter().getView(2, null, list);
        assertEquals(R.drawable.wincrm_bg_ams_prize_state_ing, Shadows.shadowOf(row.findViewById(R.id.prize_bg).getBackground()).getCreatedFromResId());
        list.performItemClick(row, 2, 2);
        Intent page = Shadows.shadowOf(prizes).getNextStartedActivity();
        assertNotNull("the step opened no page", page);
        assertEquals(BridgewebViewActivity.class.getName(), page.getComponent().getClassName());
    }
}
