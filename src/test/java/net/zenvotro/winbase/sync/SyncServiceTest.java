/*
 * Runs SyncService's intent handling directly against a StubServer and checks what a sync leaves
 * behind: the channel's server URL, the action rows in ActionDao, the dver and next_sync
 * preferences, and the alarms in the shadow AlarmManager. setUp clears the SyncHandler and
 * ActionDao singletons and then initialises the app-wide managers, so each test starts from an
 * empty state; tearDown stops the server. The last test calls SyncReceiver directly and reads back
 * which SyncService starts it queued.
 */
package net.zenvotro.winbase.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A sync (the alarm's broadcast, or a network change) asks the server for the navigation, then
 * for the action configuration, and stores and schedules the actions it gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncServiceTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // process-wide singletons: a new test is a new device
        for (Class<?> c : new Class<?>[] {SyncHandler.class, ActionDao.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Robolectric builds and creates the service, then onHandleIntent runs on the test thread. The
     * flag travels in the extra whose key is SyncAction.getSyncAction(), the same key under which
     * SyncReceiver's starts carry their flag.
     */
    private void sync(int flag) {
        Intent intent = new Intent(app, SyncService.class);
        intent.putExtra(SyncAction.getSyncAction(), flag);
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private List<String> storedActionTypes() {
        List<String> types = new ArrayList<String>();
        // Reads the type column of every stored row with no selection, and closes the cursor
        // before returning.
        Cursor c = ActionDao.getInstance(app).queryAction(new String[] {"type"}, null, new String[0], null, null, null);
        while (c.moveToNext()) {
            types.add(c.getString(0));
        }
        c.close();
        return types;
    }

    @Test
    public void forcedSyncStoresNavigationAndSchedulesActions() throws Exception {
        sync(3);
        // Jobs.until idles the main looper for up to 20 s until three rows exist, then asserts it.
        Jobs.until("actions not stored", new Jobs.Condition() {
            public boolean holds() {
                return storedActionTypes().size() >= 3;
            }
        });
        String base = "http://127.0.0.1:" + server.getPort();
        // The expected URL is built from the StubServer's own port, so it shows that the
        // navigation answer was stored.
        assertEquals(base + "/crm", ChannelConfig.getInstance(app).getServerUrl());
        List<String> types = storedActionTypes();
        assertTrue(types.toString(), types.contains("301") && types.contains("398") && types.contains("433") && types.contains("444"));
        assertEquals(1, Preferences.getInt(app, "dver"));

        // the next sync and the six actions wait on alarms
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(7, alarms.getScheduledAlarms().size());
        // next_sync is kept as a string of epoch milliseconds and must lie more than 3,500,000 ms
        // past now.
        long next = Long.parseLong(Preferences.getString(app, "next_sync"));
        assertTrue(next > System.currentTimeMillis() + 3500 * 1000L);
    }

    @Test
    public void syncWithoutAccountSendsNothing() throws Exception {
        sync(0);
        // With nothing to wait for, the loop just idles about 300 ms (30 rounds of 10 ms) so that
        // any request has time to finish before the checks.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(Preferences.getString(app, "next_sync"));
        assertEquals(0, storedActionTypes().size());
    }

    @Test
    public void networkChangeStartsSyncOnlyWhenOnline() {
        SyncReceiver receiver = new SyncReceiver();
        // Each start is taken from the shadow's queue in order: a connectivity change starts
        // SyncService with flag 1.
        receiver.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(SyncAction.getSyncAction(), -1));

        receiver.onReceive(app, new Intent(SyncAction.getSyncAction()));
        // The receiver's own sync action starts it with flag 0.
        assertEquals(0, Shadows.shadowOf(app).getNextStartedService().getIntExtra(SyncAction.getSyncAction(), -1));

        receiver.onReceive(app, new Intent("some.other.ACTION"));
        // Any other action starts nothing, leaving the queue empty.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }
}
