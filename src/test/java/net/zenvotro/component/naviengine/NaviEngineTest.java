/*
 * Tests NaviEngine.doAction and TreeLoader against the stub server. Nodes fetched with Jobs.node
 * carry an FC code. doAction starts the activity registered for that code, or FCNotFoundActivity,
 * and passes the node's tree code in the "bundledata" bundle; the test reads the started intent
 * from the host activity's shadow. Other tests store raw node JSON through ContentDao to check how
 * FC_REFER_CON children are resolved with the current city code: once where a listed child was
 * never stored, and once where the server is unreachable. setUp starts the server and initialises
 * the app context, error codes, channel config and request manager.
 */
package net.zenvotro.component.naviengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2300_QueryScore;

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

/**
 * Navigation: tapping a tree node opens the screen that res/xml/configuration_fcfv.xml maps
 * its FC code to; a code the registry does not know lands on the not-found screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NaviEngineTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void nodeOpensTheActivityOfItsFcCode() throws Exception {
        TreeItem member = Jobs.node(app, "member");
        TreeItem score = Jobs.node(app, "member_score");
        // This test depends on the server's tree mapping member_score to FC_2300.
        assertEquals("FC_2300", score.getFc());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The last two arguments are null here. The launch is read back from the host's shadow,
        // not observed on screen.
        NaviEngine.doAction(member, score, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2300_QueryScore.class.getName(), opened.getComponent().getClassName());
        // The target screen receives the node's tree code under "treecode" inside the "bundledata"
        // bundle extra.
        assertEquals("member_score", opened.getBundleExtra("bundledata").getString("treecode"));

        // Changing the fc of the same node object shows that the screen is looked up from the code
        // at the time of the call.
        score.setFc("FC_NO_SUCH_SCREEN");
        NaviEngine.doAction(member, score, host, null, null);
        opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FCNotFoundActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The settings node opens the settings screen, which lists the node's items from the server. */
    @Test
    public void settingsScreenListsItsItems() throws Exception {
        // The image loader is set up before the settings screen is built.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // the app is open (its task on top), as WinStatBaseActivity asks the running tasks
        Jobs.runningTask(app);
        TreeItem member = Jobs.node(app, "member");
        TreeItem setting = Jobs.node(app, "member_setting");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        NaviEngine.doAction(member, setting, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());

        // The settings screen is built from the exact intent doAction produced, so it sees the
        // same extras.
        Activity settings = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        // The items come from the server after the screen is created, so the test waits until "Log
        // out" appears before reading texts.
        Jobs.waitFor(settings, "Log out");
        List<String> texts = Jobs.texts(settings);
        assertTrue(texts.toString(), texts.contains("Modify password") && texts.contains("Log out"));
    }

    /** Stores a node as the tree's download leaves it. */
    private void store(String code, String fc, String isleaf, String... children) throws Exception {
        // saveContents takes a map from tree code to the node's JSON string. childtreecodelist
        // holds the child codes in order.
        HashMap<String, String> content = new HashMap<String, String>();
        content.put(code, new JSONObject().put("treecode", code).put("fc", fc).put("isleaf", isleaf)
                .put("childtreecodelist", new JSONArray(Arrays.asList(children))).toString());
        new ContentDao().saveContents(content);
    }

    /** A reference node opens the node it refers to for the city in use. */
    @Test
    public void referenceAfterAChildNotYetStoredIsResolved() throws Exception {
        // The city code in use is read from preferences. A reference node "promo" resolves to the
        // node stored as "promo" followed by that code.
        String city = PreferenceStore.getCityCode();
        // "news" is listed but not yet stored
        store("shelf", "FC_1000", "F", "news", "promo");
        store("promo", "FC_REFER_CON", "T");
        store("promo" + city, "FC_2300", "T");

        TreeItem shelf = Jobs.node(app, "shelf");
        // Only "promo" plus the city code remains: the unstored "news" is absent and "promo" is
        // replaced by its city-specific node.
        assertEquals(Arrays.asList("promo" + city), shelf.copyChildCodes());
    }

    @Test
    public void referenceThatCannotBeLoadedOfflineStillLetsTheNodeLoad() throws Exception {
        store("shelf2", "FC_1000", "F", "news2", "promo2");
        store("news2", "FC_2300", "T");
        // This time "news2" is stored, so only the reference cannot be resolved.
        store("promo2", "FC_REFER_CON", "T");
        // offline: the node "promo2" refers to can't be fetched
        server.stop();

        final TreeItem[] loaded = new TreeItem[1];
        // TreeLoader reports through its listener. The array lets the anonymous class hand the
        // node back to the test.
        TreeLoader loader = new TreeLoader(app, "shelf2");
        loader.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int res, TreeItem node) {
                loaded[0] = node;
            }
        });
        loader.startLoad();
        // Polls for up to 100 rounds, each idling 500 ms of looper time and sleeping 20 ms. If
        // nothing loads, loaded[0] stays null and the next line fails.
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The reference that could not be resolved offline stays in the list under its own code
        // "promo2", next to "news2".
        assertEquals(Arrays.asList("news2", "promo2"), loaded[0].copyChildCodes());
    }

}
