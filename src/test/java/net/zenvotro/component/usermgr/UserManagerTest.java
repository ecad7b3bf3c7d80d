/*
 * Drives UserManager's sign-in and account calls against a StubServer started fresh for each test,
 * and checks both the server's error codes and what UserManager then holds as the current user.
 * Each request takes an Answer callback, and Answer.await polls until that callback has fired, so
 * every test reads as a straight sequence of request-then-check. setUp rebuilds the network layer
 * and clears the manager singletons before each test. That keeps a login from one test from
 * leaking into the next.
 */
package net.zenvotro.component.usermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import net.zenvotro.config.WinConfig;
import net.zenvotro.stubserver.CrmHandlers;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccount;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sign-in and account through UserManager, as the sign screens call it, against the stand-in
 * server: login, registration with an SMS code, forgotten password, logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserManagerTest {

    /**
     * The account these tests expect the StubServer to know already, with this password; login
     * succeeds only with this pair.
     */
    private static final String MOBILE = "13800000000";
    private static final String PASSWORD = "123456";

    /**
     * The app's config class, which stores the signed-in user; UserManager reaches it by
     * Class.forName only, so the test names it to have it built.
     */
    static final Class<?> APP_CONFIG = WinConfig.class;

    /**
     * Started in setUp and stopped in tearDown, so every test talks to a server with fresh data.
     */
    private StubServer server;
    private Application app;
    /**
     * Built in setUp only after its static instance has been cleared, so it never carries a
     * signed-in user over from another test.
     */
    private UserManager users;

    /** What a UserCallback got. */
    private static class Answer implements UserCallback {
        /**
         * Volatile so the polling loop in await sees the write even if onResult runs on another
         * thread. Because it is written after response and message, seeing true also makes those
         * two fields visible.
         */
        volatile boolean done;
        ResponseParser response;
        String message;

        /**
         * The third argument is ignored; the tests only check the parsed response.
         */
        @Override
        public void onResult(ResponseParser response, String message, Object extra) {
            this.response = response;
            this.message = message;
            done = true;
        }

        /**
         * Blocks until onResult has run, failing with the given message if Jobs.until gives up. It
         * returns this so a call can be chained, as in badCode.await().response.
         */
        Answer await() throws Exception {
            Jobs.until("no answer from the stand-in server", new Jobs.Condition() {
                public boolean holds() {
                    return done;
                }
            });
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must run before any request, because UserManager's calls go to this server.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        WinAccount.setAccountType(app.getString(R.string.account_type));
        // the managers are process singletons: a fresh process for each test
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        // Cleared together with UserManager's instance, so the account layer also starts with no
        // stored account.
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        // Called after both resets, so it builds a new manager over the state cleared above.
        users = UserManager.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Answer login(String mobile, String password) throws Exception {
        Answer answer = new Answer();
        // The trailing 4 is passed through as UserManager takes it; the helper returns only once
        // the answer has arrived.
        users.requestLoginByMode(mobile, password, answer, 4);
        return answer.await();
    }

    private String smsCode(String mobile) throws Exception {
        Answer code = new Answer();
        // Requests an SMS code for the number and takes it from the response's JSON content field
        // "smsCode". The helper asserts error 0 first, so a failed request stops the test here.
        users.requestByCode(mobile, 1, code);
        code.await();
        assertEquals(0, code.response.error);
        return new JSONObject(code.response.content).getString("smsCode");
    }

    @Test
    public void loginWithTheRightPasswordSignsTheUserIn() throws Exception {
        // A wrong password must leave nobody signed in, which the two checks after it confirm
        // before the right password is tried.
        Answer wrong = login(MOBILE, "654321");
        assertEquals(CrmHandlers.ERR_PASSWORD, wrong.response.error);
        assertNull(users.getCurrentUser());
        assertFalse(users.isLoggedIn(false));

        Answer right = login(MOBILE, PASSWORD);
        assertEquals(0, right.response.error);
        assertTrue(users.isLoggedIn(false));
        assertEquals(MOBILE, users.getCurrentUser().getMobile());
    }

    @Test
    public void anUnknownUserIsRefused() throws Exception {
        // A number the server has no account for; the error differs from a wrong password.
        Answer answer = login("13700000000", PASSWORD);
        assertEquals(CrmHandlers.ERR_NO_USER, answer.response.error);
        assertNull(users.getCurrentUser());
    }

    @Test
    public void registrationNeedsTheSmsCodeAndThenTheNewUserCanLogIn() throws Exception {
        String mobile = "13611112222";
        String code = smsCode(mobile);

        Answer badCode = new Answer();
        // Picks a code sure to differ from the real one: if the server sent "000000" it sends
        // "111111", otherwise "000000". So this attempt always fails on the code.
        users.requestRegistration(mobile, null, "secret1", "000000".equals(code) ? "111111" : "000000",
                "", "", "", "", badCode);
        assertEquals(CrmHandlers.ERR_SMS_CODE, badCode.await().response.error);

        Answer registered = new Answer();
        users.requestRegistration(mobile, null, "secret1", code, "", "", "", "", registered);
        assertEquals(0, registered.await().response.error);

        Answer again = new Answer();
        // A fresh code is fetched so the only reason left for refusal is that the number was
        // registered by the call just before.
        users.requestRegistration(mobile, null, "secret1", smsCode(mobile), "", "", "", "", again);
        assertEquals(CrmHandlers.ERR_USER_EXISTS, again.await().response.error);

        // Logging in with the password given at registration proves the new account was stored.
        assertEquals(0, login(mobile, "secret1").response.error);
        assertEquals(mobile, users.getCurrentUser().getMobile());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
        Answer reset = new Answer();
        // Reset by SMS code needs no signed-in user, only the number and a code just issued for
        // it.
        users.requestModifyPassword(MOBILE, smsCode(MOBILE), "new-secret", reset);
        assertEquals(0, reset.await().response.error);

        // The old password must now fail with the password error and the new one succeed.
        assertEquals(CrmHandlers.ERR_PASSWORD, login(MOBILE, PASSWORD).response.error);
        assertEquals(0, login(MOBILE, "new-secret").response.error);
    }

    @Test
    public void theSignedInUserChangesThePasswordOnlyWithTheOldOne() throws Exception {
        // requestChangeAccount acts on the signed-in user, so a login comes first.
        assertEquals(0, login(MOBILE, PASSWORD).response.error);

        Answer wrongOld = new Answer();
        users.requestChangeAccount("999999", "changed-1", wrongOld);
        // Only a non-zero error is required here, not a particular code.
        assertTrue(wrongOld.await().response.error != 0);

        Answer changed = new Answer();
        users.requestChangeAccount(PASSWORD, "changed-1", changed);
        assertEquals(0, changed.await().response.error);

        // As after a reset, the old password now fails and the new one works.
        assertEquals(CrmHandlers.ERR_PASSWORD, login(MOBILE, PASSWORD).response.error);
        assertEquals(0, login(MOBILE, "changed-1").response.error);
    }

    @Test
    public void logoutForgetsTheUserAndTellsTheApp() throws Exception {
        assertEquals(0, login(MOBILE, PASSWORD).response.error);
        assertNotNull(users.getCurrentUser());

        // Checked before logout so the null checks afterwards show logout removed it, rather than
        // it never being set.
        assertNotNull(users.getCachedAccount());
        users.forceLogout(app);

        assertNull(users.getCurrentUser());
        // the account kept for the article and comment pages goes too
        assertNull(users.getCachedAccount());
        assertFalse(users.isLoggedIn(false));
        // Robolectric records every broadcast the app sent. The last one is taken because earlier
        // steps may have sent others.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("net.zenvotro.action.ACTION_FORCE_LOGOUT", sent.get(sent.size() - 1).getAction());
    }
}
