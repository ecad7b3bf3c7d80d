/*
 * Exercises ScheduleDao and VaccinationDatabaseHelper against Robolectric's SQLite. setUp
 * initialises AppContext and clears ScheduleDao's static instance, so that getInstance opens this
 * test's database. Three tests save rows through the DAO, read them back with selection, argument
 * and order strings, and edit or delete rows in place. The growth helper passes a child, a day, a
 * note and two measurements into ProductSpec setters. The last test builds a version-3
 * win_caledar.db by hand and opens it with the helper to check its upgrade to version 5.
 */
package net.zenvotro.component.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.Activity2;
import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.protocol.datamodle.Reminder;
import net.zenvotro.winbase.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Calendar, vaccines and growth: the growth log, the calendar plan items with their
 * alerts and the activity reminders the calendar screens keep in win_caledar.db through ScheduleDao.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleDaoTest {

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // a fresh application per test: let the singleton open this test's database
        Field instance = ScheduleDao.class.getDeclaredField("instance");
        // getDeclaredField plus setAccessible lets the static field be cleared whatever its access
        // modifier.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Each call gives a different child, day and note, while the stock is fixed at 30; height goes
     * in through setWeight and weight through setPrice.
     */
    private static ProductSpec growth(String child, String day, String note, float height, float weight) {
        ProductSpec spec = new ProductSpec();
        spec.setDescription(child);
        spec.setColorCode(day);
        spec.setColorName(day + " 10:00");
        spec.setSizeName(note);
        spec.setStock(30);
        spec.setWeight(height);
        spec.setPrice(weight);
        return spec;
    }

    @Test
    public void growthLogIsStoredPerChildAndEditedInPlace() {
        ScheduleDao dao = ScheduleDao.getInstance();
        ProductSpec first = growth("baby1", "2026-01-01", "first smile", 55.5f, 4.2f);
        assertTrue(dao.saveGrowthLog(first));
        assertTrue(dao.saveGrowthLog(growth("baby1", "2026-02-01", "rolls over", 60f, 5.1f)));
        assertTrue(dao.saveGrowthLog(growth("baby2", "2026-01-15", "other child", 50f, 3.9f)));

        // Sorted by "record_time desc", baby1's two logs return February first, then January;
        // baby2's log is filtered out.
        List<ProductSpec> logs = dao.getGrowthLogs("child=?", new String[] {"baby1"}, "record_time desc");
        assertEquals(2, logs.size());
        assertEquals("rolls over", logs.get(0).getSizeName());
        assertEquals("first smile", logs.get(1).getSizeName());
        // getWeight returns the height given to growth, 55.5, because the helper stores height
        // through setWeight.
        assertEquals(55.5f, logs.get(1).getWeight(), 0.001f);

        // editing the first record changes that row only
        first.setSizeName("first laugh");
        // The same object that was saved is updated, so the edit lands on its own row and the
        // February row keeps "rolls over".
        assertTrue(dao.updateGrowthLog(first));
        logs = dao.getGrowthLogs("child=?", new String[] {"baby1"}, "record_time asc");
        assertEquals(2, logs.size());
        assertEquals("first laugh", logs.get(0).getSizeName());
        assertEquals("rolls over", logs.get(1).getSizeName());
    }

    @Test
    public void planAlertsAreKeptPerPlanAndDeletedWithIt() {
        ScheduleDao dao = ScheduleDao.getInstance();
        Activity3 plan = new Activity3();
        plan.setTitle("Hepatitis B 2nd dose");
        plan.setStartDate("2026-03-01");
        plan.setCategory("vaccine");
        assertTrue(dao.saveCalendarItem(plan));
        // Saving assigns the plan a positive position, which the alerts below use as the plan's
        // id.
        assertTrue(plan.getPosition() > 0);

        for (String day : new String[] {"2026-02-28", "2026-03-01"}) {
            Reminder alert = new Reminder();
            alert.setDate(day);
            alert.setMemo("take the baby to the clinic");
            // Each alert is tied to the plan through setRepeatInterval, and the query below
            // matches that value as calendar_id.
            alert.setRepeatInterval(plan.getPosition());
            assertTrue(dao.saveCalendarAlert(alert));
        }
        Reminder other = new Reminder();
        other.setDate("2026-04-01");
        // This alert points at plan id + 1, so it belongs to a different plan.
        other.setRepeatInterval(plan.getPosition() + 1);
        assertTrue(dao.saveCalendarAlert(other));

        String[] planId = {String.valueOf(plan.getPosition())};
        // Two of the three saved alerts carry this plan's id.
        assertEquals(2, dao.getCalendarAlerts("calendar_id=?", planId, "alert_date").size());

        // the plan is marked done in place
        plan.setFlag(1);
        assertTrue(dao.updateCalendarItem(plan));
        assertEquals(1, dao.getCalendarItem(plan.getPosition()).getFlag());
        assertEquals("Hepatitis B 2nd dose", dao.getCalendarItem(plan.getPosition()).getTitle());

        dao.deleteCalendarAlerts(plan.getPosition());
        assertEquals(0, dao.getCalendarAlerts("calendar_id=?", planId, null).size());
        // Deleting this plan's alerts leaves only the alert of the other plan.
        assertEquals(1, dao.getCalendarAlerts(null, null, null).size());
        // An id with no row gives null rather than an empty item.
        assertNull(dao.getCalendarItem(plan.getPosition() + 100));
    }

    @Test
    public void activityReminderKeepsTheCalendarEventIds() {
        ScheduleDao dao = ScheduleDao.getInstance();
        Activity2 acvt = new Activity2();
        acvt.setAcvtCode("A100");
        acvt.setAcvtTheme("Mother and baby class");
        acvt.setAcvtBeforeMinutes(30);
        assertTrue(dao.saveAcvtInfo(acvt));

        // The start and end ids, 11 and 22, come back through getStartMillis and getEndMillis.
        dao.updateAcvtEvent("A100", 11L, 22L);
        Activity2 stored = dao.getAcvtInfo("A100");
        assertNotNull(stored);
        assertEquals("Mother and baby class", stored.getAcvtTheme());
        assertEquals(30, stored.getAcvtBeforeMinutes());
        assertEquals(11L, stored.getStartMillis());
        assertEquals(22L, stored.getEndMillis());
        // A code with no row gives null.
        assertNull(dao.getAcvtInfo("unknown"));
    }

    @Test
    public void upgradeFromVersion3KeepsOnlyTheFirstLineOfAlertsAndAddsTheActivityTable() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("win_caledar.db"), null);
        // The old calendar_alert layout is created by hand so that the helper sees an existing
        // version-3 database.
        old.execSQL("CREATE TABLE calendar_alert (_id INTEGER PRIMARY KEY NOT NULL, alert_date TEXT, "
                + "alert_des TEXT, calendar_id TEXT, event_id TEXT, exe_times TEXT, remind_id TEXT, _title TEXT);");
        ContentValues values = new ContentValues();
        values.put("alert_des", "BCG\nfirst line only\nmore");
        values.put("calendar_id", "1");
        old.insert("calendar_alert", null, values);
        // The same ContentValues is reused, so the second row keeps calendar_id "1" and differs
        // only in its description.
        values.put("alert_des", "one line");
        old.insert("calendar_alert", null, values);
        // Version 3 is below the helper's version 5, so opening the file runs its upgrade.
        old.setVersion(3);
        // The file is closed so that the helper opens it fresh.
        old.close();

        SQLiteDatabase db = new VaccinationDatabaseHelper(app).getWritableDatabase();
        assertEquals(5, db.getVersion());
        // Rows come back in _id order, that is, in insertion order.
        Cursor cursor = db.query("calendar_alert", new String[] {"alert_des"}, null, null, null, null, "_id");
        assertTrue(cursor.moveToNext());
        // "BCG\nfirst line only\nmore" is cut to the text before its first line break.
        assertEquals("BCG", cursor.getString(0));
        assertTrue(cursor.moveToNext());
        // A description with no line break is kept as it is.
        assertEquals("one line", cursor.getString(0));
        cursor.close();
        Cursor acvt = db.rawQuery("SELECT count(*) FROM acvt_info", null);
        // The count query returns a row only if acvt_info exists; a missing table makes rawQuery
        // throw.
        assertTrue(acvt.moveToNext());
        acvt.close();
        db.close();
    }
}
