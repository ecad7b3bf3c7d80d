package net.zenvotro.wincrm.frame.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ams.InputPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The campaign reminders: the phone-input screen arms the evening reminders once, and when the
 * platform fires one, AlarmReceiver posts its notification, once.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /** The manifest's application (it sets AlarmHelper up), named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    @Test
    public void aFiredReminderIsPostedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as on a device, the app's own task is listed as running (the stat pages ask for it)
        Jobs.runningTask(app);
        Robolectric.buildActivity(InputPhoneActivity.class, new Intent()).setup();

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals("three evening reminders", 3, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());

        // opening the screen again arms nothing more
        Robolectric.buildActivity(InputPhoneActivity.class, new Intent()).setup();
        assertEquals(3, alarms.getScheduledAlarms().size());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        next.operation.send();
        ShadowLooper.idleMainLooper();
        List<Notification> posted = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.ams_notify_20),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the same alarm delivered twice does not post again
        next.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Shadows.shadowOf(manager).getAllNotifications().size());
    }
}
