/*
 * Drives the activity-feedback flow end to end against a local StubServer: navigation from the
 * member node opens the member-center page, its list fills from the server, and list clicks open
 * either the result page or the coupon page. The single test carries server and app state from
 * step to step, so the order matters: login comes before navigation, and the coupon is used before
 * the member-center page is built again. Each page is built from the Intent its predecessor
 * started, which is read through Robolectric's shadow of the starting activity.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity.CouponsInfoActivity;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.stubserver.StubServer;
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

/**
 * Campaigns: Me > Activity feedback opens the feedback page (FC_AcvtFeedback) in its page host; it
 * lists the activities the member joined with the member's scans (361); the new-member coupon,
 * once used (487), shows used when its row is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_AcvtFeedbackViewTest {

    /**
     * Started in each setUp and stopped in tearDown, so each test begins from the server's seeded
     * data.
     */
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
    public void feedbackListsTheJoinedActivities() throws Exception {
        // a signed-in member (the list request names the customer)
        Jobs.login(app, "13800000000", "123456", 0);
        TreeItem member = Jobs.node(app, "member");
        TreeItem feedback = Jobs.node(app, "member_feedback");
        // A bare Activity serves only as the launcher that NaviEngine starts from; its next
        // started Intent is the page the feedback node leads to.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(member, feedback, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2000_MemberCenterActivity.class.getName(), opened.getComponent().getClassName());

        // Built with the same Intent that NaviEngine produced, so the page receives whatever
        // extras the navigation put in.
        Activity page = Robolectric.buildActivity(FC_2000_MemberCenterActivity.class, opened).setup().get();
        List<String> texts = new ArrayList<String>();
        // The list arrives asynchronously, so this polls for up to 20 seconds, calling
        // Jobs.idle(20) between reads; if the text never appears, the loop simply ends and the
        // assert below fails with every collected text as its message.
        long end = System.currentTimeMillis() + 20000;
        while (!texts.toString().contains("Spring promotion") && System.currentTimeMillis() < end) {
            Jobs.idle(20);
            texts = Jobs.texts(page);
        }
        assertTrue(texts.toString(), texts.toString().contains("Spring promotion"));

        // the row opens its detail with the activity's code and details
        ((android.widget.ListView) page.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.listLV)).performItemClick(null, 1, 1);
        // Item position 1 is the Spring promotion row in the seeded data, which the ACT1 check
        // confirms; the row hands its M361ResponseItem to the detail page as the acvt_feedback
        // extra.
        Intent row = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(FC_AcvtFeedbackResultActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("ACT1", ((com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361ResponseItem) row
                .getSerializableExtra("acvt_feedback")).actcode);
        Activity detail = Robolectric.buildActivity(FC_AcvtFeedbackResultActivity.class, row).setup().get();
        // The intro string is formatted with the activity name, so this checks that the detail
        // page read its title from the extra.
        assertTrue(Jobs.texts(detail).contains(app.getString(com.drarevio.gskedp.net.zenvotro.wincrm.R.string.acvt_feed_intro, "Spring promotion")));

        // the new-member activity's row (a NEW_USER code) opens coupons info with its coupon
        ((android.widget.ListView) page.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.listLV)).performItemClick(null, 2, 2);
        // Position 2 is the seeded new-member activity, whose row leads to CouponsInfoActivity
        // instead of the result page.
        Intent coupon = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(CouponsInfoActivity.class.getName(), coupon.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(CouponsInfoActivity.class, coupon).setup().get();
        List<String> shown = Jobs.texts(info);
        assertTrue(shown.toString(), shown.contains("Central Store") && shown.contains("8 Main Street") && shown.contains("2027-06-30"));
        // The use button is enabled before the coupon has been used, so the click below can go
        // through.
        assertTrue(info.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.discount_coupon_use_btn).isEnabled());

        // using it (487, after the warning) marks it used: the row opened again shows it used
        info.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.discount_coupon_use_btn).performClick();
        // The use click opens a confirmation dialog first; its right button must be pressed before
        // the used label awaited below can appear.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.win_dialog_right_btn).performClick();
        // Copied to a final local so that the anonymous Condition can read it.
        final Activity shown1 = info;
        // Jobs.until re-checks the condition until the used label is visible; the string is its
        // failure message.
        Jobs.until("coupon not used", new Jobs.Condition() {
            public boolean holds() {
                return shown1.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.discount_coupon_useed_tv).getVisibility() == android.view.View.VISIBLE;
            }
        });
        // A fresh member-center page built from the original Intent loads the list from the server
        // again, so its coupon row reflects the use just recorded.
        final Activity again = Robolectric.buildActivity(FC_2000_MemberCenterActivity.class, opened).setup().get();
        Jobs.waitFor(again, "Spring promotion");
        ((android.widget.ListView) again.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.listLV)).performItemClick(null, 2, 2);
        Activity reopened = Robolectric.buildActivity(CouponsInfoActivity.class, Shadows.shadowOf(again).getNextStartedActivity()).setup().get();
        // The coupon page opened from the rebuilt list shows the used label, so the used state
        // came back from the server rather than from the earlier page instance.
        assertTrue(reopened.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.discount_coupon_useed_tv).getVisibility() == android.view.View.VISIBLE);
    }
}
