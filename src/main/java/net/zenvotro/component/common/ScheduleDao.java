/*
 * Singleton SQLite access object over VaccinationDatabaseHelper for four tables: acvt_info,
 * calendar_item, calendar_alert and growth_log. Private converters map Activity3, Reminder and
 * ProductSpec fields onto column names in both directions, so a save and a later read must use the
 * matching pair. Read methods open a cursor through query, convert each row and close the cursor
 * in finally. Errors are logged and yield null, a possibly partial list or false rather than being
 * thrown. Calendar item and growth log inserts write the new row id back into the object.
 */
package net.zenvotro.component.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.Activity2;
import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.protocol.datamodle.Reminder;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;

public class ScheduleDao {

    private static final String TAG = ScheduleDao.class.getSimpleName();

    private static ScheduleDao instance = null;
    /**
     * Static but assigned in the private constructor, so it is set only once getInstance has run;
     * getInstance is unsynchronized and uses the application context.
     */
    private static VaccinationDatabaseHelper dbHelper = null;

    private ScheduleDao(Context context) {
        dbHelper = new VaccinationDatabaseHelper(context);
    }

    public static ScheduleDao getInstance() {
        if (instance == null) {
            instance = new ScheduleDao(AppContext.getContext());
        }

        return instance;
    }

    /**
     * Model getters are reused for columns with other names: getEndMillis goes to event_id,
     * getStartMillis to remind_id, getRepeatInterval holds the owning plan id and getRepeatCount
     * holds the row _id. alertFromCursor reverses exactly this mapping.
     */
    private ContentValues toAlertValues(Reminder reminder) {
        ContentValues ctv = new ContentValues();
        ctv.put("alert_date", reminder.getDate());
        ctv.put("alert_des", reminder.getMemo());
        ctv.put("event_id", reminder.getEndMillis());
        ctv.put("exe_times", reminder.getStatus());
        ctv.put("_title", reminder.getTag());
        ctv.put("remind_id", reminder.getStartMillis());
        // 保存所属计划id
        ctv.put("calendar_id", reminder.getRepeatInterval());
        // 如果有赋值_id那么也保存
        if (reminder.getRepeatCount() > 0) {
            // _id is written only when positive, so a new reminder with 0 lets SQLite assign the
            // key; in an update a positive value just sets _id to itself.
            ctv.put("_id", reminder.getRepeatCount());
        }
        return ctv;
    }

    /**
     * Mirrors itemFromCursor: position is the row _id, flag is _status, extra is completed_time
     * and rule type is custom_type.
     */
    private ContentValues toItemValues(Activity3 item) {
        ContentValues ctv = new ContentValues();
        // 先检查_id, 若有_id, 或增加下来
        if (item.getPosition() > 0) {
            // A position of 0 or less omits _id, so an insert gets a fresh key.
            ctv.put("_id", item.getPosition());
        }
        ctv.put("owner", item.getOwner());
        ctv.put("_info", item.getInfo());
        ctv.put("s_id", item.getId());
        ctv.put("_title", item.getTitle());
        ctv.put("custom_type", item.getRuleType());
        ctv.put("s_date", item.getStartDate());
        ctv.put("e_date", item.getEndDate());
        ctv.put("action_id", item.getActionId());
        ctv.put("action_type", item.getActionType());
        ctv.put("_type", item.getCategory());
        ctv.put("_status", item.getFlag());
        ctv.put("completed_time", item.getExtra());
        return ctv;
    }

    /**
     * Column pairs differ from the getter names, for example getColorName to add_time, getWeight
     * to height and getPrice to weight; growthFromCursor reads back through the same pairs.
     */
    private ContentValues toGrowthValues(ProductSpec grwth) {
        ContentValues ctv = new ContentValues();
        // Any nonzero type id is written as _id, negative ones included, unlike the positive-only
        // checks in the other two converters.
        if (grwth.getTypeId() != 0) {
            ctv.put("_id", grwth.getTypeId());
        }
        ctv.put("add_time", grwth.getColorName());
        ctv.put("content", grwth.getSizeName());
        ctv.put("day_of", grwth.getStock());
        ctv.put("height", grwth.getWeight());
        ctv.put("img_url", grwth.getImageUrl());
        ctv.put("record_time", grwth.getColorCode());
        ctv.put("s_id", grwth.getUnit());
        ctv.put("status", grwth.getMinCount());
        ctv.put("sync_status", grwth.getMaxCount());
        ctv.put("weight", grwth.getPrice());
        ctv.put("child", grwth.getDescription());
        return ctv;
    }

