/*
 * Robolectric tests of the forgot-password screen against a StubServer, with the account
 * singletons cleared before each test. fillIn types the mobile and either a given code or the one
 * the server issued. It then sets the new password twice, taps confirm and returns without
 * waiting. Each test then waits through Jobs.until before checking which passwords Jobs.login
 * accepts, with 0 taken as success.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.usermgr.UserManager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Forgot password: the member gets a code for the registered mobile, sets a new password with it
 * and logs in with that password; a wrong code is refused and the old password stays.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2142_ForgetPasswordTest {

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

    /** The code the stand-in sent to the mobile by SMS, once sent. */
    private String smsCode() {
        // The map is read afresh on each call, so the polling loop in fillIn sees a code once the
        // server stores it.
        Map<String, String> codes = ReflectionHelpers.getField(server.getData(), "smsCodes");
        return codes.get(MOBILE);
    }

    private FC_2142_ForgetPassword fillIn(String code, String password) throws InterruptedException {
        FC_2142_ForgetPassword screen = Robolectric.buildActivity(FC_2142_ForgetPassword.class, new Intent())
                .setup().get();
        ((EditText) screen.findViewById(R.id.forget_pwd_edv_phone)).setText(MOBILE);
        // A null code means one is requested and the issued one is used; the loop runs tasks for
        // up to 20000 ms until it appears.
        if (code == null) {
            screen.findViewById(R.id.forget_pwd_btn_get_vcode).performClick();
            for (long end = System.currentTimeMillis() + 20000; smsCode() == null && System.currentTimeMillis() < end; ) {
                Jobs.idle(0);
            }
            code = smsCode();
        }
        ((EditText) screen.findViewById(R.id.forget_pwd_edv_vcode)).setText(code);
        ((EditText) screen.findViewById(R.id.forget_pwd_edv_pwd)).setText(password);
        ((EditText) screen.findViewById(R.id.forget_pwd_edv_pwd_again)).setText(password);
        screen.findViewById(R.id.forget_pwd_btn_confirm).performClick();
        return screen;
    }

    @Test
    public void theNewPasswordLogsInAndTheOldOneIsRefused() throws Exception {
        final FC_2142_ForgetPassword screen = fillIn(null, "new2026");
        // The screen finishing marks the reset as done.
        Jobs.until("reset not done", new Jobs.Condition() {
            public boolean holds() {
                return screen.isFinishing();
            }
        });

        assertEquals(0, Jobs.login(app, MOBILE, "new2026", 4));
        // After the reset, "new2026" logs in and the former "123456" no longer does.
        assertFalse(0 == Jobs.login(app, MOBILE, "123456", 4));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        FC_2142_ForgetPassword screen = fillIn("1234", "new2026");
        // A toast is the only sign of the refusal waited for here; the screen staying open and the
        // old password still logging in confirm it.
        Jobs.until("wrong code not refused", new Jobs.Condition() {
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        assertFalse(screen.isFinishing());
        assertEquals(0, Jobs.login(app, MOBILE, "123456", 4));
    }

    @Test
    public void theConfirmIsLabelledOk() {
        // the label the screen records with the confirm tap
        assertEquals("Ok", FeedbackMessages.getMessage("FC-2142-Ok"));
    }
}
