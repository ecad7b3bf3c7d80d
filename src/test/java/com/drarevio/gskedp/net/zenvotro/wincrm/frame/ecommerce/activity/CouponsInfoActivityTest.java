/*
 * Drives the coupon detail screen under Robolectric against a stub server, with a member logged in
 * before each test. Each screen is built from an intent that carries a 361 feedback record parsed
 * from JSON, and only its details array changes between cases. The first test takes the coupon
 * through the warning dialog, waits for the used mark and reads the record handed back on Back. It
 * then opens a second screen from the same unused record and expects the server to refuse. The
 * second test gives no detail and expects the take button to be disabled.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361ResponseItem;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The new-member coupon that the campaign feedback list opens: its dealer, product and
 * rules; taking it (after the warning) marks it used, and the caller gets it back so; taking it
 * again is refused (487); a coupon without a detail can't be taken.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsInfoActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before login so the login request gets an answer, and it stays up
        // for the whole test, which lets the second take in the first test see the first one.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        // Everything below needs a current user, so a failed login stops here with a clear message
        // instead of at a later view assertion.
        assertTrue("not logged in", UserManager.getInstance(app).getCurrentUser() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As the feedback list passes the chosen record (a 361 feedback). */
    private CouponsInfoActivity open(String details) {
        // The details value is spliced in as raw JSON, so callers pass an array literal such as
        // NU0 or "[]"; longdesc holds two rules split by a semicolon, which the first test expects
        // as two rule rows.
        M361ResponseItem item = new M361ResponseItem("{\"activeid\":\"0000000000000000000000000000000\",\"actcode\":\"NEW_USER_1\","
                + "\"dealername\":\"Central Store\",\"dealeraddress\":\"8 Main Street\",\"dealertelephone\":\"021-000001\","
                + "\"productname\":\"Product 1\",\"longdesc\":\"One per member;Valid in store\",\"details\":" + details + "}");
        Intent intent = new Intent(app, CouponsInfoActivity.class);
        // The screen hands its record back under the same "acvt_feedback" key, which the first
        // test reads after Back.
        intent.putExtra("acvt_feedback", item);
        return Robolectric.buildActivity(CouponsInfoActivity.class, intent).setup().get();
    }

    /** The coupon the demo member's new-member join gave (NU0), unused. */
    private static final String NU0 = "[{\"detailid\":\"NU0\",\"state\":\"2\",\"validity\":\"2026-12-31\"}]";

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void couponIsTakenAndReturnedUsed() throws Exception {
        // Dealer, product and validity all come from the record given to open, the validity from
        // its first detail.
        final CouponsInfoActivity screen = open(NU0);
        assertEquals("Central Store", text(screen, R.id.business_name_tv));
        assertEquals("Product 1", text(screen, R.id.prod_name_tv));
        assertEquals("2026-12-31", text(screen, R.id.time_limit_tv));
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.rules_layout)).getChildCount());

        // Tapping the take button only shows the warning; the request goes out after its right
        // button is clicked.
        screen.findViewById(R.id.discount_coupon_use_btn).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.win_dialog_right_btn).performClick();
        // The use request is answered asynchronously, so the test polls until the used label shows
        // instead of checking at once.
        Jobs.until("coupon not shown as used", new Jobs.Condition() {
            public boolean holds() {
                return screen.findViewById(R.id.discount_coupon_useed_tv).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.discount_coupon_use_btn).getVisibility());

        // Back is sent as a key event because the screen sets its result while handling that key.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        M361ResponseItem back = (M361ResponseItem) Shadows.shadowOf(screen).getResultIntent()
                .getSerializableExtra("acvt_feedback");
        // The first detail started with state "2" in NU0; after the take, the record handed back
        // has "3".
        assertEquals("3", back.details.get(0).state);

        // the demo member's coupon is used now: a screen still showing it unused can't take it again
        final CouponsInfoActivity again = open(NU0);
        // This screen was built from the unused record, so it still offers the button, and only
        // the server's answer can stop the second take.
        again.findViewById(R.id.discount_coupon_use_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        Jobs.until("second use not refused", new Jobs.Condition() {
            public boolean holds() {
                // The toast has its own view, so its text is read from the view's text field and
                // compared with request_error_wait.
                return ShadowToast.getLatestToast() != null && app.getString(R.string.request_error_wait).equals(((TextView) ShadowToast
                        .getLatestToast().getView().findViewById(ResourceIds.ViewIds.getToastTextId())).getText().toString());
            }
        });
        assertEquals(View.GONE, again.findViewById(R.id.discount_coupon_useed_tv).getVisibility());
    }

    @Test
    public void couponWithoutDetailCannotBeTaken() {
        // With an empty details array the validity field has no date to show and shows the
        // gsk_coupons_dealer_sure text instead.
        CouponsInfoActivity screen = open("[]");
        assertFalse(screen.findViewById(R.id.discount_coupon_use_btn).isEnabled());
        assertEquals(app.getString(R.string.gsk_coupons_dealer_sure), text(screen, R.id.time_limit_tv));
    }
}