    /**
     * getColumnIndex gives -1 for a missing column, which makes the getters throw; the
     * list-building callers catch this and keep the rows converted before the failure.
     */
    private ProductSpec growthFromCursor(Cursor cursor) {
        ProductSpec spec = new ProductSpec();
        spec.setColorName(cursor.getString(cursor.getColumnIndex("add_time")));
        spec.setSizeName(cursor.getString(cursor.getColumnIndex("content")));
        spec.setStock(cursor.getInt(cursor.getColumnIndex("day_of")));
        spec.setWeight(cursor.getFloat(cursor.getColumnIndex("height")));
        spec.setPrice(cursor.getFloat(cursor.getColumnIndex("weight")));
        spec.setTypeId(cursor.getInt(cursor.getColumnIndex("_id")));
        spec.setImageUrl(cursor.getString(cursor.getColumnIndex("img_url")));
        spec.setColorCode(cursor.getString(cursor.getColumnIndex("record_time")));
        spec.setUnit(cursor.getString(cursor.getColumnIndex("s_id")));
        spec.setMinCount(cursor.getInt(cursor.getColumnIndex("status")));
        spec.setMaxCount(cursor.getInt(cursor.getColumnIndex("sync_status")));
        spec.setDescription(cursor.getString(cursor.getColumnIndex("child")));
        return spec;
    }

