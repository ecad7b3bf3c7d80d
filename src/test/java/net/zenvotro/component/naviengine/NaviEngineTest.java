package net.zenvotro.component.naviengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2300_QueryScore;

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
 * Job (navigation): tapping a tree node opens the screen that res/xml/configuration_fcfv.xml maps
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

    /** Loads a node of the server's tree as the screens do. */
    private TreeItem load(String treeCode) throws InterruptedException {
        final TreeItem[] loaded = new TreeItem[1];
        TreeLoader loader = new TreeLoader(app, treeCode);
        loader.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int res, TreeItem node) {
                if (loaded[0] == null && node != null) {
                    loaded[0] = node;
                }
            }
        });
        loader.startLoad();
        long end = System.currentTimeMillis() + 20000;
        while (loaded[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("tree node " + treeCode + " not loaded", loaded[0]);
        return loaded[0];
    }

    @Test
    public void nodeOpensTheActivityOfItsFcCode() throws Exception {
        TreeItem member = load("member");
        TreeItem score = load("member_score");
        assertEquals("FC_2300", score.getFc());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        NaviEngine.doAction(member, score, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2300_QueryScore.class.getName(), opened.getComponent().getClassName());
        assertEquals("member_score", opened.getBundleExtra("bundledata").getString("treecode"));

        score.setFc("FC_NO_SUCH_SCREEN");
        NaviEngine.doAction(member, score, host, null, null);
        opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FCNotFoundActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Job 17: the settings node opens the settings screen, which lists the node's items from the server. */
    @Test
    public void settingsScreenListsItsItems() throws Exception {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // the app is open (its task on top), as WinStatBaseActivity asks the running tasks
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "MainActivity");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        TreeItem member = load("member");
        TreeItem setting = load("member_setting");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        NaviEngine.doAction(member, setting, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        List<String> texts = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        while (!texts.contains("Log out") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            texts.clear();
            collectTexts(settings.getWindow().getDecorView(), texts);
        }
        assertTrue(texts.toString(), texts.contains("Modify password") && texts.contains("Log out"));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
