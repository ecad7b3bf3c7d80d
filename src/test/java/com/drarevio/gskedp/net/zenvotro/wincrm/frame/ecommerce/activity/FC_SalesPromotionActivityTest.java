package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan.SalesAcvtScannerActivity;

import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Campaigns: the Promotions tab opens the promotion page (FC_SalesPromotion) in its page host; the
 * page's categories are the node's children and it lists the server's activities of the first
 * (369).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_SalesPromotionActivityTest {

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
    public void promotionsListTheServersCampaigns() throws Exception {
        // a signed-in member (the list request names the customer)
        Jobs.login(app, "13800000000", "123456", 0);
        TreeItem home = Jobs.node(app, "home");
        TreeItem promotions = Jobs.node(app, "home_activities");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(home, promotions, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2000_MemberCenterActivity.class.getName(), opened.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(FC_2000_MemberCenterActivity.class, opened).setup().get();
        List<String> texts = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        while (!texts.toString().contains("Spring promotion") && System.currentTimeMillis() < end) {
            Jobs.idle(20);
            texts = Jobs.texts(page);
        }
        // the categories (the node's children) and the activities of the first
        assertTrue(texts.toString(), texts.contains("Scan promotions") && texts.contains("Store events"));
        assertTrue(texts.toString(), texts.toString().contains("Spring promotion"));

        // the second category (below the list header) has no activities: its list is empty
        ListView categories = (ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(page, "page"), "campaignListView");
        categories.performItemClick(null, 2, 2);
        end = System.currentTimeMillis() + 20000;
        while (texts.toString().contains("Spring promotion") && System.currentTimeMillis() < end) {
            Jobs.idle(20);
            texts = Jobs.texts(page);
        }
        assertFalse(texts.toString(), texts.toString().contains("Spring promotion"));
    }

    @Test
    public void aPromotionTappedInItsTabOpensItsNextScreen() throws Exception {
        // the promotions tab runs the page's host inside the tab group, whose screen opens the next one
        Jobs.login(app, "13800000000", "123456", 0);
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Promotions");
        Jobs.tap(main, "Promotions");
        Jobs.waitFor(main, "Store events");
        final ListView activities = (ListView) Jobs.view(main, R.id.listRefreshXV);
        Jobs.until("no promotions listed", new Jobs.Condition() {
            public boolean holds() {
                return activities.getCount() > activities.getHeaderViewsCount() + activities.getFooterViewsCount();
            }
        });
        int row = activities.getHeaderViewsCount();
        activities.performItemClick(activities.getChildAt(row), row, activities.getItemIdAtPosition(row));
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SalesAcvtScannerActivity.class.getName(), next.getComponent().getClassName());
    }
}
