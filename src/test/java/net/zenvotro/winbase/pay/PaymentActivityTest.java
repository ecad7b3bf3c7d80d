package net.zenvotro.winbase.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.libadapter.winunionpay.WinUnionPayHelper;
import net.zenvotro.wincrm.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A payment screen hands the order's trade number to the UnionPay plug-in and gets its answer
 * back in onActivityResult; the stand-in plug-in pays nothing, so the screen learns "cancel".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentActivityTest {

    /** The plug-in's stand-ins are loaded by name only; naming them here compiles them for the test. */
    static final Class<?>[] PLUGIN = {com.unionpay.UPPayAssistEx.class, com.unionpay.uppay.PayActivity.class};

    /** A payment screen as the app's order screens are built on PaymentActivity. */
    public static class OrderPayScreen extends PaymentActivity {
        int requestCode = -1;
        int resultCode;
        String payResult;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WinUnionPayHelper.startPayByJAR(this, WinUnionPayHelper.getPayActivity(), null, null, "TN20261214", "00");
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.payResult = data.getStringExtra("pay_result");
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Jobs.runningTask(app);
    }

    @Test
    public void unionPayReportsCancelled() {
        OrderPayScreen screen = Robolectric.buildActivity(OrderPayScreen.class).setup().get();

        // the plug-in's screen is opened with the trade number
        ShadowActivity.IntentForResult started = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no payment screen opened", started);
        assertEquals(WinUnionPayHelper.getPayActivity().getName(), started.intent.getComponent().getClassName());
        assertEquals("TN20261214", started.intent.getStringExtra("tn"));

        // the plug-in answers; its answer comes back to the payment screen
        ActivityController<? extends Activity> plugin = Robolectric.buildActivity(
                WinUnionPayHelper.getPayActivity().asSubclass(Activity.class), started.intent).create();
        ShadowActivity pluginShadow = Shadows.shadowOf(plugin.get());
        Shadows.shadowOf(screen).receiveResult(started.intent, pluginShadow.getResultCode(),
                pluginShadow.getResultIntent());

        assertEquals(started.requestCode, screen.requestCode);
        assertEquals(10, screen.requestCode);
        assertEquals(Activity.RESULT_OK, screen.resultCode);
        assertEquals("cancel", screen.payResult);
    }
}
