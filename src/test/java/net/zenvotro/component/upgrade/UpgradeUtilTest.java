/*
 * Drives UpgradeUtil.checkUpgradeInBg from a plain activity against the stub server and checks the
 * dialog that follows the one shown while the request runs. checkShowsAfterAnswer takes the latest
 * dialog right after the call as the waiting dialog, then polls until a different dialog appears
 * and checks that it shows the expected text. The tests cover three cases: a newer version offered
 * and downloaded once the right-hand button is clicked, the same offer when the installed version
 * name is "0.11.0", and the message ErrorCodes gives for -1 when the server is down.
 */
package net.zenvotro.component.upgrade;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import java.io.File;

import net.zenvotro.component.R;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Check for updates" asks the server (301) for the app's newest version; the stand-in's is newer
 * than the app, so it is offered, and once the user agrees its package is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeUtilTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // The cache directories are created up front, so the downloaded package has a place to go.
        CacheDirs.createCacheDirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void checkShowsAfterAnswer(String text) throws Exception {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        new UpgradeUtil(settings).checkUpgradeInBg();
        // Captured straight after the call, this is the dialog shown while the server is being
        // asked.
        final Dialog waiting = ShadowDialog.getLatestDialog();

        Jobs.until("no answer dialog", new Jobs.Condition() {
            public boolean holds() {
                // The dialogs are compared by identity, so the answer is any dialog other than the
                // waiting one.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != waiting;
            }
        });
        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(answer.isShowing());
        assertTrue("dialog does not say: " + text, Jobs.texts(answer.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        checkShowsAfterAnswer("Version 1.1.0: faster scanning and a new mall");
        // the user agrees: the new version's package comes from the server
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        final String url = "http://127.0.0.1:" + server.getPort() + "/box/download/wincrm-1.1.0.apk";
        Jobs.until("the new version was not downloaded", new Jobs.Condition() {
            public boolean holds() {
                // The download is found by its URL. The check passes once its file exists with at
                // least one byte.
                DownloadTask task = DownloadManager.getInstance(RuntimeEnvironment.getApplication()).findTask(url);
                return task != null && new File(task.getFilePath()).length() > 0;
            }
        });
    }

    @Test
    public void newerVersionIsOfferedOverAnInstalledMinorVersionAboveNine() throws Exception {
        // Sets the installed version name. 1.1.0 must still be offered, which holds when the parts
        // are compared as numbers, since 11 is greater than 9 but 1 is greater than 0.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.11.0";
        checkShowsAfterAnswer("Version 1.1.0: faster scanning and a new mall");
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        server.stop();
        checkShowsAfterAnswer(net.zenvotro.winbase.errors.messages.ErrorCodes.getErrorMessage(-1));
    }
}
