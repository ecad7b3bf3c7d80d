/*
 * Exercises the download center against a StubServer with a plain Application. setUp nulls the
 * static instance of five download, box and sync singletons, runs the network layer's init calls,
 * creates the cache directories and configures the image loader, so each test starts with fresh
 * managers. The first test starts DownloadService, reaches the download center from the articles
 * list, presses Refresh, and waits up to 30 s for one resource-downloaded broadcast whose "path"
 * exists. The second checks that closing the center removes its DownloadManager listener. The
 * third serves a download slowly, toggles pause and resume from the detail screen and the list,
 * and checks the final task state.
 */
package net.zenvotro.wincrm.frame.downloadui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.download.notification.ProgressNotifier;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.sync.SyncHandler;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.activity.FC_4210_ContentMgrActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Articles &gt; Download center &gt; Refresh asks the server's navigation, its action
 * config and the download list of the configured categories; the resource is downloaded and unpacked.
 * A closed download center no longer listens to the download manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadActivityV2Test {

    private StubServer server;
    private Application app;
    /** Lets a download held halfway by a slow server go on. */
    private final CountDownLatch slowDownloadGoesOn = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // process-wide singletons: a new test is a new device
        for (Class<?> c : new Class<?>[] {DownloadManager.class, DownloadDatabase.class, SyncHandler.class,
                BoxManager.class, ProgressNotifier.class}) {
            // Each listed class must declare a static field named instance; ReflectionHelpers
            // throws if one does not.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        CacheDirs.createCacheDirs();
        // Universal Image Loader refuses display calls until it is initialised, so a default
        // configuration is installed before any screen is built.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a slow download still held by the
        // server is let go even when the test ended early or never reached it.
        slowDownloadGoesOn.countDown();
        server.stop();
    }

    @Test
    public void refreshDownloadsAndUnpacksTheServersResource() throws Exception {
        // The service is created and started before the center is opened, and is destroyed at the
        // end of the test.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        final List<Intent> unpacked = new ArrayList<Intent>();
        // Records every resource-downloaded broadcast. Delivery happens on the main looper, which
        // the test thread itself idles, so the list is only touched on that thread.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unpacked.add(intent);
            }
        }, new IntentFilter(DownloadActions.getResDownloadedAction()));

        Intent articles = new Intent(app, FC_4210_ContentMgrActivity.class);
        // The articles screen is given its node as a Bundle under "bundledata" that carries the
        // treecode home_articles.
        Bundle node = new Bundle();
        node.putString("treecode", "home_articles");
        articles.putExtra("bundledata", node);
        Activity list = Robolectric.buildActivity(FC_4210_ContentMgrActivity.class, articles).setup().get();
        list.findViewById(R.id.fs_dld_center).performClick();
        Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(DownloadActivityV2.class.getName(), opened.getComponent().getClassName());

        Activity center = Robolectric.buildActivity(DownloadActivityV2.class, opened).setup().get();
        // the title bar's right button, labelled Refresh while nothing is listed
        center.findViewById(R.id.rightbtn).performClick();
        // Polls for up to 30 000 ms. Each pass idles the main looper so posted broadcasts are
        // delivered, then sleeps 20 ms so background download threads can progress, and the assert
        // below fails if nothing arrived in time.
        long end = System.currentTimeMillis() + 30000;
        while (unpacked.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, unpacked.size());
        assertTrue(new File(unpacked.get(0).getStringExtra("path")).exists());
        service.destroy();
    }

    @Test
    public void aClosedDownloadCenterNoLongerListensToTheDownloads() throws Exception {
        ActivityController<DownloadActivityV2> center = Robolectric.buildActivity(DownloadActivityV2.class,
                new Intent(app, DownloadActivityV2.class)).setup();
        // setup registers the center with the download manager, so exactly one listener nested in
        // DownloadActivityV2 is expected.
        assertEquals(1, centerListeners());
        // the user leaves the screen with the title bar's back button
        center.get().findViewById(R.id.back).performClick();
        assertTrue(center.get().isFinishing());
        // The back button only marks the activity finishing, so pause, stop and destroy are driven
        // explicitly to run the teardown that must drop the listener.
        center.pause().stop().destroy();
        assertEquals(0, centerListeners());
    }

    @Test
    public void aResumedDownloadPausedAgainCanBeResumed() throws Exception {
        // a slow network: three quarters of the app come at once, the rest only later
        byte[] apk = new byte[1024 * 1024];
        Jobs.serveSlowly(server, "/box/download/slow.apk", apk, apk.length / 4 * 3, slowDownloadGoesOn);
        final String url = "http://127.0.0.1:" + server.getPort() + "/box/download/slow.apk";
        // as the app store's Download button starts an app's download
        DownloadManager.getInstance(app).createPendingTask(url, 0, null);
        // Waiting for a task with bytes received means the download is under way and held partway
        // when the center opens.
        Jobs.until("nothing downloaded", new Jobs.Condition() {
            public boolean holds() {
                DownloadTask task = DownloadManager.getInstance(app).findTask(url);
                return task != null && task.getCurrentBytes() > 0;
            }
        });
        DownloadActivityV2 center = Robolectric.buildActivity(DownloadActivityV2.class,
                new Intent(app, DownloadActivityV2.class)).setup().get();
        Jobs.waitFor(center, "Waiting");
        // the row's detail screen pauses it
        ListView list = center.getListView();
        // Clicking the first row starts the detail screen. That started intent is then taken from
        // the center's shadow to build DownloadDetailActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = Robolectric.buildActivity(DownloadDetailActivity.class,
                Shadows.shadowOf(center).getNextStartedActivity()).setup().get();
        Jobs.waitFor(detail, "Pause");
        // Each tap waits for the opposite label first, so no tap lands on a button that has not
        // switched yet. The sequence ends paused, after a resume that followed a pause.
        Jobs.tap(detail, "Pause");
        Jobs.waitFor(center, "Resume");
        Jobs.tap(center, "Resume");
        Jobs.waitFor(center, "Pause");
        Jobs.tap(center, "Pause");
        Jobs.waitFor(center, "Resume");
        assertEquals(4, DownloadManager.getInstance(app).findTask(url).getState());
    }

    /** The download manager's listeners that belong to a download center screen. */
    private int centerListeners() {
        // Reads the manager's private "listeners" list by reflection. getEnclosingClass counts
        // only listener classes declared directly inside DownloadActivityV2, such as its inner or
        // anonymous classes, and not ones nested deeper or declared elsewhere.
        int count = 0;
        List<?> listeners = ReflectionHelpers.getField(DownloadManager.getInstance(app), "listeners");
        for (Object listener : listeners) {
            if (listener.getClass().getEnclosingClass() == DownloadActivityV2.class) {
                count++;
            }
        }
        return count;
    }
}
