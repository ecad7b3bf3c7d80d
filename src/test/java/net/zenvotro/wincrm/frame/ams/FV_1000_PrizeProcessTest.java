/*
 * Both tests open the prize-process node from home through NaviEngine and wait for its three rows.
 * The first fakes the download manager's broadcast for the tag prize_2. It then checks that row 2
 * changes background and starts opening its web page. The second runs a real content sync, request
 * 398, through a started download service. It taps row 1 until the downloaded content lets it
 * open.
 */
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
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.sync.SyncHandler;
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
 * Campaigns: Home &gt; Prize process lists the campaign's steps; a step lights up when the
 * content tagged for it arrives, and only then does a tap open its page: step 1 once the server's
 * content for it is downloaded.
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

    /** Home &gt; Prize process, once its steps are listed. */
    private Activity openPrizes() throws Exception {
        // A bare activity gives doAction a context; its next started intent is the one the node
        // opened.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_prizes"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        Activity prizes = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();

        final ListView list = (ListView) prizes.findViewById(R.id.list);
        Jobs.until("the steps are not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 3;
            }
        });
        return prizes;
    }

    @Test
    public void stepLightsUpWhenItsContentArrives() throws Exception {
        Activity prizes = openPrizes();
        ListView list = (ListView) prizes.findViewById(R.id.list);
        // Position 2 is the last of the three rows, the one the prize_2 tag below lights up.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Share the campaign", ((TextView) row.findViewById(R.id.content_textview)).getText().toString());
        assertEquals(R.drawable.wincrm_bg_ams_prize_state_over, Shadows.shadowOf(row.findViewById(R.id.prize_bg).getBackground()).getCreatedFromResId());
        // a step not reached yet opens nothing
        list.performItemClick(row, 2, 2);
        // The click above passed position and id 2; with the step not reached, nothing may have
        // been started.
        assertNull(Shadows.shadowOf(prizes).getNextStartedActivity());

        // the content tagged for step 2 arrives (the download manager tells the app)
        Intent arrived = new Intent(DownloadActions.getNewsFilterAction());
        arrived.putExtra("tags", "prize_2");
        app.sendBroadcast(arrived);
        // The broadcast is delivered on the main looper, so it is idled before the row is read
        // again.
        ShadowLooper.idleMainLooper();
        // A fresh row from the adapter, because the earlier view was built before the broadcast
        // changed the step's state.
        row = list.getAdapter().getView(2, null, list);
        assertEquals(R.drawable.wincrm_bg_ams_prize_state_ing, Shadows.shadowOf(row.findViewById(R.id.prize_bg).getBackground()).getCreatedFromResId());
        list.performItemClick(row, 2, 2);
        Intent page = Shadows.shadowOf(prizes).getNextStartedActivity();
        assertNotNull("the step opened no page", page);
        assertEquals(BridgewebViewActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void stepOneOpensOnceTheServersContentForItIsDownloaded() throws Exception {
        // the sync's content list (398) goes to the download service, which fetches the files
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        // A one-element array lets the listener hand the answer out of the callback to the waiting
        // loop.
        final ResponseParser[] contents = new ResponseParser[1];
        int id = RequestManager.generateRequestId();
        // The listener is registered under the id before the request goes out, so the answer
        // always finds someone to take it.
        RequestManager.getInstance(app).registerListener(id, new ChannelListener() {
            @Override
            public void onResponse(int type, int id, ResponseParser response, String errContent) {
                contents[0] = response;
            }
        });
        RequestManager.getInstance(app).sendRequest(id, 398, RequestManager.getDefaultServer(), "category=content", false);
        Jobs.until("no answer to 398", new Jobs.Condition() {
            public boolean holds() {
                return contents[0] != null;
            }
        });
        // The captured answer is handed to SyncHandler as the sync's own 398 answer, which passes
        // the content list on to the running download service.
        SyncHandler.getInstance(app).onResponse(398, 0, contents[0], null);

        final Activity prizes = openPrizes();
        final ListView list = (ListView) prizes.findViewById(R.id.list);
        Jobs.until("step 1 opened no page", new Jobs.Condition() {
            public boolean holds() {
                // Each round taps position 1 again, since the page opens only after the download
                // completes. getNextStartedActivity takes the intent off the queue, so a round
                // that opens nothing sees null.
                list.performItemClick(null, 1, 1);
                Intent page = Shadows.shadowOf(prizes).getNextStartedActivity();
                return page != null && BridgewebViewActivity.class.getName().equals(page.getComponent().getClassName());
            }
        });
    }
}