    private Activity3 itemFromCursor(Cursor cursor) {
        Activity3 item = new Activity3();
        item.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
        item.setPosition(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setInfo(cursor.getString(cursor.getColumnIndex("_info")));
        item.setId(cursor.getString(cursor.getColumnIndex("s_id")));
        item.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
        item.setCategory(cursor.getString(cursor.getColumnIndex("_type")));
        item.setStartDate(cursor.getString(cursor.getColumnIndex("s_date")));
        item.setEndDate(cursor.getString(cursor.getColumnIndex("e_date")));
        item.setActionId(cursor.getString(cursor.getColumnIndex("action_id")));
        item.setActionType(cursor.getString(cursor.getColumnIndex("action_type")));
        item.setFlag(cursor.getInt(cursor.getColumnIndex("_status")));
        item.setExtra(cursor.getString(cursor.getColumnIndex("completed_time")));
        item.setRuleType(cursor.getInt(cursor.getColumnIndex("custom_type")));
        return item;
    }


    /**
     * The returned cursor belongs to the caller, who must close it; closeCursor accepts null.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Grouping and having are always null; null columns select all columns and a null limit means
     * no limit.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy,
            String limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    public List<ProductSpec> getGrowthLogs(String condition, String[] selectionArgs, String sortOrder) {
        return getGrowthLogs(condition, selectionArgs, sortOrder, null);
    }

    /**
     * An exception part-way through the loop leaves the rows already added, so a partial list can
     * be returned.
     */
    public List<ProductSpec> getGrowthLogs(String condition, String[] selectionArgs, String sortOrder, String limit) {
        List<ProductSpec> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query("growth_log", null, condition, selectionArgs, sortOrder, limit);
            while (cursor != null && cursor.moveToNext()) {
                ProductSpec spec = growthFromCursor(cursor);
                list.add(spec);
            }

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getGrowthLogs ERROR:" + e.getMessage());
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * 根据活动内码, 获取活动信息
     */
    public Activity2 getAcvtInfo(String code) {
        // Stays null when no row has this code or the query fails; only the first matching row is
        // read.
        Activity2 acvt = null;
        Cursor cursor = null;
        try {
            cursor = query("acvt_info", null, "acvt_code=?",
                    new String[] { code }, null, null);
            if (cursor != null && cursor.moveToNext()) {
                acvt = new Activity2();
                acvt.setAcvtBeforeMinutes(cursor.getInt(cursor.getColumnIndex("alert_before")));
                acvt.setAcvtCode(code);
                acvt.setAcvtContent(cursor.getString(cursor.getColumnIndex("acvt_content")));
                acvt.setAcvtEndDate(cursor.getString(cursor.getColumnIndex("end_time")));
                acvt.setAcvtId(cursor.getString(cursor.getColumnIndex("acvt_id")));
                acvt.setAcvtPeopleNum(cursor.getInt(cursor.getColumnIndex("people_num")));
                acvt.setAcvtSite(cursor.getString(cursor.getColumnIndex("acvt_site")));
                acvt.setAcvtTheme(cursor.getString(cursor.getColumnIndex("acvt_theme")));
                acvt.setBrandType(cursor.getString(cursor.getColumnIndex("brand_type")));
                // event_id fills start millis and remind_id fills end millis, the same pairing
                // saveAcvtInfo writes.
                acvt.setStartMillis(cursor.getLong(cursor
                        .getColumnIndex("event_id")));
                acvt.setEndMillis(cursor.getLong(cursor
                        .getColumnIndex("remind_id")));
                acvt.setDateTime(cursor.getString(cursor.getColumnIndex("start_time")));
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getAcvtInfo ERROR:" + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return acvt;
    }

    /**
     * 根据日历单位的id, 获得这个item对象
     */
    public Activity3 getCalendarItem(int num) {
        Activity3 item = null;
        Cursor cursor = null;
        try {
            // The integer id is matched as a string argument; the result stays null when no row
            // has that _id.
            cursor = query("calendar_item", null, "_id=?",
                    new String[] { String.valueOf(num) }, null, null);
            if (cursor != null && cursor.moveToNext()) {
                item = itemFromCursor(cursor);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getCalendarItem ERROR:" + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return item;
    }

    public void closeCursor(Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    /**
     * The id argument goes to event_id and eventId goes to remind_id. Every row with the code is
     * updated; matching no rows is not reported, and errors are only logged.
     */
    public void updateAcvtEvent(String acvtCode, long id, long eventId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues ctv = new ContentValues();
            ctv.put("remind_id", eventId);
            ctv.put("event_id", id);
            db.update("acvt_info", ctv, "acvt_code=?",
                    new String[] { acvtCode });
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "updAcvtEvent error:" + e.getMessage());
        }
    }

    public boolean saveAcvtInfo(Activity2 acvt) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues ctv = new ContentValues();
            ctv.put("acvt_code", acvt.getAcvtCode());
            ctv.put("acvt_content", acvt.getAcvtContent());
            ctv.put("acvt_id", acvt.getAcvtId());
            ctv.put("acvt_site", acvt.getAcvtSite());
            ctv.put("acvt_theme", acvt.getAcvtTheme());
            ctv.put("alert_before", acvt.getAcvtBeforeMinutes());
            ctv.put("brand_type", acvt.getBrandType());
            ctv.put("end_time", acvt.getAcvtEndDate());
            ctv.put("event_id", acvt.getStartMillis());
            ctv.put("people_num", acvt.getAcvtPeopleNum());
            ctv.put("remind_id", acvt.getEndMillis());
            ctv.put("start_time", acvt.getDateTime());
            // insert returns -1 on a constraint failure or other SQLite error; that, or any thrown
            // exception, leaves the result false.
            long rowId = db.insert("acvt_info", null, ctv);
            if (rowId != -1) {
                success = true;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "saveAcvtInfo ERROR:" + e.getMessage());
        }

        return success;
    }

    public boolean saveCalendarAlert(Reminder reminder) {
        boolean success = false;
        try {
            long rowId = dbHelper.getWritableDatabase().insert("calendar_alert", null,
                    toAlertValues(reminder));
            if (rowId != -1) {
                success = true;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "saveCalendarAlert ERROR:" + e.getMessage());
        }
        return success;
    }

    public boolean saveCalendarItem(Activity3 item) {
        boolean success = false;
        try {
            // The long row id is cast to int before the -1 check and then stored as the item's
            // position, so later updateCalendarItem calls target this row.
            int rowId =
                    (int) dbHelper.getWritableDatabase().insert("calendar_item", null,
                            toItemValues(item));
            if (rowId != -1) {
                success = true;
                item.setPosition(rowId);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "saveCalendarItem ERROR:" + e.getMessage());
        }

        return success;
    }

    public boolean saveGrowthLog(ProductSpec growth) {
        boolean success = false;
        try {
            long rowId = dbHelper.getWritableDatabase().insert("growth_log", null, toGrowthValues(growth));
            if (rowId != -1) {
                success = true;
                // The generated key is stored back as the type id, which updateGrowthLog uses in
                // its where clause.
                growth.setTypeId((int) rowId);
            }

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "saveGrowthLog error:" + e.getMessage());
        }

        return success;
    }

    /**
     * Passes null order and limit, so every matching row is returned in the order SQLite yields.
     */
    public List<Activity3> getCalendarItems(String condition, String[] selectionArgs) {
        return getCalendarItems(condition, selectionArgs, null, null);
    }

    public List<Reminder> getCalendarAlerts(String condition, String[] selectionArgs, String orderBy) {
        List<Reminder> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query("calendar_alert", null, condition, selectionArgs, orderBy, null);
            while (cursor != null && cursor.moveToNext()) {
                Reminder item = alertFromCursor(cursor);
                list.add(item);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getCalendarAlerts ERROR:" + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * 得到日历条目
     */
    public List<Activity3> getCalendarItems(String condition, String[] selectionArgs, String orderBy,
            String limit) {
        List<Activity3> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query("calendar_item", null, condition, selectionArgs, orderBy, limit);
            while (cursor != null && cursor.moveToNext()) {
                Activity3 item = itemFromCursor(cursor);
                list.add(item);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getCalendarItems ERROR:" + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Public, unlike the other converters; _id becomes the repeat count, which updateCalendarAlert
     * then uses as the row key.
     */
    public Reminder alertFromCursor(Cursor cursor) {
        Reminder item = new Reminder();
        item.setRepeatCount(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setDate(cursor.getString(cursor
                .getColumnIndex("alert_date")));
        item.setMemo(cursor.getString(cursor.getColumnIndex("alert_des")));
        item.setEndMillis(cursor.getLong(cursor.getColumnIndex("event_id")));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("exe_times")));
        item.setStartMillis(cursor.getLong(cursor
                .getColumnIndex("remind_id")));
        item.setRepeatInterval(cursor.getInt(cursor.getColumnIndex("calendar_id")));
        item.setTag(cursor.getString(cursor.getColumnIndex("_title")));
        return item;
    }

    /**
     * Removes every alert whose calendar_id equals the plan id; unlike the other writers,
     * exceptions here reach the caller.
     */
    public void deleteCalendarAlerts(int planId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("calendar_alert", "calendar_id=?",
                new String[] { Integer.toString(planId) });
    }

    /**
     * Returns true even when no row has the given _id, because update's affected-row count is
     * ignored; false only after an exception.
     */
    public boolean updateCalendarAlert(Reminder reminder) {
        boolean success = true;
        try {
            ContentValues ctv = toAlertValues(reminder);
            dbHelper.getWritableDatabase().update("calendar_alert", ctv, "_id=?",
                    new String[] { Integer.toString(reminder.getRepeatCount()) });
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "updCalendarAlert error:" + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * The item's position selects the row; a position of 0 matches nothing yet still returns true.
     */
    public boolean updateCalendarItem(Activity3 item) {
        boolean success = true;

        try {
            ContentValues ctv = toItemValues(item);
            dbHelper.getWritableDatabase().update("calendar_item", ctv, "_id=?",
                    new String[] { String.valueOf(item.getPosition()) });
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "updCalendarItem ERROR:" + e.getMessage());
            success = false;
        }

        return success;
    }

    public boolean updateGrowthLog(ProductSpec grwth) {
        boolean success = true;
        try {
            ContentValues ctv = toGrowthValues(grwth);
            dbHelper.getWritableDatabase().update("growth_log", ctv, "_id=?",
                    new String[] { Integer.toString(grwth.getTypeId())});
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "updGrowthLog error:" + e.getMessage());
            success = false;
        }
        return success;
    }
}
