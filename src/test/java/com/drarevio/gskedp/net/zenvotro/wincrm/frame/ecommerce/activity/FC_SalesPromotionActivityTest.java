package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Campaigns: the Promotions tab opens the promotion page (FC_SalesPromotion) in its page host; the
 * page's categories are the node's children and it lists the server's activities of the first
 * (369), each with the member's status: a joined one opens the scanner, one not joined its detail,
 * where the member picks a dealer and its store and joins (456).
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

        // the second category (below the list header) lists its own activity
        ListView categories = (ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(page, "page"), "campaignListView");
        categories.performItemClick(null, 2, 2);
        end = System.currentTimeMillis() + 20000;
        while (!texts.toString().contains("Store open day") && System.currentTimeMillis() < end) {
            Jobs.idle(20);
            texts = Jobs.texts(page);
        }
        assertFalse(texts.toString(), texts.toString().contains("Spring promotion"));
        assertTrue(texts.toString(), texts.toString().contains("Store open day"));
    }

    @Test
    public void aPromotionTappedInItsTabOpensItsNextScreen() throws Exception {
        // the promotions tab runs the page's host inside the tab group, whose screen opens the next one
        Jobs.login(app, "13800000000", "123456", 0);
        final int joins = server.getData().list("joins").size();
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
        final int row = activities.getHeaderViewsCount();
        activities.performItemClick(activities.getChildAt(row), row, activities.getItemIdAtPosition(row));
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SalesAcvtScannerActivity.class.getName(), next.getComponent().getClassName());

        // Store events: its activity, not joined yet, opens its detail; the member picks a dealer and its store and joins
        Jobs.tap(main, "Store events");
        Jobs.until("the store event not listed", new Jobs.Condition() {
            public boolean holds() {
                return activities.getCount() > row && "Store open day".equals(((ProdDetail) activities.getItemAtPosition(row)).getName())
                        && icon(activities, row) == R.drawable.img_acvt_unjoin;
            }
        });
        activities.performItemClick(activities.getChildAt(row), row, activities.getItemIdAtPosition(row));
        next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SalesPromotionDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(SalesPromotionDetailActivity.class, next).setup().get();
        choose(detail, "Select dealer", SelectDealerActivity.class, "Central Store");
        Jobs.waitFor(detail, "Central Store");
        choose(detail, "Select store", SalesCheckStoreActivity.class, "Central Pharmacy");
        Jobs.tap(detail, "Commit");
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        Jobs.until("no join answer", new Jobs.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_one_btn) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_one_btn).performClick();
        assertEquals(1, server.getData().list("joins").size() - joins);
        assertEquals(SalesAcvtScannerActivity.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // back on the list the row reads joined and opens the scanner
        Jobs.until("the row does not read joined", new Jobs.Condition() {
            public boolean holds() {
                return icon(activities, row) == R.drawable.img_acvt_join;
            }
        });
        activities.performItemClick(activities.getChildAt(row), row, activities.getItemIdAtPosition(row));
        assertEquals(SalesAcvtScannerActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The picture of the row's joined mark, as the list draws the row. */
    private static int icon(ListView activities, int row) {
        View mark = activities.getAdapter().getView(row, null, activities).findViewById(R.id.attendIV);
        return Shadows.shadowOf(((ImageView) mark).getDrawable()).getCreatedFromResId();
    }

    /** Taps the entry on the detail page, picks the item on the screen it opens, confirms and returns with it. */
    private static void choose(Activity detail, String entry, Class<? extends Activity> picker, final String item) throws Exception {
        Jobs.tap(detail, entry);
        Intent opened = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(picker.getName(), opened.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(picker, opened).setup().get();
        Jobs.until(item + " not listed", new Jobs.Condition() {
            public boolean holds() {
                // the list lays out its rows on the next frame
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return Jobs.texts(screen).contains(item);
            }
        });
        Jobs.tap(screen, item);
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        Shadows.shadowOf(detail).receiveResult(opened, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
    }
}
