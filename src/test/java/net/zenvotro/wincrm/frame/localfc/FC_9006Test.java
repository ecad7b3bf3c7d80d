/*
 * Checks that the Settings clear-cache node, run in place, removes both a log file and a cached
 * file. The test creates a log under StoragePaths.logsDir and a file in the app's external cache
 * directory. It runs the node through NaviEngine.doAction on a bare activity and asserts that both
 * files are gone right after the call, without draining any looper.
 */
package net.zenvotro.wincrm.frame.localfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.io.File;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Me > Settings > "Clear cache" runs FC_9006 in place: the cached files and logs are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_9006Test {

    /** The manifest's application, which the app finds by name only. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void clearCacheDeletesTheCachedFilesAndLogs() throws Exception {
        File log = new File(StoragePaths.logsDir, "crm.log");
        // mkdirs makes sure the logs directory exists so that createNewFile can succeed.
        // createNewFile returns false if the file is already there, which fails the test at once.
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        File cached = new File(app.getExternalCacheDir(), "page.html");
        assertTrue(cached.createNewFile());

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member_setting"), Jobs.node(app, "setting_clear_cache"), settings, null, null);

        assertFalse(log.exists());
        assertFalse(cached.exists());
    }
}
