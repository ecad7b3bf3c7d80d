package net.zenvotro.wincrm.frame.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.Collections;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.debug.DebugCatalogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The debug entry (job 22): eight quick taps on the settings page's title ask for the debug
 * password; the right one opens the debug catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_9100_SettingTest {

    /** The manifest's application (it opens the catalog), named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "MainActivity");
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

    /** Opens Me > Settings, taps its title eight times and enters password in the dialog. */
    private void enterDebugPassword(String password) throws InterruptedException {
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("member"), load("member_setting"), me, null, null);
        Intent opened = Shadows.shadowOf(me).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        Shadows.shadowOf(app).clearNextStartedActivities();

        for (int i = 0; i < 8; i++) {
            settings.findViewById(R.id.title_bar).findViewById(R.id.title).performClick();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no password dialog", dialog);
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDebugPasswordOpensTheCatalog() throws Exception {
        enterDebugPassword(app.getString(R.string.dbg_pwd));
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("the catalog did not open", next);
        assertEquals(DebugCatalogActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOpensNothing() throws Exception {
        enterDebugPassword("wrong");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
