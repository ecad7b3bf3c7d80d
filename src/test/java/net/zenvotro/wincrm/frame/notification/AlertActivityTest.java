package net.zenvotro.wincrm.frame.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The alert a push action (504) raises while another app is in front: its OK button opens the
 * page the action names, a node of the server's tree that the device has not loaded yet (a node
 * with both its fc and fv, as the alert opens no other).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The alert as Action504505506Process starts it for the stand-in's push action PA2. */
    private AlertActivity alert(String pageType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class);
        intent.putExtra("type", 504);
        intent.putExtra("msg", "Your points expire soon");
        intent.putExtra("page", "member_center");
        intent.putExtra("pagetype", pageType);
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    @Test
    public void okOpensTheActionsPage() throws Exception {
        AlertActivity alert = alert("1");
        assertEquals("Your points expire soon", ((TextView) alert.findViewById(R.id.alert_message)).getText().toString());
        alert.findViewById(R.id.alert_ok).performClick();

        Intent page = null;
        long end = System.currentTimeMillis() + 20000;
        while (page == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            page = Shadows.shadowOf(alert).getNextStartedActivity();
        }
        assertEquals(FC_2000_MemberCenterActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("member_center", page.getBundleExtra("bundledata").getString("treecode"));
        assertEquals("FC_2000", page.getBundleExtra("bundledata").getString("fccode"));
    }

    @Test
    public void anInformationOnlyAlertOpensNothing() throws Exception {
        AlertActivity alert = alert("2");
        alert.findViewById(R.id.alert_ok).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(alert).getNextStartedActivity());
    }
}
