/*
 * Tests Box11433CallBackImpl against the stub server, which records each report it receives under
 * "boxReports". One test goes through CycleAlarm: it fires the alarm scheduled with the class name
 * by sending its PendingIntent and idles the looper so the broadcast is delivered. The other test
 * calls run() directly. Both then poll for up to 20 seconds for the report and check its fields:
 * the phone model, the app version "1.0.0", and the presence of a network entry.
 */
package net.zenvotro.component.usermgr;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.broadcast.CycleNotify.CycleAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The colar flavour's cycle task: the alarm DownloadService schedules names
 * Box11433CallBackImpl, which reports the phone to the Wi-Fi box (11433) each time it fires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Box11433CallBackImplTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cycleAlarmReportsThePhoneToTheBox() throws Exception {
        // The callback class is given by its fully qualified name as a string.
        CycleAlarm.scheduleCycle(5000, 30000, "net.zenvotro.component.usermgr.Box11433CallBackImpl");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Sending the scheduled alarm's PendingIntent stands for the alarm firing once.
        Shadows.shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the broadcast, so the callback gets to run.
        ShadowLooper.idleMainLooper();

        long end = System.currentTimeMillis() + 20000;
        // The report is sent off the test thread, so the test polls the server's records in real
        // time.
        while (server.getData().list("boxReports").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // One firing must produce exactly one report.
        assertEquals(1, server.getData().list("boxReports").size());
        assertEquals(android.os.Build.MODEL, server.getData().list("boxReports").get(0).optString("phonetype"));
    }

    @Test
    public void theReportCarriesTheAppVersionAndNetwork() throws Exception {
        // Calling run() directly checks the report's contents without going through the alarm.
        new Box11433CallBackImpl().run();
        long end = System.currentTimeMillis() + 20000;
        while (server.getData().list("boxReports").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        org.json.JSONObject report = server.getData().list("boxReports").get(0);
        assertEquals("1.0.0", report.optString("appver"));
        assertEquals(true, report.has("network"));
    }
}
