/*
 * Checks that content the server offers reaches the content manager page. The test starts
 * DownloadService, runs the sync and its 398 action through Jobs, then opens
 * FC_4210_ContentMgrActivity for the home_articles node. It polls the page's list until both rows
 * read as downloaded and the first row's file exists. It then clicks that row and expects a PDF
 * view intent for the row's path.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;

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

/**
 * Content manager: the content the server offers for download (its 398 list, which the sync's
 * 398 action asks for) is fetched by the download service; the content page of the node whose tags they carry lists them and opens
 * one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FC_4210_ContentMgrActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a server of its own, stopped in tearDown.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer, the cache and the image loader
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        CacheDirs.createCacheDirs();
        // ImageLoader is a singleton for the whole process and may still hold a configuration from
        // an earlier test. Destroying it first lets init take this application's context instead
        // of being ignored.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps only the adapter items that are ContentItem, skipping any other kind of item, and
     * builds a new list on each call; the wait loop below must call it again to see changes.
     */
    private static List<ContentItem> rows(ListView list) {
        List<ContentItem> rows = new ArrayList<ContentItem>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ContentItem) {
                rows.add((ContentItem) adapter.getItem(i));
            }
        }
        return rows;
    }

    @Test
    public void listsTheDownloadedContentOfItsTagsAndOpensOne() throws Exception {
        // create() and then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and
        // start id 1, so the service is running before the sync hands it work.
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        Jobs.syncAndRun398(app);

        // The node's codes, passed under "bundledata" as a navigation node is handed to this page;
        // the treecode picks the content whose tags it lists.
        Bundle node = new Bundle();
        node.putString("treecode", "home_articles");
        node.putString("fccode", "FC_4210");
        node.putString("fvcode", "FV_1003");
        Intent intent = new Intent(app, FC_4210_ContentMgrActivity.class);
        intent.putExtra("bundledata", node);
        FC_4210_ContentMgrActivity screen = Robolectric.buildActivity(FC_4210_ContentMgrActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        List<ContentItem> rows = rows(list);
        // Waits up to 30 s while there are fewer than two rows, or either row is not yet marked
        // download-disabled, or the first row's description names a file that does not exist yet.
        long end = System.currentTimeMillis() + 30000;
        // a row reads done once its bytes are in, and opens once its file is in place too
        while ((rows.size() < 2 || !rows.get(0).isDownloadDisabled() || !rows.get(1).isDownloadDisabled()
                || !new File(rows.get(0).getDescription()).exists())
                && System.currentTimeMillis() < end) {
            // Runs main-looper tasks scheduled up to 500 ms ahead, moving the clock forward so
            // delayed progress updates fire.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            rows = rows(list);
        }
        assertEquals(2, rows.size());
        List<String> titles = new ArrayList<String>();
        for (ContentItem row : rows) {
            titles.add(row.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Feeding guide") && titles.contains("Sleep guide"));

        // Finds the position of the first row by object identity, since other kinds of item may
        // shift the positions, and clicks there.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == rows.get(0)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent opened = null;
        end = System.currentTimeMillis() + 20000;
        while (opened == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            opened = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        // the file opens in the device's viewer for its type
        assertNotNull("nothing opened", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The row's description is its local file path, and the viewer intent must point at that
        // same path.
        assertEquals(rows.get(0).getDescription(), opened.getData().getPath());
    }
}
