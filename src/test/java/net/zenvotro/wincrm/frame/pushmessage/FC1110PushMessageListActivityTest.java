/*
 * Follows push actions from the server to the screen and to alarms. setUp clears the SyncHandler
 * and ActionDao singletons and makes another app's task the top one with this process cached. It
 * then runs SyncService's onHandleIntent directly and polls until at least two actions of type 503
 * or 504 are stored. The list test opens FC1110 over those stored actions and follows one into
 * BridgeWebViewContentActivity. fire finds a scheduled alarm by its type extra, hands it to
 * ActionReceiver and runs the ActionService it starts; the last two tests use it to check
 * notifications, the alert and a timed action.
 */
package net.zenvotro.wincrm.frame.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.action.ActionReceiver;
import net.zenvotro.winbase.action.ActionScheduler;
import net.zenvotro.winbase.action.ActionService;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.sync.SyncAction;
import net.zenvotro.winbase.sync.SyncHandler;
import net.zenvotro.winbase.sync.SyncService;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.notification.AlertActivity;
import net.zenvotro.wincrm.winjsbridge.BridgeWebViewContentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages: the server's action configuration (302) carries push actions; they are stored,
 * listed in FC_1110 and, when their alarm fires, notified (501-503) or alerted (504-506).
 */
@RunWith(RobolectricTestRunner.class)
public class FC1110PushMessageListActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // process-wide singletons: a new test is a new device
        ReflectionHelpers.setStaticField(SyncHandler.class, "instance", null);
        // Cleared so getInstance opens the action store for this test's application rather than
        // reusing one bound to an earlier test.
        ReflectionHelpers.setStaticField(ActionDao.class, "instance", null);
        // another app is in front and this app's process is in the background (the 504 alert
        // shows only then)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager activities = Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activities.setTasks(Collections.singletonList(task));
        activities.setProcesses(Collections.singletonList(process));
        // the sync the alarm starts: navigation, then the action configuration
        Intent intent = new Intent(app, SyncService.class);
        // The extra's key comes from SyncAction.getSyncAction(), and 3 is the value the sync
        // service is handed here.
        intent.putExtra(SyncAction.getSyncAction(), 3);
        SyncService sync = Robolectric.buildService(SyncService.class, intent).create().get();
        // onHandleIntent is protected in IntentService, so it is called through reflection.
        // Calling it directly runs the sync on the test thread instead of through the service's
        // start path.
        ReflectionHelpers.callInstanceMethod(sync, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Polls through Jobs.idle until at least two actions of type 503 or 504 are stored, or 20
        // seconds pass. A timeout is not reported here.
        long end = System.currentTimeMillis() + 20000;
        while (messages().size() < 2 && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<ActionModel> messages() {
        // Queries ActionDao with a selection and its two arguments; the remaining loadActions
        // parameters are passed as null or 0.
        return ActionDao.getInstance(app).loadActions("type IN(?,?)", new String[] {"503", "504"}, null, null, null, 0);
    }

    @Test
    public void serverPushMessagesAreListedAndOpenTheirPage() throws Exception {
        FC1110PushMessageListActivity screen = Robolectric.buildActivity(FC1110PushMessageListActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pmListView);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is an ActionModel; its msg is the text the test matches on.
            shown.add(((ActionModel) list.getAdapter().getItem(i)).msg);
        }
        assertTrue(shown.toString(), shown.contains("New arrivals in the mall") && shown.contains("Your points expire soon"));

        // the web message opens its page in the web content screen
        int web = shown.indexOf("New arrivals in the mall");
        // The click is given a real row view built by the adapter for that position, and the same
        // index is used for both position and id.
        list.performItemClick(list.getAdapter().getView(web, null, list), web, web);
        Intent page = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BridgeWebViewContentActivity.class.getName(), page.getComponent().getClassName());
        // The started intent is replayed into a full build of the content activity to see which
        // URL its WebView loads.
        BridgeWebViewContentActivity content = Robolectric.buildActivity(BridgeWebViewContentActivity.class, page).setup().get();
        WebView webView = (WebView) content.findViewById(R.id.webView);
        // The expected address uses server.getPort(), so the action's page address must point at
        // this test's local server.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/page/arrivals.html",
                Shadows.shadowOf(webView).getLastLoadedUrl());
        // the stand-in serves that page
        HttpURLConnection served = (HttpURLConnection) new URL(Shadows.shadowOf(webView).getLastLoadedUrl()).openConnection();
        assertEquals(200, served.getResponseCode());
        assertTrue(served.getContentType(), served.getContentType().startsWith("text/html"));
    }

    /** Fires the stored action's alarm as Android would and runs the service it starts. */
    private void fire(String type) throws Exception {
        // If several scheduled alarms carry the same type extra, the last one in the list is used.
        Intent alarm = null;
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            Intent saved = Shadows.shadowOf(scheduled.operation).getSavedIntent();
            if (Integer.parseInt(type) == saved.getIntExtra("type", 0)) {
                alarm = saved;
            }
        }
        assertNotNull("no alarm for " + type, alarm);
        // onReceive is called directly with the intent the alarm saved, the same intent the
        // platform would deliver when it fires.
        new ActionReceiver().onReceive(app, alarm);
        Intent start = null;
        long end = System.currentTimeMillis() + 5000;
        // The receiver may start other services first, so started services are taken one by one
        // until one is ActionService or 5 seconds pass.
        while ((start == null || !ActionService.class.getName().equals(start.getComponent().getClassName()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            start = Shadows.shadowOf(app).getNextStartedService();
        }
        assertNotNull(start);
        // The service is only created, not started. onHandleIntent runs through reflection, so its
        // work happens on the test thread inside fire.
        ActionService service = Robolectric.buildService(ActionService.class, start).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, start));
    }

    @Test
    public void pushActionsReachTheirProcessors() throws Exception {
        fire("503");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
        // an action with its own id runs once: the alarm firing again notifies nothing more
        fire("503");
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());

        fire("504");
        // The alert is read from the application's shadow, not an activity's. It is expected only
        // because setUp put another app in front.
        Intent alert = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Your points expire soon", alert.getStringExtra("msg"));
    }

    @Test
    public void aTimedActionFiredBeforeItsTimeWaitsForIt() throws Exception {
        // a message for an hour from now, to be shown within a minute of that time
        String time = TimeUtils.formatTime(System.currentTimeMillis() + 3600 * 1000L);
        ActionModel timed = new ActionModel();
        // The action is built by hand with a target time an hour ahead, formatted by TimeUtils,
        // and 60000 under distfac.
        timed.parse(new JSONObject().put("actionid", "PA9").put("type", 501).put("msg", "Flash sale")
                .put("extras", new JSONObject().put("time", time).put("distfac", "60000")).toString());
        ActionDao.getInstance(app).addAction(timed);
        // Scheduling sets the 501 alarm that fire looks up by its type extra; 2 is passed as
        // schedule takes it.
        ActionScheduler.schedule(app, 2, timed);

        fire("501");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, Shadows.shadowOf(notifications).getAllNotifications().size());
        // executeFlag is still 0 for PA9 after the early fire.
        assertEquals(0, ActionDao.getInstance(app).loadActions("actionId=?", new String[] {"PA9"}, null, null, null, 0).get(0).executeFlag);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long at = 0;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (501 == Shadows.shadowOf(scheduled.operation).getSavedIntent().getIntExtra("type", 0)) {
                at = scheduled.getTriggerAtMs();
            }
        }
        // The early fire must leave a 501 alarm set for the action's own time. It is compared with
        // parseTime of the same string, not with the original millis.
        assertEquals(TimeUtils.parseTime(time), at);
    }
}
