/*
 * Sends system broadcasts to the app inside Robolectric and checks what the receivers registered
 * in the manifest do. broadcast delivers an intent and runs the main looper; broadcastWithData
 * creates each receiver the package manager resolves and calls onReceive directly. startedServices
 * drains Robolectric's started-service queue, so a test calls it once to discard earlier starts
 * and again to see only what its broadcast started. statEvents reads the recorded stat events as
 * "id:description". The tests cover boot, a connectivity change, a package install and the flow
 * from a downloaded resource package to an update.
 */
package net.zenvotro.wincrm.frame.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.resmgr.updater.UpdateManager;
import net.zenvotro.component.resmgr.updater.UpdateService;
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.wincrm.frame.action.NaviActionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The broadcasts the system sends the app: boot, a network change, a package installed, and a
 * downloaded resource package, each reaching the receiver the manifest registers for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {

    /**
     * JUnit builds a new instance for each test, so each test reads the application of its own
     * run.
     */
    private Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the delivery and anything the receivers post before the test
        // checks results.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric's sendBroadcast drops the data part of manifest filters, so an intent with data
     * goes to the receivers the package manager resolves from the manifest.
     */
    private void broadcastWithData(Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        ShadowLooper.idleMainLooper();
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<String>();
        Intent next;
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // yields an empty list when nothing was started.
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    private List<String> statEvents() {
        List<String> events = new ArrayList<String>();
        Cursor c = StatDbOperator.getInstance(app).queryStatEvents();
        // Each row becomes "id:description", for example "FC_APP_INSTALLED:Example Game"; the
        // cursor is closed once all rows are read.
        while (c.moveToNext()) {
            events.add(c.getString(c.getColumnIndex("stat_obj_string_id")) + ":"
                    + c.getString(c.getColumnIndex("stat_obj_desp")));
        }
        c.close();
        return events;
    }

    @Test
    public void bootStartsTheDownloadService() {
        // Discards services started before this test, so the check below sees only what the boot
        // broadcast started.
        startedServices();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedServices().contains(DownloadService.class.getName()));
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected wifi is a null NetworkInfo in both the active and the wifi slot; mobile
        // is null either way, so only wifi differs between the two broadcasts.
        NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    @Test
    public void aNetworkComingUpStartsTheNavigationForAGuestOnly() {
        startedServices();
        setWifi(false);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With no active network the navigation service must not start.
        assertTrue(!startedServices().contains(NaviActionService.class.getName()));

        setWifi(true);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(startedServices().contains(NaviActionService.class.getName()));
    }

    @Test
    public void anInstalledAppIsCountedByItsLabel() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.game";
        // The stat event records this label, the name the package manager reports for the app.
        info.applicationInfo.nonLocalizedLabel = "Example Game";
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);

        broadcastWithData(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertEquals(Collections.singletonList("FC_APP_INSTALLED:Example Game"), statEvents());

        // a package gone again by the time the broadcast arrives is not counted
        broadcastWithData(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gone")));
        // Still one event: the second package is not installed, so no label can be read and
        // nothing is counted.
        assertEquals(1, statEvents().size());
    }

    @Test
    public void aDownloadedResourcePackageIsQueuedAndOfferedWhileTheAppIsInFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // With the app's own package on top of the only task, the app counts as being in front.
        task.topActivity = new ComponentName(app.getPackageName(), "MainActivity");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        Intent downloaded = new Intent("net.zenvotro.action.ACTION_RES_DOWNLOADED");
        downloaded.putExtra("path", app.getFilesDir() + "/res_9.zip");
        downloaded.putExtra("ver", 9);
        broadcast(downloaded);

        // A non-null peekTask shows the package was queued for update.
        assertTrue(UpdateManager.getInstance(app).peekTask() != null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // getSavedIntent returns the intent wrapped by the notification's PendingIntent.
        Intent tap = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("net.zenvotro.action.ACTION_RES_START_UPDATE", tap.getAction());

        // tapping it shows the home screen, then the update runs with the app out of sight
        startedServices();
        broadcast(tap);
        Intent home = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // A launcher on top of the task now makes the app count as out of sight.
        task.topActivity = new ComponentName("com.android.launcher", "Launcher");
        // Advances the looper clock by 600 ms so delayed work runs; the update service must have
        // started by then.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(startedServices().contains(UpdateService.class.getName()));
    }
}
