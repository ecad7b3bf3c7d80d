/*
 * Checks that FC_1120PushMsgListActivity lists the signed-in member's messages from a StubServer
 * started per test. setUp clears the UserManager and WinAccountManager singletons, so each test
 * signs in again through Jobs.login. openedFromItsNode builds the screen with a bundledata node
 * naming a treecode and fccode. The first test waits for two AlertInfo rows, expects the empty
 * view gone and both messages kept in PushMsgDao. The second opens the screen offline and sees no
 * rows, then restores the saved network and calls onRefresh, after which both must be listed.
 */
package net.zenvotro.wincrm.frame.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.AlertInfo;
import net.zenvotro.component.push.db.PushMsgDao;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The member's message list: the messages the server pushed to the signed-in member are listed
 * and kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_1120PushMsgListActivityTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Without this reset, a user signed in by an earlier test could pass the not-null check
        // before this test's own login.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the message text of AlertInfo items only and skips adapter items of any other
     * class.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof AlertInfo) {
                texts.add(((AlertInfo) adapter.getItem(i)).getMessage());
            }
        }
        return texts;
    }

    /** Opened from its node of the navigation tree. */
    private FC_1120PushMsgListActivity openedFromItsNode() {
        Bundle node = new Bundle();
        node.putString("treecode", "news");
        node.putString("fccode", "FC_1120");
        Intent intent = new Intent(app, FC_1120PushMsgListActivity.class);
        intent.putExtra("bundledata", node);
        return Robolectric.buildActivity(FC_1120PushMsgListActivity.class,
                intent).setup().get();
    }

    @Test
    public void listsTheMembersMessagesFromTheServer() throws Exception {
        // The next line confirms the login took effect, since the list shows only the signed-in
        // member's messages.
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        FC_1120PushMsgListActivity screen = openedFromItsNode();
        final ListView list = (ListView) screen.findViewById(R.id.acvt_fc1130_msgs_listview);

        // Loading runs asynchronously, so Jobs.until polls the rows until two appear or fails with
        // this message.
        Jobs.until("messages not listed", new Jobs.Condition() {
            public boolean holds() {
                return rows(list).size() >= 2;
            }
        });
        List<String> shown = rows(list);
        // Checked again after the wait because the condition above accepts two or more rows; a
        // third row fails here.
        assertEquals(2, shown.size());
        assertEquals(true, shown.contains("Your order has shipped"));
        assertEquals(true, shown.contains("Double points this weekend"));
        assertEquals(View.GONE, screen.findViewById(R.id.noMsgLL).getVisibility());
        // PushMsgDao is read as a singleton without a context; two stored rows show the fetched
        // messages were also kept on the device.
        assertEquals(2, PushMsgDao.getInstance().loadAll().size());
    }

    @Test
    public void pullToRefreshListsTheMessagesAfterAnOfflineStart() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so it can be restored before the refresh.
        NetworkInfo online = network.getActiveNetworkInfo();
        // Replaces the active network with a disconnected Wi-Fi info, so the screen opens with no
        // connection.
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        FC_1120PushMsgListActivity screen = openedFromItsNode();
        final ListView list = (ListView) screen.findViewById(R.id.acvt_fc1130_msgs_listview);
        // Idles through Jobs.idle so any load started when the screen opened has had time to list
        // rows before the empty check.
        Jobs.idle(500);
        assertEquals(0, rows(list).size());

        // back online, the member pulls the list down
        Shadows.shadowOf(network).setActiveNetworkInfo(online);
        // onRefresh is called directly, as a pull-to-refresh listener would call it, once the
        // network is back.
        screen.onRefresh();
        Jobs.until("messages not listed after pull-to-refresh", new Jobs.Condition() {
            public boolean holds() {
                return rows(list).size() >= 2;
            }
        });
        assertEquals(2, rows(list).size());
    }
}
