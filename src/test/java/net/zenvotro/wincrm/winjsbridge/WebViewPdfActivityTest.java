/*
 * Drives the web bridge's preview action at a StubServer address that serves no file. It checks
 * that the page this opens is WebViewPdfActivity, that its loading dialog shows at once, and that
 * it ends with exactly two toasts, the last being the failure text, with the dialog closed. setUp
 * starts the server and calls AppContext.init and Jobs.runningTask with the application before
 * each test, and tearDown stops the server. The run helper turns real waiting into repeated
 * main-looper idling, so results that background work posts to the main thread get delivered.
 */
package net.zenvotro.wincrm.winjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.winwebaction.webaction.preview;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A web page's "preview" action of a pdf at a web address opens the pdf page, which downloads
 * the file under its loading dialog and says how the download went.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewPdfActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so each test's server is stopped before
        // the next one starts its own.
        server.stop();
    }

    /** Lets the main looper and its clock run for about the given time. */
    private static void run(long millis) throws InterruptedException {
        // A do-while, so even run(0) makes one idle pass over the main looper.
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass advances the looper by 100 ms of scheduled time, so delayed posts fall due
            // quickly. The 10 ms sleep gives other threads time to post their results.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void aFailedDownloadIsTriedOnceMoreThenReported() throws Exception {
        // an address the server has no file for
        String url = "http://127.0.0.1:" + server.getPort() + "/page/no-such.pdf";
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The JSON argument carries the URL and the type pdf under getInterfaceInfo. The page
        // started from the host activity is recorded on the application's shadow, and the next
        // line reads it from there.
        new preview().execute(page, "preview", "{\"getInterfaceInfo\":[\"" + url + "\",\"pdf\"]}", null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewPdfActivity.class.getName(), intent.getComponent().getClassName());

        // setup runs the page through its lifecycle, so the dialog must already be showing before
        // any looper time passes.
        Robolectric.buildActivity(WebViewPdfActivity.class, intent).setup();
        assertTrue("no loading dialog", ShadowDialog.getLatestDialog().isShowing());
        // Polls until two toasts have been shown or Jobs.WAIT ms have passed. The deadline stops a
        // hung download from blocking the test, and if it runs out, the assertions below fail.
        for (long end = System.currentTimeMillis() + Jobs.WAIT; ShadowToast.shownToastCount() < 2 && System.currentTimeMillis() < end; ) {
            run(0);
        }
        assertEquals("下载失败！", ShadowToast.getTextOfLatestToast());
        assertFalse("loading dialog still shown", ShadowDialog.getLatestDialog().isShowing());
        // no third download follows
        run(3000);
        // With 3 s more looper time gone, the count must still be 2. A third toast would mean the
        // page reported another download.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
