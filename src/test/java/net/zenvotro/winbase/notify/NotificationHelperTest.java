/*
 * Checks NotificationHelper against Robolectric's shadow NotificationManager. The helper singleton
 * is reset before each test. The test builds and shows a notification with FLAG_NO_CLEAR, cancels
 * it through the system manager and resends it. It then cancels the notification through the
 * helper. A second test checks the builders return null for the arguments it passes.
 */
package net.zenvotro.winbase.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import net.zenvotro.winbase.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Notifications the app posts through NotificationHelper reach the status bar, a sticky one can
 * be shown again (then clearable), and cancel removes one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationHelperTest {

    private Application app;
    private NotificationHelper helper;
    private ShadowNotificationManager bar;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Nulls the static "instance" so getInstance builds a new helper for each test.
        Field instance = NotificationHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        helper = NotificationHelper.getInstance(app);
        bar = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void notificationIsShownResentAndCancelled() {
        Notification sticky = helper.buildSimpleNotification(null, android.R.drawable.stat_sys_download,
                "ticker", 0, "Downloading", "R1.zip", new Intent(Intent.ACTION_VIEW), Notification.FLAG_NO_CLEAR);
        // showNew returns the id that the checks below look up in the shadow manager.
        int id = helper.showNew(sticky);
        Notification shown = bar.getNotification(id);
        assertEquals("Downloading", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("R1.zip", shown.extras.getString(Notification.EXTRA_TEXT));
        // The mask checks only the NO_CLEAR bit and ignores any other flags.
        assertEquals(Notification.FLAG_NO_CLEAR, shown.flags & Notification.FLAG_NO_CLEAR);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        // After the system manager removed it, resendLast posts it again under the same id. Its
        // flags must equal FLAG_AUTO_CANCEL exactly, so NO_CLEAR is gone.
        helper.resendLast();
        assertEquals(Notification.FLAG_AUTO_CANCEL, bar.getNotification(id).flags);

        helper.cancel(id);
        assertNull(bar.getNotification(id));
    }

    @Test
    public void notificationWithoutIconIsNotBuilt() {
        // With 0 in the icon position, the simple builder returns null; the rich builder must also
        // return null for the arguments given.
        assertNull(helper.buildSimpleNotification(null, 0, "ticker", 0, "t", "x", null, 0));
        assertNull(helper.buildRichNotification(null, android.R.drawable.stat_sys_download, null, 0, "t", "x",
                "s", "dt", "dx", null, 0, 0));
    }
}
