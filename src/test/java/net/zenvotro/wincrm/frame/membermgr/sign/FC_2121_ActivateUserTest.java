/*
 * Robolectric tests of member activation against a StubServer, with the account singletons cleared
 * before each test. activate fills in the mobile MOBILE and either a given code or the code the
 * server issued. It then sets the password twice, taps activate and waits for the one-button
 * answer dialog. The tests check the server's activated flag and whether Jobs.login with the new
 * password returns 0.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * Activation of a member signed up in a store: the member gets a code for the mobile, sets a
 * password with it and logs in with that password; a wrong code leaves the member inactive.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2121_ActivateUserTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    /** The stand-in's member not yet activated. */
    private static final String MOBILE = "13500000000";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clearing both singletons lets the next getInstance calls start without a signed-in user
        // left over from an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Gets a code for the mobile (or types wrongCode), sets the password and taps activate. */
    private void activate(String wrongCode, String password) throws InterruptedException {
        FC_2121_ActivateUser screen = Robolectric.buildActivity(FC_2121_ActivateUser.class, new Intent())
                .setup().get();
        ((EditText) screen.findViewById(R.id.activate_tv_reg_phone)).setText(MOBILE);
        // A null wrongCode means the real code is requested and used.
        String code = wrongCode;
        if (code == null) {
            screen.findViewById(R.id.activate_btn_get_vcode).performClick();
            // The code is read from the server's private "smsCodes" map by reflection, keyed by
            // mobile; the loop keeps running tasks for up to 20000 ms until an entry for MOBILE
            // appears.
            Map<String, String> codes = ReflectionHelpers.getField(server.getData(), "smsCodes");
            for (long end = System.currentTimeMillis() + 20000; codes.get(MOBILE) == null && System.currentTimeMillis() < end; ) {
                Jobs.idle(0);
            }
            code = codes.get(MOBILE);
        }
        ((EditText) screen.findViewById(R.id.activate_edv_vcode)).setText(code);
        ((EditText) screen.findViewById(R.id.activate_edv_pwd)).setText(password);
        ((EditText) screen.findViewById(R.id.activate_edv_pwd_again)).setText(password);
        screen.findViewById(R.id.activate_btn_active).performClick();
        // the answer shows in a one-button dialog
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(ShadowDialog.getLatestDialog() instanceof BaseDialog); ) {
            Jobs.idle(0);
        }
    }

    @Test
    public void theActivatedMemberLogsInWithTheNewPassword() throws Exception {
        activate(null, "act2026");

        assertTrue(server.getData().findUser(MOBILE).activated);
        // Jobs.login returning 0 is taken as a successful login.
        assertEquals(0, Jobs.login(app, MOBILE, "act2026", 4));
    }

    @Test
    public void aWrongCodeLeavesTheMemberInactive() throws Exception {
        activate("1234", "act2026");

        assertFalse(server.getData().findUser(MOBILE).activated);
        // A wrong code leaves the member inactive, and the new password does not log in.
        assertFalse(0 == Jobs.login(app, MOBILE, "act2026", 4));
    }

    @Test
    public void differingPasswordsKeepActivateDisabled() throws Exception {
        FC_2121_ActivateUser screen = Robolectric.buildActivity(FC_2121_ActivateUser.class, new Intent())
                .setup().get();
        ((EditText) screen.findViewById(R.id.activate_tv_reg_phone)).setText(MOBILE);
        ((EditText) screen.findViewById(R.id.activate_edv_vcode)).setText("1234");
        ((EditText) screen.findViewById(R.id.activate_edv_pwd)).setText("act2026");
        ((EditText) screen.findViewById(R.id.activate_edv_pwd_again)).setText("act2027");

        // Nothing is tapped: the button must already be disabled while the two password fields
        // differ ("act2026" against "act2027").
        assertFalse(screen.findViewById(R.id.activate_btn_active).isEnabled());
    }
}
