package net.zenvotro.winbase.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.winbase.stat.uploader.EventUploader;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Statistics events the app records (clicks through WinStatUtils, page views through the
 * WinStatBaseActivity page timer) are stored and sent by the 433 uploader to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WinStatUtilsTest {

    private StubServer server;
    private Application app;

    /** A page that names itself for the statistics, as the app's screens do. */
    public static class PageActivity extends WinStatBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setPageInfo("FC_TEST_PAGE", "page-code", "parent-code");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // the operator is a process-wide singleton; a new test gets a new device
        java.lang.reflect.Field instance = StatDbOperator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int storedEvents() {
        Cursor c = StatDbOperator.getInstance(app).queryStatEvents();
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The items of the 433 uploads the server got, once it got one and the table is empty. */
    private JSONArray uploadedItems() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (!server.getData().list("stats").isEmpty() && storedEvents() == 0) {
                break;
            }
            Thread.sleep(10);
        }
        List<JSONObject> stats = server.getData().list("stats");
        assertEquals(1, stats.size());
        assertEquals(433, stats.get(0).getInt("type"));
        return stats.get(0).getJSONArray("items");
    }

    @Test
    public void clickEventIsUploadedAndThenRemoved() throws Exception {
        // the version of the resources in use goes along with each event
        PreferenceStore.putInt(app, "json_cached", 7);
        WinStatUtils.addClickEvent(app, "EV_BUY", "buy button", new JSONObject().put("from", "home"));
        assertEquals(1, storedEvents());

        EventUploader.startUpload(app, 433, "");

        JSONArray items = uploadedItems();
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("EV_BUY", item.getString("objid"));
        assertEquals("buy button", item.getString("objdesp"));
        assertEquals("7", item.getString("resver"));
        assertEquals("home", item.getJSONObject("extras").getString("from"));
        // a click has no end time
        assertTrue(!item.has("endtime"));
        assertEquals(0, storedEvents());
    }

    @Test
    public void pageViewIsRecordedWhenThePageIsLeft() throws Exception {
        // this app's task is the one on top
        Jobs.runningTask(app);

        Robolectric.buildActivity(PageActivity.class).setup().pause();

        EventUploader.startUpload(app, 433, "");

        JSONObject item = uploadedItems().getJSONObject(0);
        assertEquals("FC_TEST_PAGE", item.getString("objid"));
        assertEquals("page-code", item.getString("tc"));
        assertEquals("parent-code", item.getString("ptc"));
        assertTrue(item.has("endtime"));
    }

    @Test
    public void statsFileOfAnOlderReleaseIsUpgraded() throws Exception {
        // the statistics file as a release at version 7 left it
        SQLiteDatabase old = app.openOrCreateDatabase("stat_db", 0, null);
        old.execSQL("CREATE TABLE stat_info_table (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.setVersion(7);
        old.close();

        WinStatUtils.addEvent(app, "EV_AFTER_UPGRADE", null);
        assertEquals(1, storedEvents());
    }

    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        WinStatUtils.addEvent(app, "EV_KEEP", null);
        server.stop();

        EventUploader.startUpload(app, 433, "");
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(1, storedEvents());
    }
}
