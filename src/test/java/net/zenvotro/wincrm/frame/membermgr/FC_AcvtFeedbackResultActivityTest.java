/*
 * Builds the feedback result screen from an ExtendedRecord passed in the intent and checks the
 * text and visibility the screen derives from the record. No server or login is involved. open()
 * fills the same record each time and changes only the status, so the two tests differ only in how
 * status "2" and status "0" are shown.
 */
package net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.zenvotro.component.protocol.datamodle.ExtendedRecord;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The campaign rebate detail that the feedback list opens with the chosen record: what it shows
 * for a record still under review and for one that was exchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_AcvtFeedbackResultActivityTest {

    /** The manifest's application, named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    private FC_AcvtFeedbackResultActivity open(String status) {
        // Every field is set so that each label on the screen has a value; the record travels in
        // the intent under "item".
        ExtendedRecord item = new ExtendedRecord();
        item.name = "Spring promotion";
        item.sku = "SKU001";
        item.sealer = "Central Store";
        item.scanNum = "12";
        item.okNum = "10";
        item.bonus = "30";
        item.exchangeNum = "8";
        item.exchangeMoney = "24";
        item.validateTime = "2026-12-31";
        item.status = status;
        Intent intent = new Intent(app, FC_AcvtFeedbackResultActivity.class);
        intent.putExtra("item", item);
        // setup() takes the screen through create and resume, so its views are already filled when
        // the test reads them.
        return Robolectric.buildActivity(FC_AcvtFeedbackResultActivity.class, intent).setup().get();
    }

    /**
     * Returns a view's text as a String so it can be compared with the formatted resource string
     * the screen should show.
     */
    private static String text(FC_AcvtFeedbackResultActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Status "2" shows each count formatted into its label and makes the result block visible.
     */
    @Test
    public void anExchangedRecordShowsTheExchange() {
        FC_AcvtFeedbackResultActivity screen = open("2");
        // Expected values are built from the same string resources with the record's values, so
        // the test follows the resource wording instead of fixing it.
        assertEquals(app.getString(R.string.acvt_name, "Spring promotion"), text(screen, R.id.acvt_nameTV));
        assertEquals(app.getString(R.string.acvt_scan_num, "12"), text(screen, R.id.acvt_scan_numTV));
        assertEquals(app.getString(R.string.acvt_ok_num, "10"), text(screen, R.id.okNumTV));
        assertEquals(app.getString(R.string.acvt_exchange_num, "8"), text(screen, R.id.exchangeNumTV));
        assertEquals(app.getString(R.string.acvt_exchange_money, "24"), text(screen, R.id.exchangeMoneyTV));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acvt_rst_layout).getVisibility());
    }

    /**
     * Status "0" replaces the approved count with the acvt_feed_0 text and hides both the result
     * block and the validity line.
     */
    @Test
    public void aRecordUnderReviewHidesTheResult() {
        FC_AcvtFeedbackResultActivity screen = open("0");
        assertEquals(app.getString(R.string.acvt_ok_num, app.getString(R.string.acvt_feed_0)),
                text(screen, R.id.okNumTV));
        assertEquals(View.GONE, screen.findViewById(R.id.acvt_rst_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.acvt_validateTV).getVisibility());
    }
}
