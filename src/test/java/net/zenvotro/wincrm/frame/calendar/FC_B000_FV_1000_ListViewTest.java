package net.zenvotro.wincrm.frame.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.xmlparser.MainConfigParser;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.activities.GrowthCalendarPanel;
import net.zenvotro.wincrm.frame.calendar.activities.GrowthEventPanel;
import net.zenvotro.wincrm.frame.calendar.activities.NewGrowthDailyActivity;
import net.zenvotro.wincrm.frame.calendar.activities.VaccineActivity;
import net.zenvotro.wincrm.frame.pushmessage.FC_1130LocalMsgsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The calendar tab (FC_B000): the growth calendar of the member's child, the daily records kept
 * on the device, and the vaccines the server schedules for the child (383) with their reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_B000_FV_1000_ListViewTest {

    /** A host of tab pages, as the main tab screen is one. */
    public static class Host extends ResourceDownloaderBaseActivity {
        @Override
        protected void onContentReady() {
        }

        @Override
        public void onSuccess() {
        }
    }

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        // the member's child, as the baby info screen keeps it
        UserInfoStore.storeUserWithChild(app, "{\"items\":[{\"itemId\":\"B1\",\"name\":\"Mia\",\"birthday\":\"2026-06-01\",\"sex\":\"2\"}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void writeRecord(String text) {
        NewGrowthDailyActivity screen = Robolectric.buildActivity(NewGrowthDailyActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.calendar_new_event_content)).setText(text);
        screen.findViewById(R.id.calendar_new_event_save_btn).performClick();
    }

    @Test
    public void growthCalendarShowsTheDailyRecordsAndTheServersVaccines() throws Exception {
        writeRecord("First steps");
        writeRecord("First word");

        // the calendar tab's page (registered for FC_B000) hosts GrowthDailyActivity in a
        // LocalActivityManager, which Robolectric can't run: its two panels are built as it builds
        // them, in the tab's host
        assertTrue(MainConfigParser.getInstance().findViewByKeys("FC_B000", "FV_1000") instanceof FC_B000_FV_1000_ListView);
        Activity host = Robolectric.buildActivity(Host.class).setup().get();
        UserManager users = UserManager.getInstance(app);
        UserAccount2.ChildItem child = users.getUserToken().getItems().get(0);
        GrowthCalendarPanel calendar = new GrowthCalendarPanel(host, users.getCurrentUser(), child);
        host.setContentView(calendar.getView());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // the daily list
        GrowthEventPanel events = new GrowthEventPanel(host, child);
        host.setContentView(events.getView());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> texts = Jobs.texts(events.getView());
        assertTrue(texts.toString(), texts.contains("First steps") && texts.contains("First word"));

        // the calendar asked the server for the child's vaccines: the vaccine screen lists them
        long end = System.currentTimeMillis() + 20000;
        VaccineActivity vaccines = null;
        while ((vaccines == null || vaccines.isFinishing()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            vaccines = Robolectric.buildActivity(VaccineActivity.class).setup().get();
        }
        String names = ((TextView) vaccines.findViewById(R.id.free_vacc_names)).getText().toString();
        assertTrue(names, names.contains("BCG") && names.contains("Polio (1)"));

        // their reminders due by today are listed with the local messages
        Bundle node = new Bundle();
        node.putString("treecode", "member");
        node.putString("fccode", "FC_1130");
        Intent intent = new Intent(app, FC_1130LocalMsgsListActivity.class);
        intent.putExtra("bundledata", node);
        FC_1130LocalMsgsListActivity messages = Robolectric.buildActivity(FC_1130LocalMsgsListActivity.class, intent).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.acvt_fc1130_msgs_listview);
        ListAdapter reminders = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        end = System.currentTimeMillis() + 20000;
        while (reminders.getCount() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(4, reminders.getCount());
    }
}
