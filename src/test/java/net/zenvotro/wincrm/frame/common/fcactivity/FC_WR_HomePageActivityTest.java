package net.zenvotro.wincrm.frame.common.fcactivity;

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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.activity.FC_ML_120_Activity;
import net.zenvotro.wincrm.frame.newsmsg.FC_4500_NewsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 14 (campaigns): Home &gt; Brands shows the sections the server's data source lists (carousel,
 * brand classes, headlines, a brand, pictures, brand names); a tap on the brand opens its page, on a
 * brand class its products.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_WR_HomePageActivityTest {

    /** The manifest's application and WinConfig (which stores the login answer), found by name. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FC_WR_HomePageActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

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

    /** The start signs the device in as the anonymous member, as the app does on a first run. */
    private void anonymous() throws InterruptedException {
        final boolean[] done = new boolean[1];
        UserManager.getInstance(app).requestLoginByMode(null, null, new UserCallback() {
            @Override
            public void onResult(ResponseParser response, String message, Object data) {
                done[0] = true;
            }
        }, 1);
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("not signed in", UserManager.getInstance(app).getCurrentUser());
    }

    @Test
    public void brandsShowTheirSectionsAndABrandOpensItsPage() throws Exception {
        anonymous();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("home"), load("home_brands"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_WR_HomePageActivity.class.getName(), opened.getComponent().getClassName());
        Activity brands = Robolectric.buildActivity(FC_WR_HomePageActivity.class, opened).setup().get();

        ListView list = (ListView) brands.findViewById(R.id.homeContentXVC);
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() < 8) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ListAdapter adapter = list.getAdapter();
        // the sections are built into the rows the list shows: scroll through them
        List<String> texts = new ArrayList<String>();
        int brand = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            list.setSelection(i);
            ShadowLooper.idleMainLooper();
            for (int c = 0; c < list.getChildCount(); c++) {
                List<String> rowTexts = new ArrayList<String>();
                collectTexts(list.getChildAt(c), rowTexts);
                if (rowTexts.contains("Zen")) {
                    brand = list.getFirstVisiblePosition() + c;
                }
                texts.addAll(rowTexts);
            }
        }
        for (String shown : new String[] {"Baby care", "Double points on every scan", "Zen", "Zen baby"}) {
            assertTrue(shown + " not in " + texts, texts.contains(shown));
        }

        list.performItemClick(adapter.getView(brand, null, list), brand, adapter.getItemId(brand));
        assertEquals(FC_4500_NewsActivity.class.getName(), opened(brands).getComponent().getClassName());

        // a brand class opens its products
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        View babyCare = find(list, "Baby care");
        while (!babyCare.hasOnClickListeners()) {
            babyCare = (View) babyCare.getParent();
        }
        babyCare.performClick();
        assertEquals(FC_ML_120_Activity.class.getName(), opened(brands).getComponent().getClassName());
    }

    private static Intent opened(Activity screen) throws InterruptedException {
        Intent page = null;
        long end = System.currentTimeMillis() + 20000;
        while (page == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            page = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("the tap opened nothing", page);
        return page;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
