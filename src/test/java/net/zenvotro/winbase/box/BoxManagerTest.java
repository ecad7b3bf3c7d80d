/*
 * Feeds BoxManager Wi-Fi state broadcasts and collects the box status it broadcasts back. With the
 * StubServer running as the box, joining Wi-Fi gives status 0, stores the box's name and status,
 * and registers a client. A stopped server or a lost Wi-Fi link gives status 1. The manager
 * singleton is rebuilt and the app is made to look foreground before each test.
 */
package net.zenvotro.winbase.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * When the phone joins a Wi-Fi network, BoxManager asks the box address (config.properties) for
 * the box's info and tells the app whether a box answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxManagerTest {

    private StubServer server;
    private Application app;
    /**
     * Filled by the receiver from setUp in arrival order; the tests read the first entry.
     */
    private final List<Integer> statuses = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // the app is open (its task on top), as AppUtils.isAppForeground asks the running tasks
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A running task whose top activity is in this package makes the app count as in the
        // foreground.
        task.topActivity = new ComponentName(app.getPackageName(), "MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Clears the singleton by reflection, so the getInstance call below registers a fresh
        // manager for this test.
        Field instance = BoxManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BoxManager.getInstance(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is recorded if a broadcast has no status extra, which fails the checks for 0
                // or 1.
                statuses.add(intent.getIntExtra(BoxActions.extraStatus, -1));
            }
        }, new IntentFilter(BoxActions.boxStatusAction()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void wifi(boolean connected) {
        // Builds a Wi-Fi NetworkInfo in the connected or disconnected state for the broadcast
        // below.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        app.sendBroadcast(intent);
    }

    private void waitForStatus() throws Exception {
        // Polls until at least one status has arrived; Jobs.until fails with this message if none
        // does.
        Jobs.until("no box status broadcast", new Jobs.Condition() {
            public boolean holds() {
                return !statuses.isEmpty();
            }
        });
    }

    @Test
    public void joiningWifiAsksTheBoxAndReportsIt() throws Exception {
        wifi(true);
        waitForStatus();
        assertEquals(Integer.valueOf(0), statuses.get(0));
        // what the box said of itself
        assertEquals("BOX-STUB", BoxManager.getInstance(app).getBoxName());
        // Unlike the broadcast status, the manager's stored status is 1 after a box has answered.
        assertEquals(1, BoxManager.getInstance(app).getBoxStatus());
        List<JSONObject> clients = server.getData().list("boxClients");
        assertTrue(clients.size() >= 1);
        // The type value is the one the StubServer recorded for the client entry.
        assertEquals(11301, clients.get(0).getInt("type"));
        assertTrue(clients.get(0).getString("deviceId").length() > 0);
    }

    @Test
    public void noBoxAnsweringReportsDisconnected() throws Exception {
        // Stopping the server first means no box answers when Wi-Fi comes up.
        server.stop();
        wifi(true);
        waitForStatus();
        assertEquals(Integer.valueOf(1), statuses.get(0));
    }

    @Test
    public void leavingWifiReportsDisconnected() throws Exception {
        wifi(false);
        waitForStatus();
        assertEquals(Integer.valueOf(1), statuses.get(0));
        // Leaving Wi-Fi sends no client registration to the server.
        assertTrue(server.getData().list("boxClients").isEmpty());
    }
}
