/*
 * Tests UserPointSync against a local StubServer. A point queued with addPoint stays queued until
 * a sync succeeds for a signed-in member. A successful sync raises the member's total on the
 * server by one per point and records the content in the user's table in "scaner.db". setUp starts
 * the server, runs the app's start-up initialisation, and clears the UserManager and
 * WinAccountManager singletons, so no sign-in carries over between tests. The Done helper turns
 * each callback into a value a test can wait for. The second test checks that a point added while
 * a sync is in flight is sent by the next sync, not by the running one.
 */
package net.zenvotro.component.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.config.WinConfig;
import net.zenvotro.stubserver.CrmData;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccount;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.callback2.BooleanCallback;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.storage.KeyValueDatabase;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Points: points the app earns are queued by UserPointSync and sent to the server, which adds
 * them to the member's total; a sent point marks its content as read in the user's scan records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPointSyncTest {

    /** The app's config class (stores the signed-in user), reached by Class.forName only. */
    static final Class<?> APP_CONFIG = WinConfig.class;

    private StubServer server;
    private Application app;

    /** What a BooleanCallback / UserCallback got. */
    private static class Done implements BooleanCallback, UserCallback {
        /**
         * done is volatile because callbacks may arrive on another thread while await polls it. ok
         * and error are written before done is set, so a reader that sees done as true also sees
         * them.
         */
        volatile boolean done;
        boolean ok;
        int error;

        @Override
        public void onComplete(boolean ret, String msg) {
            ok = ret;
            done = true;
        }

        @Override
        public void onResult(ResponseParser response, String message, Object extra) {
            // Only the error code is kept; the login checks expect 0.
            error = response.error;
            done = true;
        }

        /**
         * Returns this, so a caller can write done.await().ok on one line.
         */
        Done await() throws Exception {
            Jobs.until("no answer", new Jobs.Condition() {
                public boolean holds() {
                    return done;
                }
            });
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // The account type comes from the app's resources and is set before any account lookups.
        WinAccount.setAccountType(app.getString(R.string.account_type));
        // Both singletons are reset by reflection, so a user signed in by an earlier test cannot
        // make the first sync succeed.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts a sync, blocks until its callback, and returns the callback's result.
     */
    private boolean sync() throws Exception {
        Done done = new Done();
        UserPointSync.syncPoints(done, app);
        return done.await().ok;
    }

    @Test
    public void queuedPointsReachTheServerOnceSignedIn() throws Exception {
        // member is the server's own record, so reading member.points later shows what the server
        // added.
        CrmData.User member = server.getData().findUser("13800000000");
        int before = member.points;
        M429UserPoint read = new M429UserPoint("read", "article-7", "", "");
        // contentId is set explicitly because the scan record checked later is keyed by
        // "article-7".
        read.contentId = "article-7";
        UserPointSync.addPoint(read);

        // not signed in: the server refuses, the point stays queued
        assertFalse(sync());
        assertEquals(before, member.points);

        Done login = new Done();
        // Signs in the same member whose total is being watched.
        UserManager.getInstance(app).requestLoginByMode("13800000000", "123456", login, 4);
        assertEquals(0, login.await().error);

        assertTrue(sync());
        assertEquals(before + 1, member.points);
        String userId = UserManager.getInstance(app).getCurrentUser().getUserId();
        KeyValueDatabase records = new KeyValueDatabase(app, "scaner.db");
        // The scan-record table is named "db_" plus the signed-in user's id. The entry for the
        // sent point's content must hold "0".
        assertEquals("0", records.getTable("db_" + userId).get("article-7"));
        records.close();

        // nothing left to send
        assertTrue(sync());
        assertEquals(before + 1, member.points);
    }

    @Test
    public void aPointEarnedWhileASyncRunsIsSentByTheNextSync() throws Exception {
        Done login = new Done();
        UserManager.getInstance(app).requestLoginByMode("13800000000", "123456", login, 4);
        assertEquals(0, login.await().error);
        CrmData.User member = server.getData().findUser("13800000000");
        int before = member.points;
        UserPointSync.addPoint(new M429UserPoint("read", "article-8", "", ""));

        Done first = new Done();
        // Not awaited yet, so the next addPoint happens while this sync is still running.
        UserPointSync.syncPoints(first, app);
        // earned before the server has answered the first sync
        UserPointSync.addPoint(new M429UserPoint("read", "article-9", "", ""));
        assertTrue(first.await().ok);
        // Only article-8 was counted, so a point added during a sync is not taken into that sync.
        assertEquals(before + 1, member.points);

        assertTrue(sync());
        // The next sync sends article-9, giving a total of two points above the baseline.
        assertEquals(before + 2, member.points);
    }
}
