/*
 * Schedules CycleAlarm with a task given by class name, fires the recorded alarm by hand through
 * Robolectric and counts the task's runs. It also checks that cancelling removes the alarm and
 * that an unknown class name runs nothing.
 */
package net.zenvotro.winbase.broadcast.CycleNotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import net.zenvotro.winbase.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A periodic business task (named by class) runs each time its alarm fires, until cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CycleAlarmTest {

    /**
     * Static because the task is created from its class name and the test never holds the
     * instance; setUp resets it to 0.
     */
    static int runs;

    /** A business task as the app names one. */
    public static class CountingTask implements CycleTask {
        @Override
        public void run() {
            runs++;
        }
    }

    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        runs = 0;
        // The shadow keeps scheduled alarms so the test can read and fire them.
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduledTaskRunsWhenTheAlarmFiresAndStopsWhenCancelled() throws Exception {
        long before = System.currentTimeMillis();
        // First delay 60000 ms, repeat every 600000 ms, task given by its binary class name.
        CycleAlarm.scheduleCycle(60000, 600000, CountingTask.class.getName());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(600000, alarm.getIntervalMs());
        // The trigger time is at least the start time plus the 60000 ms delay.
        assertEquals(true, alarm.getTriggerAtMs() >= before + 60000);

        // Sending the alarm's PendingIntent stands for the alarm firing, and idling the looper
        // delivers it.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, runs);

        CycleAlarm.cancelCycle();
        // No alarm remains after cancel.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void unknownTaskClassIsSkipped() throws Exception {
        // A class name that cannot be loaded must not throw when the alarm fires; the task simply
        // does not run.
        CycleAlarm.scheduleCycle(0, 1000, "net.zenvotro.NoSuchTask");
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, runs);
    }
}
