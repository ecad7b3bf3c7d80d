package net.zenvotro.wincrm.frame.ecommerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 7, the nurse skin book (Mall > Skin care book): the book has no entries yet, so the page
 * says so and closes when the message is dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class NurseSkinBookActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, NurseSkinBookActivity.class);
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

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void emptyBookIsToldAndClosed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("mall"), load("mall_nurse_book"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(NurseSkinBookActivity.class.getName(), opened.getComponent().getClassName());
        NurseSkinBookActivity screen = Robolectric.buildActivity(NurseSkinBookActivity.class, opened).setup().get();
        assertTrue(shows(screen.findViewById(R.id.title_bar), app.getString(R.string.nurse_care_info_title)));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), app.getString(R.string.download_list_empty)));
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
