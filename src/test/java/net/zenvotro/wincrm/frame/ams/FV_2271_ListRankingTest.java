/*
 * The test signs in as the second-ranked member and opens the ranking node under the member node
 * through NaviEngine. It builds the page that node starts. It waits until the page's text shows
 * rank 2. It then checks that the list holds one row for each user the stub server ranks by
 * points.
 */
package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Campaigns: Me > Ranking shows the members ranked by points and the signed-in member's own rank
 * and points (481 getRank).
 */
@RunWith(RobolectricTestRunner.class)
public class FV_2271_ListRankingTest {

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
    public void rankingShowsTheMembersRank() throws Exception {
        // the BA (30 points) is second after the demo member (120)
        Jobs.login(app, "13900000000", "123456", 0);
        TreeItem member = Jobs.node(app, "member");
        TreeItem ranking = Jobs.node(app, "member_ranking");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent the node starts is recorded on the host rather than launched, so the page is
        // built from it below.
        NaviEngine.doAction(member, ranking, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FV_2271_ListRanking.class.getName(), opened.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(FV_2271_ListRanking.class, opened).setup().get();
        List<String> texts = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        // The texts are matched as one joined string, so "Ranking:2" may sit inside a longer text;
        // the loop gives up after 20 s.
        while (!texts.toString().contains("Ranking:2") && System.currentTimeMillis() < end) {
            Jobs.idle(20);
            texts = Jobs.texts(page);
        }
        assertTrue(texts.toString(), texts.toString().contains("Ranking:2"));
        ListView list = (ListView) page.findViewById(R.id.list);
        // The expected count is read from the stub server's own ranking data, so it stays right if
        // that data changes.
        assertEquals(server.getData().usersByPoints().size(), list.getAdapter().getCount());
    }
}
