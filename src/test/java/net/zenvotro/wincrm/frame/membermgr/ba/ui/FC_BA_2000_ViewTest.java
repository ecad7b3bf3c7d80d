/*
 * Exercises the BA customer page against a StubServer. NaviEngine navigation yields an intent for
 * FC_2000_MemberCenterActivity, which the test builds itself; the test then follows the
 * return-visit and birthday reminder screens and the scan-to-add flow. Server data is seeded
 * before the page opens, because the page loads it while starting. Screens fill in asynchronously,
 * so waitFor polls a condition while advancing the main looper in 100 ms slices, for up to 20
 * seconds. The reminder helper renders adapter rows directly, without depending on laid-out list
 * children.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Beauty-advisor tools: Me > My customers opens the BA's customer page (FC_BA_2000 in its page
 * host) listing the customers the stand-in joins to the BA (135), and its reminders of return
 * visits (FC_BA_2200) and birthdays (FC_BA_2300); a scanned member's code adds the member (326).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_BA_2000_ViewTest {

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

    /** Member &gt; BA customers opens the member centre, which shows the BA's customers. */
    private Activity customersPage() throws Exception {
        // A bare Activity only serves as the context that NaviEngine starts from; the intent it
        // starts is captured, not launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_ba_customers"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2000_MemberCenterActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not launch started intents, so the page is built from the captured one.
        // It is final because the anonymous Condition reads it.
        final Activity page = Robolectric.buildActivity(FC_2000_MemberCenterActivity.class, opened).setup().get();
        waitFor(new Condition() {
            public boolean met() {
                // findViewById returns null for mmbr_name until the page's content is in place, so
                // a non-null result marks the page as loaded.
                return page.findViewById(R.id.mmbr_name) != null;
            }
        });
        return page;
    }

    private static void waitFor(Condition condition) throws Exception {
        // The deadline is 20 seconds of wall-clock time, and the loop exits as soon as the
        // condition holds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // the screens refresh from tasks posted with a delay
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The short sleep lets work off the main thread progress between looper slices.
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // instead of letting the test go on with views that never loaded.
        assertTrue("timed out", condition.met());
    }

    /**
     * met may throw, so checks can call methods that declare exceptions.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    @Test
    public void baSeesItsCustomers() throws Exception {
        Jobs.baSignsIn(app);
        // the customer's birthday is today (years ago) and the BA plans to call back today
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // For a today of "YYYY-MM-DD", substring(5) gives "MM-DD" and removing the hyphens gives
        // "MMDD", so the stored birthday is "1990MMDD": today's month and day in an earlier year.
        server.getData().findUser("13800000000").profile.put("birthday", "1990" + today.substring(5).replace("-", ""));
        // The first baCustomers link gets a return visit due today with the remark "Call back",
        // which the FC_BA_2200 list is expected to show.
        server.getData().list("baCustomers").get(0).put("return_visit", new JSONObject().put("time", today).put("remark", "Call back"));
        final Activity page = customersPage();
        assertEquals("Demo", ((TextView) page.findViewById(R.id.mmbr_name)).getText().toString());
        assertEquals("Prefers skin care", ((TextView) page.findViewById(R.id.mmbr_content)).getText().toString());

        // the two reminder lists group the customers by return visit (FC_BA_2200) and birthday (FC_BA_2300)
        page.findViewById(R.id.toreturn).performClick();
        // The click's started intent is built into a real activity, since Robolectric only records
        // it.
        Activity toReturn = Robolectric.buildActivity(FC_BA_2200Activity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals(today, reminder(toReturn, R.id.member_return_vist, R.id.parent_title));
        // The remark is shown wrapped in parentheses.
        assertEquals("(Call back)", reminder(toReturn, R.id.member_return_vist, R.id.child_value));
        page.findViewById(R.id.birthreminder).performClick();
        Activity birthdays = Robolectric.buildActivity(FC_BA_2300Activity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("Demo", reminder(birthdays, R.id.member_bir_reminder, R.id.child_key));

        // the BA scans a member's code to add the member (326); one already added is refused
        scan(page, "13500000000");
        waitFor(new Condition() {
            public boolean met() {
                // A view with the text "Store member" appearing anywhere in the window marks the
                // first scan as accepted.
                return shows(page.getWindow().getDecorView(), "Store member");
            }
        });
        // The same code again must be refused, which shows up as a toast rather than a change to
        // the page.
        scan(page, "13500000000");
        waitFor(new Condition() {
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // The toast's view must contain the message that ErrorCodes returns for code 32605.
        assertTrue(shows(ShadowToast.getLatestToast().getView(), ErrorCodes.getErrorMessage(32605)));
        // The refused second scan stores no link, so the list stays at two entries.
        assertEquals(2, server.getData().list("baCustomers").size());
    }

    @Test
    public void aCustomerWithNoVisitPlannedLeavesTheOthersReminders() throws Exception {
        Jobs.baSignsIn(app);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // This customer gets a visit due today, so the reminder list has something to show besides
        // the customer added below.
        server.getData().list("baCustomers").get(0).put("return_visit", new JSONObject().put("time", today).put("remark", "Call back"));
        // a second customer, for whom the BA has planned no visit (no "return_visit")
        server.getData().add("baCustomers", new JSONObject().put("baid", "BA001")
                .put("customer_id", server.getData().findUser("13500000000").id).put("contact_id", "CT101"));
        // The page opens only after both links are seeded, so it loads them together.
        final Activity page = customersPage();

        page.findViewById(R.id.toreturn).performClick();
        Activity toReturn = Robolectric.buildActivity(FC_BA_2200Activity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        // Even with the second link lacking "return_visit", group 0 must still show today's visit
        // and its remark.
        assertEquals(today, reminder(toReturn, R.id.member_return_vist, R.id.parent_title));
        assertEquals("(Call back)", reminder(toReturn, R.id.member_return_vist, R.id.child_value));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string. The instanceof test
     * sits in the loop condition, so a leaf view ends the loop before any cast.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicking rightbtn starts the scanner. Its intent is answered at once with RESULT_OK and the
     * code in the "content" extra, as a scanner result would arrive.
     */
    private static void scan(Activity page, String code) {
        page.findViewById(R.id.rightbtn).performClick();
        Intent scanner = Shadows.shadowOf(page).getNextStartedActivity();
        Shadows.shadowOf(page).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("content", code));
    }

    /**
     * Renders group 0 through the adapter with no convert view. parent_title is read from the
     * group view itself; any other id is read from child row 0 of the group's inner parent_lv
     * list.
     */
    private static String reminder(Activity screen, int list, int text) {
        ListView groups = (ListView) screen.findViewById(list);
        View group = groups.getAdapter().getView(0, null, groups);
        if (text == R.id.parent_title) {
            return ((TextView) group.findViewById(text)).getText().toString();
        }
        ListView children = (ListView) group.findViewById(R.id.parent_lv);
        return ((TextView) children.getAdapter().getView(0, null, children).findViewById(text)).getText().toString();
    }
}
