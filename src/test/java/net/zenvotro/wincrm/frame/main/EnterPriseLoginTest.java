/*
 * Checks the channel login page. setUp clears the UserManager and WinAccountManager singletons so
 * each test starts signed out, and calls Jobs.runningTask. typeAndLogin asks NaviEngine to jump to
 * login from a bare activity, asserts that the started intent targets EnterPriseLogin, and builds
 * that screen from the intent. It then types a mobile number and password, clicks login, and pumps
 * the looper until the screen finishes, a result dialog appears or 20 seconds pass. The account
 * test instead binds AuthenticateService and calls addAccount on its binder directly.
 */
package net.zenvotro.wincrm.frame.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import net.zenvotro.component.authenticator.AuthenticateService;
import net.zenvotro.component.naviengine.NaviEngine;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The channel's own login page, opened as the app opens its login: it signs in as the member whose
 * mobile and password are typed, and refuses a wrong password; adding the app's account in the
 * system settings opens it too.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterPriseLoginTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Setting the static instance fields to null through reflection drops any user or account
        // kept from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EnterPriseLogin typeAndLogin(String password) throws InterruptedException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The test checks only which activity the resulting intent names, not what the type
        // argument 1 changes.
        NaviEngine.doJumpToLogin(caller, 1);
        Intent login = Shadows.shadowOf(caller).getNextStartedActivity();
        assertEquals(EnterPriseLogin.class.getName(), login.getComponent().getClassName());

        EnterPriseLogin screen = Robolectric.buildActivity(EnterPriseLogin.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.input_name)).setText("13800000000");
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        screen.findViewById(R.id.login).performClick();
        // A ProgressDialog2 as the latest dialog does not end the wait. Any other BaseDialog does,
        // as does the screen finishing or the 20-second limit.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !screen.isFinishing()
                && (!(ShadowDialog.getLatestDialog() instanceof BaseDialog)
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog2); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return screen;
    }

    @Test
    public void theTypedMemberSignsIn() throws Exception {
        EnterPriseLogin screen = typeAndLogin("123456");

        // Finishing the screen is the success signal, and the current user's mobile number must
        // match the one typed.
        assertTrue(screen.isFinishing());
        assertEquals("13800000000", UserManager.getInstance(app).getCurrentUser().getMobile());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        EnterPriseLogin screen = typeAndLogin("000000");

        // With a wrong password the screen stays open, the latest dialog is showing and no current
        // user is stored.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(UserManager.getInstance(app).getCurrentUser());
    }

    @Test
    public void addingAnAccountInSettingsOpensTheLogin() throws Exception {
        // AbstractAccountAuthenticator checks that the caller holds ACCOUNT_MANAGER before each
        // call, so the permission is granted first.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The one-element array lets the anonymous response hand its Bundle back to the test. It
        // is read right after addAccount returns, so the result has to be delivered during that
        // call.
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticateService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
                .addAccount(new IAccountAuthenticatorResponse.Stub() {
                    public void onResult(Bundle value) {
                        answer[0] = value;
                    }

                    public void onRequestContinued() {
                    }

                    public void onError(int errorCode, String errorMessage) {
                    }
                }, app.getString(R.string.account_type), null, null, new Bundle());

        // The authenticator returns the login intent under KEY_INTENT, which is how it asks the
        // system to start an activity.
        Intent login = answer[0].getParcelable(AccountManager.KEY_INTENT);
        // the system starts the intent's activity; a component that is no activity resolves to none
        assertEquals(EnterPriseLogin.class.getName(),
                app.getPackageManager().resolveActivity(login, 0).activityInfo.name);
        // Using -1 as the default makes a missing logintype extra fail the check against 4.
        assertEquals(4, login.getIntExtra("logintype", -1));
    }
}
