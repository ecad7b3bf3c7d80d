/*
 * Reads and writes the three stat_db tables through one SQLiteDatabase, opened by a single shared
 * instance on first use. Stat and crash events are inserted as rows built from event getters.
 * Stat, error and crash rows are read back as cursors filtered by a fixed event-type code, either
 * in full or capped at a page size. Rows a caller has handled are removed by matching their start
 * times. Each query returns an open Cursor that the caller must close.
 */
package net.zenvotro.winbase.stat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.event.CrashEvent;
import net.zenvotro.winbase.stat.event.StatBaseEvent;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class StatDbOperator {
    private static StatDbOperator instance = null;
    /**
     * Opened once in the constructor and kept for the lifetime of the instance; no method here
     * closes it.
     */
    private SQLiteDatabase db = null;
    StatDbHelper dbHelper = null;
    private static final String TAG = "WinStatDBOperator";

    /**
     * The application context is used so that the long-lived singleton keeps no reference to an
     * Activity or other short-lived context. getWritableDatabase runs onCreate or onUpgrade at
     * this point, so the first getInstance call may do schema work on the calling thread.
     */
    private StatDbOperator(Context context) {
        dbHelper = new StatDbHelper(context.getApplicationContext(), StatDbHelper.DATABASE_VERSION);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each build an
     * instance and open the database twice. Only the context passed on the first call is used;
     * later arguments are ignored.
     */
    public static synchronized StatDbOperator getInstance(Context context) {
        if (instance == null) {
            instance = new StatDbOperator(context);
        }
        return instance;
    }

    /**
     * Copies the event fields into ContentValues and inserts one row into stat_info_table. It
     * returns false when insert reports -1 for a failure.
     */
    private boolean insertStatEventRow(StatEvent statEvent) {
        ContentValues cv = new ContentValues();
        cv.put(StatTableColumns.STAT_OBJ_STRING_ID, statEvent.getObjectId());
        cv.put(StatTableColumns.STAT_EVENT_TYPE, statEvent.getEventType());
        cv.put(StatTableColumns.STAT_EVENT_START_TIME, statEvent.getStartTime());
        cv.put(StatTableColumns.STAT_EVENT_END_TIME, statEvent.getEndTime());
        cv.put(StatTableColumns.STAT_OBJ_DESP, statEvent.getObjectDesc());
        cv.put(StatTableColumns.STAT_LOCATION_LATITUDE, statEvent.getLatitude());
        cv.put(StatTableColumns.STAT_LOCATION_LONGITUDE, statEvent.getLongitude());
        cv.put(StatTableColumns.STAT_LOCATION_DESC, statEvent.getLocationDesc());
        cv.put(StatTableColumns.STAT_EVENT_USER_ID, statEvent.getUserId());
        // The extra text is treated as a JSON object and stamped with a resver key read from the
        // json_cached preference. Example: a null or empty extra becomes {"resver":N}, and an
        // extra of {"k":"v"} gains resver next to k. If the extra is not valid JSON, the exception
        // is logged and the original text is stored unchanged, without resver.
        String extra = statEvent.getExtra();
        try
        {
	        JSONObject extends_json = null;
	        if (TextUtils.isEmpty(extra)) {
	        	extends_json = new JSONObject();
	        } else {
	        	extends_json = new JSONObject(extra);
	        }	        
	        // putOpt skips only null values. The int read here is boxed and is never null, so
	        // resver is always written when parsing succeeds.
	        extends_json.putOpt("resver", PreferenceStore.getInt(AppContext.getContext(), "json_cached"));
	        extra = extends_json.toString();
        }
        catch(JSONException e)
        {
        	Logger.timeTraceArgs(new String[]{TAG, e.getMessage()}); 
        }
        if (extra != null)
        	cv.put(StatTableColumns.STAT_OBJ_EXTRA, extra);
        if (statEvent.getObjectCode() != null)
        	cv.put(StatTableColumns.STAT_OBJ_TC, statEvent.getObjectCode());
        if (statEvent.getParentObjectCode() != null)
        	cv.put(StatTableColumns.STAT_OBJ_PTC, statEvent.getParentObjectCode());

        //insert row to stat table
        long row = db.insert("stat_info_table", null, cv);
        Logger.debug(TAG, "insert new stat event at row: " + row);

        if (row < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns every matching row, with no limit and no ORDER BY, so the row order is whatever
     * SQLite produces.
     */
    public Cursor queryStatEvents() {
        Cursor statCursor = null;
        //select the stat events of types 1, 2 and 5
        String where = StatTableColumns.STAT_EVENT_TYPE + "=?" + " OR "
                       + StatTableColumns.STAT_EVENT_TYPE + "=?" + " OR "
                       + StatTableColumns.STAT_EVENT_TYPE + "=?";

        String[] params = {String.valueOf(1),
                           String.valueOf(2),
                           String.valueOf(5)};
        statCursor = db.query("stat_info_table", StatTableColumns.statProjection,
                              where, params, null, null, null, null);
        return statCursor;
    }

    /**
     * Uses the same filter as the overload without arguments. pageSize is passed as the LIMIT
     * clause in text form, so 50 yields at most 50 rows. With no ORDER BY, the query does not fix
     * which rows fill the page.
     */
    public Cursor queryStatEvents(int pageSize) {
        Cursor statCursor = null;
        //select the stat events of types 1, 2 and 5
        String where = StatTableColumns.STAT_EVENT_TYPE + "=?" + " OR "
                       + StatTableColumns.STAT_EVENT_TYPE + "=?" + " OR "
                       + StatTableColumns.STAT_EVENT_TYPE + "=?";

        String[] params = {String.valueOf(1),
                           String.valueOf(2),
                           String.valueOf(5)};
        statCursor = db.query("stat_info_table", StatTableColumns.statProjection,
                              where, params, null, null, null, String.valueOf(pageSize));
        return statCursor;
    }

    /**
     * Rows are matched by start time only, not by _id or type, so any row whose start time equals
     * that of a listed event is removed. Example: events at times 100, 200 and 300 give
     * 'stat_event_start_time=? OR stat_event_start_time=? OR stat_event_start_time=?' with the
     * params 100, 200 and 300.
     */
    public void deleteStatEvents(ArrayList<StatBaseEvent> statEvents) {
        // an empty where clause would delete every row
        if (statEvents != null && !statEvents.isEmpty()) {
            StringBuilder where = new StringBuilder();
            String[] params = new String[statEvents.size()];

            for (int i = 0; i < statEvents.size(); i++) {
                where.append(StatTableColumns.STAT_EVENT_START_TIME + "=?");
                // The separator is left out after the last term, so the clause does not end in a
                // dangling OR.
                if (i < statEvents.size() - 1) {
                    where.append(" OR ");
                }
                params[i] = String.valueOf((statEvents.get(i)).getStartTime());
            }
            int deletedRow = db.delete("stat_info_table", where.toString(),
                                       params);
            Logger.debug(TAG, "deleted row is:" + deletedRow);
        }
    }

    /**
     * Inserts one crash_info_table row built from the event getters. It returns false when insert
     * returns -1.
     */
    public boolean insertCrashEvent(CrashEvent crashEvent) {
        ContentValues cv = new ContentValues();
        cv.put(StatTableColumns.STAT_OBJ_STRING_ID, crashEvent.getObjectId());
        cv.put(StatTableColumns.CRASH_EVENT_TYPE, crashEvent.getEventType());
        cv.put(StatTableColumns.STAT_EVENT_START_TIME, crashEvent.getStartTime());
        cv.put(StatTableColumns.CRASH_APP_VERSION, crashEvent.getAppVersion());
        cv.put(StatTableColumns.CRASH_OS_VERSION, crashEvent.getOsVersion());
        cv.put(StatTableColumns.CRASH_LOG_FILE_PATH, crashEvent.getLogPath());
        cv.put(StatTableColumns.CRASH_PROJECT, crashEvent.getProject());
        cv.put(StatTableColumns.CRASH_USER_ID, crashEvent.getUserId());
        cv.put(StatTableColumns.CRASH_USER_NAME, crashEvent.getUserName());

        //insert row to crash log table
        long row = db.insert("crash_info_table", null, cv);
        Logger.debug(TAG, "insert " + row + " rows value for error crash time: "
                       + crashEvent.getStartTime());

        if (row < 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean insertStatEvent(StatEvent statEvent) {
        return insertStatEventRow(statEvent);
    }

    /**
     * Only rows whose error type is 3 are returned, with their columns in errProjection order.
     */
    public Cursor queryErrEvents() {
        String where = StatTableColumns.ERR_EVENT_TYPE + "=?";
        String[] params = {String.valueOf(3)};
        Cursor errCursor = db.query("err_info_table", StatTableColumns.errProjection,
                                    where, params, null, null, null, null);
        return errCursor;
    }

    public Cursor queryErrEvents(int pageSize) {
        String where = StatTableColumns.ERR_EVENT_TYPE + "=?";
        String[] params = {String.valueOf(3)};
        Cursor errCursor = db.query("err_info_table", StatTableColumns.errProjection,
                                    where, params, null, null, null, String.valueOf(pageSize));
        return errCursor;
    }

    /**
     * Uses the same start-time matching as deleteStatEvents, applied to err_info_table, which also
     * has the stat_event_start_time column.
     */
    public void deleteErrEvents(ArrayList<StatBaseEvent> errEvents) {
        // an empty where clause would delete every row
        if (errEvents != null && !errEvents.isEmpty()) {
            StringBuilder where = new StringBuilder();
            String[] params = new String[errEvents.size()];

            for (int i = 0; i < errEvents.size(); i++) {
                where.append(StatTableColumns.STAT_EVENT_START_TIME + "=?");
                if (i < errEvents.size() - 1) {
                    where.append(" OR ");
                }
                params[i] = String.valueOf((errEvents.get(i)).getStartTime());
            }
            int deletedRow = db.delete("err_info_table", where.toString(),
                                       params);
            Logger.debug(TAG, "deleted row is:" + deletedRow);
        }
    }

    /**
     * Crash rows are those with crash type 4. The paged overload below adds pageSize as the LIMIT.
     */
    public Cursor queryCrashEvents() {
        String where = StatTableColumns.CRASH_EVENT_TYPE + "=?";
        String[] params = {String.valueOf(4)};
        Cursor crashCursor = db.query("crash_info_table", StatTableColumns.crashProjection,
                                      where, params, null, null, null, null);
        return crashCursor;
    }

    public Cursor queryCrashEvents(int pageSize) {
        String where = StatTableColumns.CRASH_EVENT_TYPE + "=?";
        String[] params = {String.valueOf(4)};
        Cursor crashCursor = db.query("crash_info_table", StatTableColumns.crashProjection,
                                      where, params, null, null, null, String.valueOf(pageSize));
        return crashCursor;
    }

    /**
     * Works like deleteStatEvents on crash_info_table, so a crash row that shares a start time
     * with a listed event is removed too.
     */
    public void deleteCrashEvents(ArrayList<StatBaseEvent> crashEvents) {
        // an empty where clause would delete every row
        if (crashEvents != null && !crashEvents.isEmpty()) {
            StringBuilder where = new StringBuilder();
            String[] params = new String[crashEvents.size()];

            for (int i = 0; i < crashEvents.size(); i++) {
                where.append(StatTableColumns.STAT_EVENT_START_TIME + "=?");
                if (i < crashEvents.size() - 1) {
                    where.append(" OR ");
                }
                params[i] = String.valueOf((crashEvents.get(i)).getStartTime());
            }
            int deletedRow = db.delete("crash_info_table", where.toString(),
                                       params);
            Logger.debug(TAG, "deleted row is:" + deletedRow);
        }
    }
}
