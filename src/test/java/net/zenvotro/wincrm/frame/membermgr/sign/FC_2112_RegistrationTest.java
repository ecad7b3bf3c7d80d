package net.zenvotro.wincrm.frame.membermgr.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.navi.ChannelConfig;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registration by SMS on a phone with a SIM card: the screen texts the channel's SMS number, keeps
 * the message among the sent ones once the phone reports it sent, and goes on to the login once
 * the phone reports it delivered. Without a SIM card it checks the typed mobile with the server
 * and asks to try again when the server does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2112_RegistrationTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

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

    /** Taps register on a phone with a SIM card, and the phone reports the given status of the SMS. */
    private FC_2112_Registration registerAndReport(boolean delivered) {
        // the phone's SMS service
        ShadowServiceManager.addBinderService("isms", ISms.class,
                ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
                    public IBinder asBinder() {
                        return new Binder();
                    }
                }));
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // the channel's SMS number (the stand-in's navigation gives none)
        ChannelConfig.getInstance(app).getServerConfig().smsr = "10690000";
        FC_2112_Registration screen = Robolectric.buildActivity(FC_2112_Registration.class, new Intent())
                .setup().get();
        screen.findViewById(R.id.mBtnRegister).performClick();

        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        PendingIntent status = delivered ? sms.getDeliveryIntent() : sms.getSentIntent();
        app.sendOrderedBroadcast(Shadows.shadowOf(status).getSavedIntent(), null, null, null,
                Activity.RESULT_OK, null, null);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void aSentRegistrationSmsIsKept() throws Exception {
        FC_2112_Registration screen = registerAndReport(false);

        ContentValues kept = Shadows.shadowOf(screen.getContentResolver()).getInsertStatements().get(0)
                .getContentValues();
        assertEquals("10690000", kept.getAsString("address"));
        assertEquals(screen.getString(R.string.sms_content), kept.getAsString("body"));
    }

    @Test
    public void aDeliveredRegistrationSmsLeadsToTheLogin() throws Exception {
        FC_2112_Registration screen = registerAndReport(true);

        assertTrue(screen.isFinishing());
        assertEquals(FC_2132_Login.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnansweredMobileCheckAsksToTryAgain() throws Exception {
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        FC_2112_Registration screen = Robolectric.buildActivity(FC_2112_Registration.class, new Intent())
                .setup().get();
        ((EditText) screen.findViewById(R.id.activate_edv_phonenum)).setText("13800000000");
        // the server does not answer
        server.stop();
        screen.findViewById(R.id.mBtnRegister).performClick();

        for (long end = System.currentTimeMillis() + Jobs.WAIT; FC_2112_Registration.progressDialog.isShowing()
                && System.currentTimeMillis() < end; ) {
            Jobs.idle(10);
        }
        assertFalse(FC_2112_Registration.progressDialog.isShowing());
        assertEquals("please sent message again", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(ResourceIds.ViewIds.getToastTextId())).getText().toString());
    }
}
