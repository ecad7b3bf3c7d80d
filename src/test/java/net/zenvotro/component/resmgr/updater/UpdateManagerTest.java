/*
 * Tests UpdateManager.scheduleUpdate, with the foreground app faked through the ActivityManager
 * shadow's task list. When another package is on top, it starts UpdateService, which applies the
 * config file and stores its version under "json_cached" in PreferenceStore. When the app itself
 * is on top, it schedules a retry alarm instead. setUp clears the UpdateManager singleton by
 * reflection, so a pending task from one test does not carry over. configFile writes a minimal
 * tree JSON to a temp file for scheduleUpdate to point at.
 */
package net.zenvotro.component.resmgr.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A downloaded resource configuration newer than the one in use is applied by UpdateService once
 * the app is in the background; while the user is in the app it waits for a retry alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // The singleton field is private, so it is cleared through reflection.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void topApp(String packageName) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // Only the package of the top activity differs between tests; it decides whether the app
        // counts as in use.
        top.topActivity = new ComponentName(packageName, packageName + ".Main");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
    }

    private String configFile() throws Exception {
        File json = File.createTempFile("json1", ".txt");
        FileOutputStream out = new FileOutputStream(json);
        // A minimal root node with no items, written as UTF-8.
        out.write("{\"treecode\":\"root_home\",\"fc\":\"FC_1000\",\"items\":[]}".getBytes("UTF-8"));
        out.close();
        return json.getPath();
    }

    @Test
    public void newerConfigIsAppliedInTheBackground() throws Exception {
        topApp("com.other.launcher");
        // Version 2 is what the test later expects under "json_cached" once the update is applied.
        UpdateManager.getInstance(app).scheduleUpdate(2, configFile());

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull("update service not started", started);
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test creates UpdateService and
        // delivers the captured intent itself.
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

        // The pending task is cleared once the update is finished, so peekTask returning null
        // marks completion.
        Jobs.until("update not done", new Jobs.Condition() {
            public boolean holds() {
                return UpdateManager.getInstance(app).peekTask() == null;
            }
        });
        assertEquals(2, PreferenceStore.getInt(app, "json_cached"));
        assertNull(UpdateManager.getInstance(app).peekTask());
    }

    @Test
    public void failedUpdateIsNotStartedAgainAtOnce() throws Exception {
        topApp("com.other.launcher");
        // the downloaded configuration is gone by the time the update runs
        UpdateManager.getInstance(app).scheduleUpdate(2, new File(app.getCacheDir(), "json2.txt").getPath());

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the whole update runs on the test thread before
        // the checks.
        Robolectric.buildService(UpdateService.class, started).create().get().onHandleIntent(started);

        // No service is started again after the failure, the task stays pending, and the stored
        // version keeps its default 0.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertNotNull(UpdateManager.getInstance(app).peekTask());
        assertEquals(0, PreferenceStore.getInt(app, "json_cached"));
    }

    @Test
    public void updateWaitsWhileTheAppIsInUse() throws Exception {
        topApp(app.getPackageName());
        UpdateManager.getInstance(app).scheduleUpdate(2, configFile());

        assertNull(Shadows.shadowOf(app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm retry = Shadows.shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(retry);
        // The retry alarm must be set more than 9 seconds in the future, not straight away.
        assertTrue(retry.getTriggerAtMs() > System.currentTimeMillis() + 9000);
        // Nothing is applied while the app is in use.
        assertEquals(0, PreferenceStore.getInt(app, "json_cached"));
    }
}
