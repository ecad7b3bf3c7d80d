package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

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
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.navi.ResponseParser;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 3: Me &gt; Store profile shows the signed-in store member's own details, and logs out to
 * the store login.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_GSKPersonDataTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FC_GSKPersonData.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(String mobile) throws InterruptedException {
        final boolean[] done = new boolean[1];
        UserManager.getInstance(app).login(mobile, "123456", new UserCallback() {
            @Override
            public void onResult(ResponseParser response, String message, Object data) {
                done[0] = true;
            }
        }, 0);
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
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

    @Test
    public void storeProfileShowsTheMembersOwnDetailsAndLogsOut() throws Exception {
        server.getData().findUser("13800000000").profile.put("identity", "1")
                .put("businessName", "Central Store").put("businessLicense", "BL-001");
        login("13800000000");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("member"), load("member_store_profile"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_GSKPersonData.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FC_GSKPersonData.class, opened).setup().get();

        assertEquals("Demo", ((TextView) screen.findViewById(R.id.name_tv)).getText().toString());
        StringBuilder shown = new StringBuilder();
        texts(screen.findViewById(R.id.person_infomation_layout), shown);
        assertTrue(shown.toString(), shown.toString().contains(screen.getString(R.string.shop_assistant))
                && shown.toString().contains("13800000000") && shown.toString().contains("Central Store"));

        Button logout = (Button) screen.findViewById(R.id.image_look_info);
        assertEquals(screen.getString(R.string.logout_label), logout.getText().toString());
        logout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_left_btn).performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FC_2138_GskLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void texts(View view, StringBuilder shown) {
        if (view instanceof TextView) {
            shown.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
