/*
 * Tests a promotion code typed by hand, end to end, under Robolectric with a stub server and a
 * logged-in member. openPromotion builds the promotion scan page for activity ACT1. typeCode
 * follows the page's input button to the input page, types a code and confirms it. The first test
 * then checks the local scan record store, the page's count label, the scan record summary and its
 * details screen. The second test types a code that does not belong to the promotion and checks
 * that nothing is recorded locally or on the server and that the member's points are unchanged.
 * setUp clears two singletons before logging in.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.CrmData;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A promotion code typed by hand: from the promotion's scan page the member types the
 * code; the server takes it, the app records it, and the scan page and the scan records show
 * today's and the total count.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesPromotionInputQRcodeTest {

    /** Found by name only (manifest, login store): named so they are built. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The static instance fields are cleared so that UserManager and WinAccountManager are
        // rebuilt against this test's application and not carried over from an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);

        // The login must succeed before any page is opened; the next line stops the test if no
        // current user results.
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The promotion page as the dealer screen opens it, with the server's activity ACT1. */
    private ActivityController<SalesPromotionScanAcvivity> openPromotion() {
        ProdDetail acvt = new ProdDetail();
        acvt.setCode("ACT1");
        acvt.setName("Spring promotion");
        // The category is copied from the server's own ACT1 record, field "sku", so the page and
        // the stub data agree on the activity.
        acvt.setCategory(server.getData().find("activities", "activitiesid", "ACT1").optString("sku"));
        Bundle bundle = new Bundle();
        // The activity travels as a serializable under "acvt" inside the "bundledata" bundle.
        bundle.putSerializable("acvt", acvt);
        Intent intent = new Intent(app, SalesPromotionScanAcvivity.class).putExtra("bundledata", bundle);
        return Robolectric.buildActivity(SalesPromotionScanAcvivity.class, intent).setup();
    }

    /** Taps "input by hand" on the promotion page, types the code and confirms. */
    private void typeCode(SalesPromotionScanAcvivity promotion, String code) {
        promotion.findViewById(R.id.inputIV).performClick();
        // Robolectric records the started intent but does not launch it, so the input page is
        // built by hand from that intent on the line after next.
        Intent input = Shadows.shadowOf(promotion).getNextStartedActivity();
        assertEquals(SalesPromotionInputQRcode.class.getName(), input.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(SalesPromotionInputQRcode.class, input).setup().get();
        ((EditText) page.findViewById(R.id.inputQrET)).setText(code);
        page.findViewById(R.id.okBT).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTypedCodeIsRecordedAndCounted() throws Exception {
        final String code = "69001234567890123456";
        ActivityController<SalesPromotionScanAcvivity> promotion = openPromotion();
        // Both counts start at zero for a fresh server and member.
        assertEquals("Scanned today: 0, in total: 0", text(promotion.get(), R.id.scanRecodeTV));

        typeCode(promotion.get(), code);
        final ScanRecordDao records = ScanRecordDao.getInstance(app);
        // The record appears only after the page's work completes, so the test waits for the code
        // to exist in the local store.
        Jobs.until("code not recorded", new Jobs.Condition() {
            public boolean holds() {
                return records.existsByCode(code);
            }
        });
        assertEquals("0", records.getStatusByCode(code));
        // The label is read again only after a pause and resume, which gives the page a chance to
        // refresh its counts.
        promotion.pause().resume();
        assertEquals("Scanned today: 1, in total: 1", text(promotion.get(), R.id.scanRecodeTV));

        // the scan records: the server's counts and the activity, whose codes its page lists
        Activity summary = Robolectric.buildActivity(FC_ScanRecordNewActivity.class, new Intent()).setup().get();
        ListView list = (ListView) summary.findViewById(R.id.list);
        // The summary list's texts in view order: the count line, then the activity name.
        assertEquals("[Scanned today: 1, in total: 1, Spring promotion]", waitForTexts(list, "Spring promotion").toString());
        // Position 1 with id 1 is the second row, the one holding the activity.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent details = Shadows.shadowOf(summary).getNextStartedActivity();
        Activity codes = Robolectric.buildActivity(FC_ScanRecordDetailsActivity.class, details).setup().get();
        String counts = "Scanned today: 1, in total: 1";
        List<String> texts = waitForTexts(codes.getWindow().getDecorView(), counts);
        assertTrue(texts.toString(), texts.contains(counts) && texts.contains("Spring promotion") && texts.contains(code));
    }

    /** The texts the view shows once it shows expected (the server's answer). */
    private static List<String> waitForTexts(final View view, final String expected) throws Exception {
        // The list is shared with the condition and cleared on every check, so it holds only the
        // latest snapshot of the view's texts.
        final List<String> texts = new ArrayList<String>();
        Jobs.until(expected + " not shown", new Jobs.Condition() {
            public boolean holds() {
                texts.clear();
                collectTexts(view, texts);
                return texts.contains(expected);
            }
        });
        // The returned snapshot is the one in which expected was found.
        return texts;
    }

    @Test
    public void aCodeNotOfThePromotionIsRefusedUnsent() throws Exception {
        CrmData.User member = server.getData().findUser("13800000000");
        // member is the server's live record, so reading member.points at the end shows any change
        // the refused code caused.
        int before = member.points;
        ActivityController<SalesPromotionScanAcvivity> promotion = openPromotion();

        typeCode(promotion.get(), "12341234567890123456");
        // There is no event to wait for when nothing should happen, so fifty idle passes give any
        // queued work its chance to run first.
        for (int i = 0; i < 50; i++) {
            Jobs.idle(0);
        }
        assertFalse(ScanRecordDao.getInstance(app).existsByCode("12341234567890123456"));
        assertTrue(server.getData().list("promotionCodes").isEmpty());
        assertEquals(before, member.points);
    }

    /**
     * Collects non-empty TextView texts in depth-first, view-tree order; TextViews with empty text
     * are skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
