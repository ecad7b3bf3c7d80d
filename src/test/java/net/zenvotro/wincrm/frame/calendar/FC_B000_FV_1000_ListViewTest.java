package net.zenvotro.wincrm.frame.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.activities.NewGrowthDailyActivity;
import net.zenvotro.wincrm.frame.calendar.activities.VaccineActivity;
import net.zenvotro.wincrm.frame.calendar.vaccine.CalendarAlertManager;
import net.zenvotro.wincrm.frame.membermgr.aiyingshi.FC_AYS_AddChildActivity;
import net.zenvotro.wincrm.frame.membermgr.aiyingshi.FC_AYS_MemberInfoActivity;
import net.zenvotro.wincrm.frame.pushmessage.FC_1130LocalMsgsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The calendar tab (FC_B000): the growth calendar of the member's child, the daily records kept
 * on the device, and the vaccines the server schedules for the child (383) with their reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_B000_FV_1000_ListViewTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in as the demo member and adds the baby Mia on Me and my babies, as the member does. */
    public static void signInWithBaby(Application app) throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        addBaby(app);
    }

    /** Adds the baby Mia on Me and my babies, as the member does. */
    private static void addBaby(Application app) throws Exception {
        Activity page = Robolectric.buildActivity(FC_AYS_MemberInfoActivity.class, new Intent()).setup().get();
        page.findViewById(R.id.ays_memberinfo_childs_add_view).performClick();
        final Activity form = Robolectric.buildActivity(FC_AYS_AddChildActivity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.acvt_ays_addchild_name_v)).setText("Mia");
        ((RadioButton) form.findViewById(R.id.acvt_ays_addchild_gender_f_v)).setChecked(true);
        form.findViewById(R.id.acvt_ays_addchild_brith_v).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.acvt_ays_addchild_ok_v).performClick();
        Jobs.until("baby not added", new Jobs.Condition() {
            public boolean holds() {
                return form.isFinishing();
            }
        });
    }

    /** From the start, the main tab screen with the Calendar tab tapped. */
    public static Activity openCalendar(Application app) throws Exception {
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, "Calendar");
        Jobs.tap(main, "Calendar");
        return main;
    }

    private void writeRecord(String text) {
        NewGrowthDailyActivity screen = Robolectric.buildActivity(NewGrowthDailyActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.calendar_new_event_content)).setText(text);
        screen.findViewById(R.id.calendar_new_event_save_btn).performClick();
    }

    /** Opens the Me entry with the tree code from the main tab screen, as its row does. */
    private Activity openMeEntry(Activity main, String treeCode) throws Exception {
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, treeCode), main, null, null);
        return opened(main);
    }

    /** The screen that the given one opened, created and shown. */
    private static Activity opened(Activity screen) throws Exception {
        return Jobs.open(Shadows.shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void calendarTabShowsTheMonthTheDailyRecordsAndTheServersVaccines() throws Exception {
        // signed out, then signed in again through Me > Settings > Log out, with no baby: the tab
        // opens (its page leaves no half-built calendar behind for the vaccine sync below)
        Activity settings = openMeEntry(openCalendar(app), "member_setting");
        Jobs.waitFor(settings, "Log out");
        Jobs.tap(settings, "Log out");
        Activity logout = opened(settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle(0);
        final Activity login = opened(logout);
        ((EditText) login.findViewById(R.id.login_id)).setText("13800000000");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        Jobs.until("not signed in", new Jobs.Condition() {
            public boolean holds() {
                return login.isFinishing();
            }
        });
        Activity signedIn = opened(login);
        Jobs.waitFor(signedIn, "Calendar");
        Jobs.tap(signedIn, "Calendar");
        Jobs.waitFor(signedIn, "Growth daily");

        addBaby(app);
        writeRecord("First steps");
        writeRecord("First word");

        // the month of the baby's growth calendar, under the daily and tree tabs
        final Activity main = openCalendar(app);
        Jobs.waitFor(main, new SimpleDateFormat("yyyy/MM").format(new Date()));
        List<String> texts = Jobs.texts(main);
        assertTrue(texts.toString(), texts.contains("Growth daily") && texts.contains("Growth tree"));
        assertTrue(texts.toString(), texts.toString().contains("Mia"));

        // the daily list
        Jobs.view(main, R.id.growth_daily_switch_btn).performClick();
        Jobs.waitFor(main, "First steps");
        Jobs.waitFor(main, "First word");

        // the calendar asked the server for the child's vaccines: Me > Vaccine plan lists them
        Jobs.until("no vaccines synced", new Jobs.Condition() {
            public boolean holds() {
                return !CalendarAlertManager.getInstance().loadFreeVaccineNames().isEmpty();
            }
        });
        Activity vaccines = openMeEntry(main, "member_vaccines");
        assertTrue(vaccines instanceof VaccineActivity);
        String names = ((TextView) vaccines.findViewById(R.id.free_vacc_names)).getText().toString();
        assertTrue(names, names.contains("BCG") && names.contains("Polio (1)"));

        // their reminders due by today are listed with the local messages (Me > Reminders)
        Activity messages = openMeEntry(main, "member_reminders");
        assertTrue(messages instanceof FC_1130LocalMsgsListActivity);
        ListView list = (ListView) messages.findViewById(R.id.acvt_fc1130_msgs_listview);
        final ListAdapter reminders = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Jobs.until("no reminders", new Jobs.Condition() {
            public boolean holds() {
                return reminders.getCount() >= 4;
            }
        });
        assertEquals(4, reminders.getCount());
    }
}
