/*
 * Runs the change-mobile screen against a StubServer. It logs in, asks for a code for the current
 * number and reads the code the server issued from its smsCodes map. It then enters that code with
 * a new number and confirms. Polling until a BaseDialog shows marks the reply. Both the server's
 * profile and the local current user must then carry the new number.
 */
package net.zenvotro.wincrm.frame.secrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Change of mobile: the member gets a code on the own number and binds a new number with it.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2207_ActivityTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    /**
     * Number of the test account the server knows, also the key into smsCodes.
     */
    private static final String MOBILE = "13800000000";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theCodeOnTheOwnNumberBindsTheNewOne() throws Exception {
        Jobs.login(app, MOBILE, "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());

        FC_2207_Activity screen = Robolectric.buildActivity(FC_2207_Activity.class, new Intent()).setup().get();
        screen.findViewById(R.id.getcheckcode).performClick();
        // The server keeps issued codes in a private map, read by reflection; the map itself is
        // returned, so later checks see new entries.
        Map<String, String> codes = ReflectionHelpers.getField(server.getData(), "smsCodes");
        // Allows up to 20 seconds for the code request to reach the server and a code to be stored
        // under this number.
        for (long end = System.currentTimeMillis() + 20000; codes.get(MOBILE) == null && System.currentTimeMillis() < end; ) {
            Jobs.idle(0);
        }
        ((EditText) screen.findViewById(R.id.checkcode)).setText(codes.get(MOBILE));
        ((EditText) screen.findViewById(R.id.newmobilenum)).setText("13600000000");
        screen.findViewById(R.id.confirmbtn).performClick();
        // A BaseDialog as the latest dialog marks the confirm reply; until then, or for 20
        // seconds, the loop keeps idling.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(ShadowDialog.getLatestDialog() instanceof BaseDialog); ) {
            Jobs.idle(0);
        }

        // The server record is still found by the old number, while its profile's mobile field
        // must hold the new one.
        assertEquals("13600000000", server.getData().findUser(MOBILE).profile.optString("mobile"));
        assertEquals("13600000000", UserManager.getInstance(app).getCurrentUser().getMobile());
    }
}
