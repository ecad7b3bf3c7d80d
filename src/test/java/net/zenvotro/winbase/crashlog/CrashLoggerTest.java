/*
 * Runs one crash through CrashLogger and the upload path under Robolectric. The handler's steps
 * are called by hand to write and zip a report, then a sync against StubServer schedules a type
 * 444 alarm. That alarm starts ActionService, whose run sends the zip to the server. Singletons
 * are cleared before the test, and the default uncaught-exception handler is restored after it,
 * because CrashLogger installs itself there.
 */
package net.zenvotro.winbase.crashlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.action.ActionReceiver;
import net.zenvotro.winbase.action.ActionService;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.winbase.sync.SyncAction;
import net.zenvotro.winbase.sync.SyncHandler;
import net.zenvotro.winbase.sync.SyncService;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A crash is written to the log folder, packed into a zip, noted as a crash event, and the 444
 * upload that the server's action configuration schedules sends the zip to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashLoggerTest {

    private StubServer server;
    private Application app;
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // Nulls each class's static "instance" field so getInstance builds a fresh object for this
        // test instead of reusing one from an earlier test. Each listed class must declare a field
        // with exactly that name, or getDeclaredField throws NoSuchFieldException and setUp fails.
        for (Class<?> c : new Class<?>[] {CrashLogger.class, StatDbOperator.class, SyncHandler.class, ActionDao.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Saved because CrashLogger.getInstance makes itself the default handler (asserted in the
        // test); tearDown puts this one back so later tests don't run with it.
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        server.stop();
    }

    /**
     * Returns the UTF-8 text of the first zip entry whose name starts with "crash", or null if no
     * such entry exists. The stream is closed in the finally block even when the method returns
     * from inside the loop.
     */
    private static String readCrashEntry(File zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().startsWith("crash")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry only; the 4096-byte chunk size just bounds each copy step.
                    for (int read; (read = in.read(chunk)) > 0;) {
                        out.write(chunk, 0, read);
                    }
                    return out.toString("UTF-8");
                }
            }
        } finally {
            in.close();
        }
        return null;
    }

    @Test
    public void crashIsPackedAndUploaded() throws Exception {
        // createTempFile reserves a unique name; deleting it and calling mkdirs turns that name
        // into an empty directory for this run.
        File dir = File.createTempFile("logs", "");
        dir.delete();
        dir.mkdirs();
        // Hands the empty directory to WinStatUtils before the logger exists; the zip checked
        // below is searched for in this same directory.
        WinStatUtils.uploadFile(app, dir);
        CrashLogger logger = CrashLogger.getInstance(app);
        assertSame(logger, Thread.getDefaultUncaughtExceptionHandler());

        // what the handler does on a crash, short of ending the process
        RuntimeException crash = new RuntimeException(
                "Unable to start activity ComponentInfo{net.zenvotro.wincrm/net.zenvotro.Broken}");
        logger.updateFileNames();
        logger.writeCrashReport(dir, crash);
        logger.packAndUploadLogs(true);

        // After packing, the directory should hold a zip and no loose file whose name starts with
        // "crash". If several zips were present, the last one listed would be kept.
        File[] zips = dir.listFiles();
        File zip = null;
        for (File f : zips) {
            if (f.getName().endsWith(".zip")) {
                zip = f;
            } else {
                assertFalse("crash file left beside the zip: " + f, f.getName().startsWith("crash"));
            }
        }
        assertNotNull("no zip written", zip);
        String report = readCrashEntry(zip);
        // The report must start with "Crash Begin:", contain the exception's toString (its class
        // name plus message), and contain "at:".
        assertTrue(report, report.startsWith("Crash Begin:"));
        assertTrue(report, report.contains(crash.toString()));
        assertTrue(report, report.contains("at:"));
        // Only the braced part of the message is expected as "crashclass":
        // "…ComponentInfo{net.zenvotro.wincrm/net.zenvotro.Broken}" gives
        // "{net.zenvotro.wincrm/net.zenvotro.Broken}".
        assertEquals("{net.zenvotro.wincrm/net.zenvotro.Broken}", Preferences.getString(app, "crashclass"));

        // the server's action configuration schedules the crash log upload (444); on Wi-Fi its alarm sends the zip
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The sync intent carries the value 3 under the key SyncAction.getSyncAction();
        // onHandleIntent is then run through ReflectionHelpers directly on the test thread.
        Intent sync = new Intent(app, SyncService.class);
        sync.putExtra(SyncAction.getSyncAction(), 3);
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(SyncService.class, sync).create().get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, sync));
        final Intent[] alarm = new Intent[1];
        // Checks every scheduled alarm and keeps the saved intent whose "type" extra is 444. A
        // missing extra reads as 0, so other alarms are skipped, and a later match replaces an
        // earlier one.
        Jobs.until("no alarm for 444", new Jobs.Condition() {
            public boolean holds() {
                for (ShadowAlarmManager.ScheduledAlarm scheduled : Shadows.shadowOf(
                        (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                    Intent saved = Shadows.shadowOf(scheduled.operation).getSavedIntent();
                    alarm[0] = saved.getIntExtra("type", 0) == 444 ? saved : alarm[0];
                }
                return alarm[0] != null;
            }
        });
        // The alarm is delivered by calling the receiver directly with the saved intent, without
        // waiting for the alarm time.
        new ActionReceiver().onReceive(app, alarm[0]);
        final Intent[] start = new Intent[1];
        // getNextStartedService removes one started service from the queue per call, so each check
        // moves past services that aren't ActionService. Once an ActionService intent is held, it
        // is kept.
        Jobs.until("no action service started", new Jobs.Condition() {
            public boolean holds() {
                if (start[0] == null || !ActionService.class.getName().equals(start[0].getComponent().getClassName())) {
                    start[0] = Shadows.shadowOf(app).getNextStartedService();
                }
                return start[0] != null && ActionService.class.getName().equals(start[0].getComponent().getClassName());
            }
        });
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(ActionService.class, start[0]).create().get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, start[0]));
        final File sent = zip;
        // The zip being deleted is the sign that the upload finished.
        Jobs.until("zip not sent", new Jobs.Condition() {
            public boolean holds() {
                return !sent.exists();
            }
        });
        // The server must have recorded exactly one "stats" entry, of type 444 and with a positive
        // fileSize.
        List<JSONObject> stats = server.getData().list("stats");
        assertEquals(1, stats.size());
        assertEquals(444, stats.get(0).getInt("type"));
        assertTrue(stats.get(0).getLong("fileSize") > 0);
        // once sent, the event and the zip are gone
        assertFalse(zip.exists());
        // No crash events may remain after the upload; the cursor is closed once counted.
        android.database.Cursor events = StatDbOperator.getInstance(app).queryCrashEvents();
        assertEquals(0, events.getCount());
        events.close();
    }
}
