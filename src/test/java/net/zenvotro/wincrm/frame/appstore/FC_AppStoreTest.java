/*
 * Exercises the app store screen against a stub server. Each test reaches FC_AppStore through the
 * member node's navigation, then checks the app listing, a download's notification and finished
 * file, the footer on an empty list, the number of row progress listeners after rows are rebuilt,
 * and pausing a slowed download. Downloads are looked up with DownloadManager.findTask by their
 * URL and polled with Jobs.until. setUp clears the download singletons first so no task or
 * database survives from an earlier test.
 */
package net.zenvotro.wincrm.frame.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.util.CacheDirs;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Me &gt; App store lists the apps the server offers, below the page's header.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FC_AppStoreTest {

    private StubServer server;
    private Application app;
    /** Lets a download held halfway by a slow server go on. */
    private final CountDownLatch slowDownloadGoesOn = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // process-wide singletons: a new test is a new device
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
        // The test config uses a plain Application, so the start-up setup that the store's
        // requests and images depend on is repeated here.
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        // Releasing the latch lets a download held by serveSlowly finish instead of staying
        // blocked after the test. Counting down an already released latch does nothing, so tests
        // that never use it are unaffected.
        slowDownloadGoesOn.countDown();
        server.stop();
    }

    /** Taps Me &gt; App store. */
    private Activity openStore() throws Exception {
        // Robolectric records the started intent on the host's shadow rather than launching it.
        // The store is then built from that intent with its extras intact.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_appstore"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_AppStore.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(FC_AppStore.class, opened).setup().get();
    }

    @Test
    public void appStoreListsTheServersApps() throws Exception {
        Activity store = openStore();
        // Each wait is independent, so the two titles may appear in either order or in the same
        // page.
        Jobs.waitFor(store, "Baby Diary");
        Jobs.waitFor(store, "Store Finder");
    }

    @Test
    public void downloadRunsWithItsNotificationAndTheFileArrives() throws Exception {
        // the folders WinCRMApp makes at start
        CacheDirs.createCacheDirs();
        Activity store = openStore();
        Jobs.waitFor(store, "Baby Diary");
        ListView list = (ListView) store.findViewById(R.id.list);
        // Only rows currently laid out are searched, and the download button is tapped on every
        // one whose texts include the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Jobs.texts(list.getChildAt(i)).contains("Baby Diary")) {
                list.getChildAt(i).findViewById(R.id.tv_download).performClick();
            }
        }
        // The URL must match the key DownloadManager stores the task under. It is built from the
        // stub's port because each server instance picks its own.
        final String url = "http://127.0.0.1:" + server.getPort() + "/box/download/babydiary.apk";
        // Three polls in order: the task exists, exactly one notification is posted, then the file
        // on disk is as long as the task's total. The totalBytes > 0 check stops an empty file
        // with a total of 0 from counting as arrived.
        Jobs.until("no download task", new Jobs.Condition() {
            public boolean holds() {
                return DownloadManager.getInstance(app).findTask(url) != null;
            }
        });
        final ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Jobs.until("no download notification", new Jobs.Condition() {
            public boolean holds() {
                return notifications.size() == 1;
            }
        });
        Jobs.until("file not arrived", new Jobs.Condition() {
            public boolean holds() {
                DownloadTask task = DownloadManager.getInstance(app).findTask(url);
                return task.getTotalBytes() > 0 && new File(task.getFilePath()).length() == task.getTotalBytes();
            }
        });
    }

    @Test
    public void noAppsEndsTheListWithoutLoadMore() throws Exception {
        // Emptying the stub's app list makes the first page return nothing, so the screen has no
        // more pages to offer.
        server.getData().list("apps").clear();
        Activity store = openStore();
        ListView list = (ListView) store.findViewById(R.id.list);
        // Waits up to 20000 ms for the load-more footer to be removed, draining the main looper
        // between checks.
        long end = System.currentTimeMillis() + 20000;
        while (list.getFooterViewsCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aRowShownAgainKeepsOneProgressListenerOnItsDownload() throws Exception {
        CacheDirs.createCacheDirs();
        FC_AppStore store = (FC_AppStore) openStore();
        Jobs.waitFor(store, "Store Finder");
        final ListView list = (ListView) store.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Jobs.texts(list.getChildAt(i)).contains("Store Finder")) {
                list.getChildAt(i).findViewById(R.id.tv_download).performClick();
            }
        }
        final String url = "http://127.0.0.1:" + server.getPort() + "/box/download/storefinder.apk";
        Jobs.until("no download task", new Jobs.Condition() {
            public boolean holds() {
                return DownloadManager.getInstance(app).findTask(url) != null;
            }
        });
        // the user scrolls to the list's end, which the list reports to the screen when the
        // scroll stops; the next page is empty, so the load-more footer goes and the rows are
        // shown again
        list.setSelection(list.getCount() - 1);
        Jobs.idle(100);
        // The scroll-state call goes straight to the screen, which must be the list's scroll
        // listener for this to trigger the next page.
        store.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Jobs.until("load-more footer still shown", new Jobs.Condition() {
            public boolean holds() {
                return list.getFooterViewsCount() == 0;
            }
        });
        Jobs.idle(100);
        // Reads DownloadManager's private listener map, keyed by download URL. Only listeners
        // whose enclosing class is AppStoreListItem are counted, so other listeners on the same
        // download do not affect the result. A rebound row that added a second listener without
        // dropping its first would make the count 2.
        Map<String, List<?>> listeners = ReflectionHelpers.getField(DownloadManager.getInstance(app),
                "progressListeners");
        int rows = 0;
        for (Object listener : listeners.get(url)) {
            if (listener.getClass().getEnclosingClass() == AppStoreListItem.class) {
                rows++;
            }
        }
        assertEquals(1, rows);
    }

    @Test
    public void pauseKeepsTheDownloadToResume() throws Exception {
        CacheDirs.createCacheDirs();
        // a new release's package, on a slow network: its first half comes at once, the rest only later
        server.getData().find("apps", "title", "Baby Diary").put("path", "/download/babydiary-1.3.0.apk");
        byte[] apk = ReflectionHelpers.getField(server, "resourcePackage");
        // The fourth argument is the halfway byte count. For a 10000-byte package, 5000 bytes are
        // sent at once and the rest waits for the latch, so the download cannot complete between
        // the two taps.
        Jobs.serveSlowly(server, "/box/download/babydiary-1.3.0.apk", apk, apk.length / 2, slowDownloadGoesOn);
        Activity store = openStore();
        Jobs.waitFor(store, "Baby Diary");
        ListView list = (ListView) store.findViewById(R.id.list);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Jobs.texts(list.getChildAt(i)).contains("Baby Diary")) {
                row = list.getChildAt(i);
            }
        }
        TextView button = (TextView) row.findViewById(R.id.tv_download);
        // The first tap starts the download, turning the label to Pause. The second tap, made
        // while the server still holds the second half, pauses it and turns the label to Resume.
        button.performClick();
        Jobs.waitFor(store, "Pause");
        button.performClick();
        Jobs.waitFor(store, "Resume");
        String url = "http://127.0.0.1:" + server.getPort() + "/box/download/babydiary-1.3.0.apk";
        DownloadTask task = DownloadManager.getInstance(app).findTask(url);
        // 4 is the task state the test expects after pausing. The partial .tmp file must remain
        // for the download to resume from.
        assertEquals(4, task.getState());
        assertTrue(new File(task.getFilePath() + ".tmp").exists());
    }
}
