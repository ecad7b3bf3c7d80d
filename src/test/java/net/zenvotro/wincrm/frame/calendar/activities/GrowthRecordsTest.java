/*
 * Checks growth records that a parent saves through NewGrowthDailyActivity, as later screens read
 * them back. The tree tab's curve views, a record's own GrowthLogActivity page and the calendar's
 * drawer for a tapped day are each tested. setUp signs in and adds the baby Mia, and each test
 * then saves records with writeRecord or drives the record form's camera with takePhoto. The
 * results are read from views, from private fields through ReflectionHelpers, or from the
 * activities the screens start. findDay walks the view tree to find the cell for a date, so the
 * test can tap it.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.widget.calendar.WinCalendarDayView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.FC_B000_FV_1000_ListViewTest;
import net.zenvotro.wincrm.frame.calendar.views.BabyInfoView;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The growth records a parent keeps in the calendar tab: the tree tab's weight and height curves
 * drawn from them, a record of the daily list opened on its own page, and a day's records listed
 * when the day is tapped in the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthRecordsTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // Signs in and adds the baby Mia on each run, so every test has a child to keep records
        // for, and the chart title below names Mia.
        FC_B000_FV_1000_ListViewTest.signInWithBaby(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills the new-record form and saves it. Tests pass an empty string for a field they leave
     * blank, such as a record with measurements only or with text only.
     */
    private void writeRecord(String text, String height, String weight) {
        NewGrowthDailyActivity screen = Robolectric.buildActivity(NewGrowthDailyActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.calendar_new_event_content)).setText(text);
        ((EditText) screen.findViewById(R.id.calendar_new_event_height)).setText(height);
        ((EditText) screen.findViewById(R.id.calendar_new_event_weight)).setText(weight);
        screen.findViewById(R.id.calendar_new_event_save_btn).performClick();
    }

    @Test
    public void theTreeTabDrawsTheRecordedCurves() {
        // Saves a measurement-only record: 66 for height and 7.5 for weight, the values the curve
        // points are checked against below.
        writeRecord("", "66", "7.5");

        // the calendar tab's second tab
        GrowthTreeActivity tree = Robolectric.buildActivity(GrowthTreeActivity.class).setup().visible().get();
        // Lets one second of main-looper time pass, so tasks the page posts with a delay have run
        // before its views are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The baby_info panel stays hidden until the switch button is pressed.
        assertEquals(View.GONE, tree.findViewById(R.id.baby_info).getVisibility());

        tree.findViewById(R.id.switchbtn).performClick();
        assertEquals(View.VISIBLE, tree.findViewById(R.id.baby_info).getVisibility());
        // points2 is a private list in each curve view, read by reflection. The single saved
        // record is expected to give exactly one point in each.
        List<?> weights = ReflectionHelpers.getField(tree.findViewById(R.id.baby_weight), "points2");
        List<?> heights = ReflectionHelpers.getField(tree.findViewById(R.id.baby_height), "points2");
        assertEquals(1, weights.size());
        assertEquals(1, heights.size());
        // The floats are compared within 0.01, so 66f and 7.5f read back from the points match the
        // text entered in the form.
        assertEquals(66f, ((BabyInfoView.Measurement) heights.get(0)).heightCm, 0.01);
        assertEquals(7.5f, ((BabyInfoView.Measurement) weights.get(0)).weightKg, 0.01);

        // the weight curve's second half year
        tree.findViewById(R.id.growth_weight_next_btn).performClick();
        // The expected title is built from the same string resource, formatted with Mia, 6 and 12,
        // so the check follows the resource's wording instead of a fixed literal.
        assertEquals(app.getString(R.string.calender_curve_weight_title, "Mia", 6, 12),
                ((TextView) tree.findViewById(R.id.growth_weight_chart_title)).getText().toString());
    }

    @Test
    public void aDailyRecordOpensOnItsOwnPage() throws Exception {
        writeRecord("First tooth", "", "");
        Activity main = FC_B000_FV_1000_ListViewTest.openCalendar(app);
        // The calendar tab builds its page after start, so the test waits for the daily-list
        // switch before pressing it.
        Jobs.until("no switch to the daily list", switchShown(main));
        Jobs.view(main, R.id.growth_daily_switch_btn).performClick();
        Jobs.waitFor(main, "First tooth");
        Jobs.tap(main, "First tooth");

        // Robolectric only records the activity started by the tap, so the test builds
        // GrowthLogActivity itself from that intent.
        Intent page = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(GrowthLogActivity.class.getName(), page.getComponent().getClassName());
        GrowthLogActivity log = Robolectric.buildActivity(GrowthLogActivity.class, page).setup().get();
        TextView text = (TextView) log.findViewById(R.id.growthlog_only_content);
        assertTrue(text.isShown());
        // The page shows the record's text led by four tab characters.
        assertEquals("\t\t\t\tFirst tooth", text.getText().toString());
    }

    @Test
    public void aTapOnADayWithRecordsListsThemInTheDrawer() throws Exception {
        writeRecord("First tooth", "", "");
        final Activity main = FC_B000_FV_1000_ListViewTest.openCalendar(app);
        Jobs.until("no switch to the daily list", switchShown(main));
        // Before any day is tapped, no event row is shown.
        assertNull(Jobs.view(main, R.id.calendar_event_item_content));

        // Starts the search from the window's root view, with today's date formatted by TimeUtils
        // as the day cells hold it.
        View today = findDay(main.getWindow().getDecorView(), TimeUtils.formatDate(new Date()));
        long now = SystemClock.uptimeMillis();
        // Sends a raw down and up pair at (5, 5), 50 ms apart and sharing one down time, so the
        // tap reaches the day cell's own touch handling.
        today.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        today.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Jobs.until("the day's record not listed", new Jobs.Condition() {
            public boolean holds() {
                return Jobs.view(main, R.id.calendar_event_item_content) != null;
            }
        });
        TextView record = (TextView) Jobs.view(main, R.id.calendar_event_item_content);
        assertEquals("First tooth", record.getText().toString());
    }

    @Test
    public void aCancelledSecondPhotoKeepsTheFirstOnTheRecord() throws Exception {
        // Takes a photo that succeeds, then taps again and cancels the camera. The cancelled
        // result must not clear the first photo.
        NewGrowthDailyActivity screen = Robolectric.buildActivity(NewGrowthDailyActivity.class).setup().get();
        takePhoto(screen, Activity.RESULT_OK);
        // the parent taps the photo again and cancels the camera
        takePhoto(screen, Activity.RESULT_CANCELED);
        ((EditText) screen.findViewById(R.id.calendar_new_event_content)).setText("Bath time");
        screen.findViewById(R.id.calendar_new_event_save_btn).performClick();

        // the saved record goes on to the share screen with its photo
        Intent share = Shadows.shadowOf(screen).getNextStartedActivity();
        // Started activities are recorded in order, so the loop discards any before
        // ShareListActivity.
        while (share != null && !ShareListActivity.class.getName().equals(share.getComponent().getClassName())) {
            share = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        // A non-null imgPath extra on the share intent shows that the first photo survived the
        // cancelled second attempt.
        assertNotNull("the photo was dropped", share.getStringExtra("imgPath"));
    }

    @Test
    public void aShownPhotoIsNotKeptOpen() throws Exception {
        NewGrowthDailyActivity screen = Robolectric.buildActivity(NewGrowthDailyActivity.class).setup().get();
        takePhoto(screen, Activity.RESULT_OK);
        // imagePath is the record screen's private path of the photo it shows, read by reflection.
        File photo = new File((String) ReflectionHelpers.getField(screen, "imagePath"));
        assertTrue(photo.exists());
        // the process's open files are the links in /proc/self/fd
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Canonical paths resolve each descriptor link to the file it points at. A match means
            // the process still holds the photo open after showing it.
            assertFalse("the photo is still open", photo.getCanonicalFile().equals(fd.getCanonicalFile()));
        }
    }

    /** Taps the record's photo and takes a photo with the camera, which gives the result. */
    private void takePhoto(NewGrowthDailyActivity screen, int result) throws Exception {
        // Tapping the photo opens a choice dialog, and its first item starts the camera for a
        // result.
        screen.findViewById(R.id.calendar_new_event_img).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Robolectric records the camera intent without running any camera, so the test acts as
        // the camera.
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // Only a successful shot writes a 60 by 40 JPEG to the EXTRA_OUTPUT uri. A cancelled one
        // leaves nothing written, as a real camera would.
        if (result == Activity.RESULT_OK) {
            // the camera writes the photo to the uri it is given
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            OutputStream out = app.getContentResolver().openOutputStream(output);
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // Delivers the result code to the screen with no data intent, so the screen must rely on
        // the uri it passed to the camera.
        Shadows.shadowOf(screen).receiveResult(camera.intent, result, null);
    }

    /** The calendar tab's page is shown (its switch to the daily list with it). */
    private static Jobs.Condition switchShown(final Activity main) {
        // Returns a fresh condition for the given activity, so both calendar tests can wait on the
        // same check.
        return new Jobs.Condition() {
            public boolean holds() {
                return Jobs.view(main, R.id.growth_daily_switch_btn) != null;
            }
        };
    }

    private static View findDay(View view, String date) {
        // Depth-first search that returns the first match. isShown skips day cells that are not on
        // screen, so a hidden cell holding the same date string is not picked.
        if (view instanceof WinCalendarDayView && view.isShown() && date.equals(((WinCalendarDayView) view).getDateStr())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no shown cell in this subtree has the date, so the caller moves on to
        // the next sibling.
        return null;
    }
}
