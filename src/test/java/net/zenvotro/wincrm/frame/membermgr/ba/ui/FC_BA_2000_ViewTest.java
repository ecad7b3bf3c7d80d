package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;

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
 * Beauty-advisor tools: Me > My customers opens the BA's customer page (FC_BA_2000 in its page
 * host) listing the customers the stand-in joins to the BA (135).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_BA_2000_ViewTest {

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

    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // the screens refresh from tasks posted with a delay
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }

    interface Condition {
        boolean met() throws Exception;
    }

    private TreeItem load(String treeCode) throws Exception {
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
        waitFor(new Condition() {
            public boolean met() {
                return loaded[0] != null;
            }
        });
        return loaded[0];
    }

    @Test
    public void baSeesItsCustomers() throws Exception {
        FC_BA_LoginActivity login = Robolectric.buildActivity(FC_BA_LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_name)).setText("13900000000");
        ((EditText) login.findViewById(R.id.input_password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return WinAccountManager.getInstance(app).isLoggedIn();
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("member"), load("member_ba_customers"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2000_MemberCenterActivity.class.getName(), opened.getComponent().getClassName());
        final Activity page = Robolectric.buildActivity(FC_2000_MemberCenterActivity.class, opened).setup().get();
        waitFor(new Condition() {
            public boolean met() {
                return page.findViewById(R.id.mmbr_name) != null;
            }
        });
        assertEquals("Demo", ((TextView) page.findViewById(R.id.mmbr_name)).getText().toString());
        assertEquals("Prefers skin care", ((TextView) page.findViewById(R.id.mmbr_content)).getText().toString());
    }
}
