/*
 * Robolectric tests of scan check-in against a StubServer, with a member signed in before each
 * test. scan opens the screen and taps search. It catches the scanner intent the screen starts and
 * hands back a result carrying the code under "content". It then polls until a toast appears and
 * returns that toast's text. The tests compare this text with string resources and check the
 * member's points and the server's recorded check-ins. The last test first puts the member
 * database back to version 2 without three tables.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db.MemberDbHelper;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db.MemberDbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scan check-in: the member scans a station's code and is checked in there with points; an
 * unknown code is refused as no such station.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_Scan_CheckinActivityTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clearing both singletons lets the next getInstance calls start without an account object
        // left over from an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // the member's number, as the login-type page (FC_2132_LoginType_Activity) keeps it
        PreferenceStore.putString(app, "usernumber", "13800000000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps scan, returns the scanned code as the scanner does and waits for the screen's toast. */
    private String scan(String code) throws InterruptedException {
        FC_Scan_CheckinActivity screen = Robolectric.buildActivity(FC_Scan_CheckinActivity.class, new Intent())
                .setup().get();
        screen.findViewById(R.id.search_button).performClick();
        // The intent the screen started for the scanner; null means the tap opened nothing.
        Intent scanner = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull("no scanner opened", scanner);
        // Delivers the scan back to the screen as a RESULT_OK activity result.
        Shadows.shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("content", code));
        // Polls for up to 20000 ms, advancing the main looper clock by 10 ms on each pass so that
        // delayed messages come due.
        for (long end = System.currentTimeMillis() + 20000; ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; ) {
            // the screen shows its "checked in" message 200 ms after the answer
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast appeared in time.
        return toast == null ? null : text(toast.getView());
    }

    /** The text ToastHelper puts in its own view. */
    private static String text(View view) {
        // Searches depth first and returns the first TextView with non-empty text, or null if none
        // has any, so empty labels around the message are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = text(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aStationCodeChecksInWithPoints() throws Exception {
        assertEquals(app.getString(R.string.winscanner_checkinalreardy), scan("ST1"));
        // The member has 120 points when a check-in is refused, so a check-in at "ST1" adds 5,
        // making 125.
        assertEquals(125, server.getData().findUser("13800000000").points);
        assertEquals("ST1", server.getData().list("stationCheckins").get(0).optString("stationId"));
    }

    @Test
    public void anUnknownCodeIsNoStation() throws Exception {
        assertEquals(app.getString(R.string.winscanner_checkinplacenoexist), scan("XX9"));
        assertEquals(120, server.getData().findUser("13800000000").points);
    }

    @Test
    public void aStationCodeChecksInOnADatabaseKeptFromVersion2() throws Exception {
        // the member database as version 2 left it: the fixed tables, no coupon, ship point or
        // contact tables
        SQLiteDatabase db = new MemberDbHelper(app).getWritableDatabase();
        db.execSQL("DROP TABLE coupon_info");
        db.execSQL("DROP TABLE mmbr_ship_point");
        db.execSQL("DROP TABLE contact_info");
        // An SQLiteOpenHelper opening this file next sees version 2 and, if its own version is
        // higher, upgrades from there.
        db.setVersion(2);
        db.close();
        // Ensures the next getInstance() does not return a manager made before the tables were
        // dropped.
        ReflectionHelpers.setStaticField(MemberDbManager.class, "instance", null);

        assertEquals(app.getString(R.string.winscanner_checkinalreardy), scan("ST1"));
        // The query only succeeds if coupon_info exists again, and a count of 0 shows it came back
        // empty.
        Cursor coupons = MemberDbManager.getInstance().query("coupon_info", new String[]{"card_no"}, null, null, null, null);
        assertEquals(0, coupons.getCount());
        coupons.close();
    }
}
