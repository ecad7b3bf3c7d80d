package net.zenvotro.wincrm.frame.membermgr.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.Collections;
import java.util.Map;

import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.navi.ResponseParser;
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
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FC_2142_ForgetPassword.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The code the stand-in sent to the mobile by SMS, once sent. */
    private String smsCode() {
        Map<String, String> codes = ReflectionHelpers.getField(server.getData(), "smsCodes");
        return codes.get(MOBILE);
    }

    private static void idleUntil(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(millis);
    }

    /** The error of a login with mobile and password, as the login pages send it. */
    private int loginError(String password) throws InterruptedException {
        final int[] error = {-1};
        UserManager.getInstance(app).login(MOBILE, password, new UserCallback() {
            @Override
            public void onResult(ResponseParser response, String message, Object data) {
                error[0] = response.error;
            }
        }, 4);
        for (long end = System.currentTimeMillis() + 20000; error[0] == -1 && System.currentTimeMillis() < end; ) {
            idleUntil(10);
        }
        return error[0];
    }

    private FC_2142_ForgetPassword fillIn(String code, String password) throws InterruptedException {
        FC_2142_ForgetPassword screen = Robolectric.buildActivity(FC_2142_ForgetPassword.class, new Intent())
                .setup().get();
        ((EditText) screen.findViewById(R.id.forget_pwd_edv_phone)).setText(MOBILE);
        if (code == null) {
            screen.findViewById(R.id.forget_pwd_btn_get_vcode).performClick();
            for (long end = System.currentTimeMillis() + 20000; smsCode() == null && System.currentTimeMillis() < end; ) {
                idleUntil(10);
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
        FC_2142_ForgetPassword screen = fillIn(null, "new2026");
        for (long end = System.currentTimeMillis() + 20000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            idleUntil(10);
        }

        assertTrue("reset not done", screen.isFinishing());
        assertEquals(0, loginError("new2026"));
        assertFalse(0 == loginError("123456"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        FC_2142_ForgetPassword screen = fillIn("1234", "new2026");
        for (long end = System.currentTimeMillis() + 20000; ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; ) {
            idleUntil(10);
        }

        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, loginError("123456"));
    }
}
