/*
 * Drives the login screen under Robolectric against a StubServer started fresh for each test.
 * setUp repeats the app's start-up initialisation and clears the user and account singletons.
 * typeAndLogin builds the screen, fills both fields and clicks login. waitFor then polls through
 * Jobs.until until the screen either finishes or enables its login button again. The accepted
 * password must start another activity and leave the typed mobile as the current user. The
 * rejected one must start nothing, leave no current user and end with a visible dialog that is not
 * a ProgressDialog.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.Collections;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.config.WinConfig;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccount;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The login screen: the user types mobile and password and taps login; a right password opens
 * the main screen, a wrong one shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest {

    /** The app's config class (stores the signed-in user), reached by Class.forName only. */
    static final Class<?> APP_CONFIG = WinConfig.class;

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server instance.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // The account type is read from the app's own string resource and set before the login can
        // read or write any account.
        WinAccount.setAccountType(app.getString(R.string.account_type));
        // UserManager and WinAccountManager hold static singletons. Clearing them makes
        // getInstance build new ones for this test's application, so a user signed in by an
        // earlier test cannot satisfy or break this test's checks.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        // the platform lists the app's own task, with the login screen on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, LoginActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a LoginActivity through create, start and resume with the logintype extra set to 4,
     * types both fields and clicks the login button. It returns right after the click, while the
     * server call may still be running, so callers must wait before checking anything.
     */
    private LoginActivity typeAndLogin(String mobile, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("logintype", 4)).setup().get();
        ((EditText) screen.findViewById(R.id.login_id)).setText(mobile);
        ((EditText) screen.findViewById(R.id.login_pwd)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        return screen;
    }

    /**
     * finishing selects the outcome awaited. With true it waits for isFinishing. With false it
     * waits for the login button to be enabled again. Jobs.until fails with the matching message
     * if that never happens.
     */
    private void waitFor(final LoginActivity screen, final boolean finishing) throws Exception {
        Jobs.until(finishing ? "login screen not closed" : "login button not enabled again", new Jobs.Condition() {
            public boolean holds() {
                return finishing ? screen.isFinishing() : screen.findViewById(R.id.login_btn).isEnabled();
            }
        });
    }

    @Test
    public void theRightPasswordOpensTheMainScreen() throws Exception {
        LoginActivity screen = typeAndLogin("13800000000", "123456");
        waitFor(screen, true);

        // getNextStartedActivity returns the intent of an activity the screen started, or null, so
        // this checks only that some activity was started, not which one.
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // setUp cleared the UserManager singleton, so only this test's login can have set a
        // current user with this mobile.
        assertEquals("13800000000", UserManager.getInstance(app).getCurrentUser().getMobile());
    }

    @Test
    public void aWrongPasswordShowsTheMessageAndStays() throws Exception {
        LoginActivity screen = typeAndLogin("13800000000", "000000");
        waitFor(screen, false);

        assertNull(shadowOf(screen).getNextStartedActivity());
        // getLatestDialog returns the last dialog Robolectric saw created. The ProgressDialog
        // check makes sure it is the message and not a waiting indicator left on screen.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        assertTrue(shown.isShowing());
        assertFalse(shown instanceof ProgressDialog);
        assertNull(UserManager.getInstance(app).getCurrentUser());
    }
}
