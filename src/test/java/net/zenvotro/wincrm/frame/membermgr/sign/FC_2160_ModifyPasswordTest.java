/*
 * Robolectric tests of the modify-password screen against a StubServer, with the account
 * singletons cleared before each test. modify logs in with "123456", fills the old password and
 * the new one twice, taps modify and waits for the answer dialog. Afterwards the tests check
 * whether the member is still signed in and which password Jobs.login accepts, with 0 taken as
 * success.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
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
 * Modify password (Me > Settings > Modify password): the member types the old password and a new
 * one twice; the new one logs in and the old one is refused. A wrong old password changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2160_ModifyPasswordTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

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

    private void modify(String oldPassword, String newPassword) throws InterruptedException {
        // The screen needs a signed-in member, so the login must succeed before it opens.
        assertEquals(0, Jobs.login(app, MOBILE, "123456", 4));
        FC_2160_ModifyPassword screen = Robolectric.buildActivity(FC_2160_ModifyPassword.class, new Intent())
                .setup().get();
        ((EditText) screen.findViewById(R.id.modify_pwd_edv_old_pwd)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.modify_pwd_edv_pwd1)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.modify_pwd_edv_pwd2)).setText(newPassword);
        screen.findViewById(R.id.modify_pwd_btv_modify).performClick();
        // the answer shows in a one-button dialog
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (!(ShadowDialog.getLatestDialog() instanceof BaseDialog)
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog2); ) {
            Jobs.idle(0);
        }
    }

    @Test
    public void theNewPasswordLogsInAndTheOldOneIsRefused() throws Exception {
        modify("123456", "pass789");

        // A successful change signs the member out.
        assertNull("logged out after the change", UserManager.getInstance(app).getCurrentUser());
        assertEquals(0, Jobs.login(app, MOBILE, "pass789", 4));
        assertFalse(0 == Jobs.login(app, MOBILE, "123456", 4));
    }

    @Test
    public void aWrongOldPasswordChangesNothing() throws Exception {
        // With the wrong old password "654321", the member stays signed in, "pass789" is refused
        // and "123456" still works.
        modify("654321", "pass789");

        assertNotNull(UserManager.getInstance(app).getCurrentUser());
        assertFalse(0 == Jobs.login(app, MOBILE, "pass789", 4));
        assertEquals(0, Jobs.login(app, MOBILE, "123456", 4));
    }
}
