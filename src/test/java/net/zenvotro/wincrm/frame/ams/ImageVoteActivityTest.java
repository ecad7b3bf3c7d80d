package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.sync.SyncHandler;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.activity.FC_4210_ContentMgrActivity;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The vote screen: a content page whose node has a guide address opens its downloaded rows on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageVoteActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // process-wide singletons: a new test is a new device
        ReflectionHelpers.setStaticField(SyncHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(ActionDao.class, "instance", null);
        // what WinCRMApp does at start for the network layer, the cache and the image loader
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        CacheDirs.createCacheDirs();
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

    @Test
    public void theLastRowBelowTheListsHeaderOpensOnItself() throws Exception {
        ContentItem last = lastRow();
        ImageVoteActivity vote = openLastRow();
        assertEquals(last.getTitle(), ((TitleBarView) vote.findViewById(R.id.title_bar)).getTitleView().getText().toString());
    }

    /**
     * In a vote app, a like on a row of a list with a header row, liked already, is counted and said
     * done, and the new count is cached, from which the content grids show it.
     */
    @Test
    public void aLikeIsCountedAndCached() throws Exception {
        ContentItem last = lastRow();
        String id = last.getTask().getRecord().id;
        server.getData().add("votes", new JSONObject().put("targetid", id).put("vote",
                new JSONArray().put(new JSONObject().put("type", "like").put("name", "Like").put("num", 1))));
        int count = likeOpenedRow(false);
        assertEquals(count + 1, last.getVoteCount());
        assertEquals(app.getString(R.string.operate_succ), toastText());
        Cursor cached = DownloadDatabase.getInstance(app).queryVotes(null, "res_id=? AND type=?",
                new String[] {id, "like"}, null, null, null);
        cached.moveToFirst();
        assertEquals(count + 1, cached.getInt(cached.getColumnIndex("num")));
        cached.close();
    }

    /** In a vote app, a like the server never gets leaves the count as it was and says it failed. */
    @Test
    public void aFailedLikeIsNotCounted() throws Exception {
        ContentItem last = lastRow();
        int count = likeOpenedRow(true);
        assertEquals(count, last.getVoteCount());
        assertNotEquals(app.getString(R.string.operate_succ), toastText());
    }

    private FC_4210_ContentMgrActivity screen;

    /** The content list with its header row and the two downloads, once the last one's file is in. */
    private ContentItem lastRow() throws Exception {
        server.getData().find("tree", "treecode", "home_articles").put("guideurl", "/page/vote.html");
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        Jobs.syncAndRun398(app);
        Bundle node = new Bundle();
        node.putString("treecode", "home_articles");
        node.putString("fccode", "FC_4210");
        node.putString("fvcode", "FV_1003");
        Intent intent = new Intent(app, FC_4210_ContentMgrActivity.class);
        intent.putExtra("bundledata", node);
        screen = Robolectric.buildActivity(FC_4210_ContentMgrActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // the list's header row comes first, then the two downloads; the last opens once its file is in
        long end = System.currentTimeMillis() + 30000;
        while (!(list.getItemAtPosition(list.getCount() - 1) instanceof ContentItem && list.getCount() == 3
                && new File(((ContentItem) list.getItemAtPosition(2)).getDescription()).exists())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return (ContentItem) list.getItemAtPosition(2);
    }

    private ImageVoteActivity openLastRow() throws Exception {
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 2, 2);
        return (ImageVoteActivity) Jobs.open(Shadows.shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Opens the last row in a vote app and taps its like, the server stopped first if asked, until
     * the like's answer shows; gives the row's count before the tap.
     */
    private int likeOpenedRow(boolean serverStopped) throws Exception {
        AppContext.setAppInfo("WinCRM", "vote", "", "");
        ImageVoteActivity vote = openLastRow();
        Jobs.idle(1000);
        int count = ((ContentItem) ((ListView) screen.findViewById(R.id.list)).getItemAtPosition(2)).getVoteCount();
        if (serverStopped) {
            server.stop();
        }
        ShadowToast.reset();
        ((TitleBarView) vote.findViewById(R.id.title_bar)).getRightButton().getDefaultView().performClick();
        Jobs.until("no answer to the like", new Jobs.Condition() {
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return count;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ResourceIds.ViewIds.getToastTextId())).getText().toString();
    }
}
