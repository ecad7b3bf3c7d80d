/*
 * Reads and writes ScanTable rows through one shared ScanDbHelper. The user-specific methods
 * filter on the current user's id and business license, read from UserManager on each call.
 * saveRecord is the main write path: it checks existsByCode, then either updates the status or
 * inserts a full row built by buildValues. Paged reads turn cursors into ScanRecord lists through
 * parseCursor, and the count methods return plain numbers.
 */
package net.zenvotro.component.common.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.util.TimeUtils;

public class ScanRecordDao 
{
    private ScanDbHelper dbHelper;
    private static ScanRecordDao instance;
    private UserManager userManager;
    /** 获取单例对象 */
    public static synchronized ScanRecordDao getInstance(Context context) 
    {
        if (instance == null) {
            instance = new ScanRecordDao(context);
        }
        return instance;
    }

    /** 构造函数 */
    private ScanRecordDao(Context context) 
    {
        // Uses the application context, so the singleton keeps no reference to the passed-in
        // context; 3 is the version ScanDbHelper upgrades to.
        dbHelper = new ScanDbHelper(context.getApplicationContext(), 3);
        userManager = UserManager.getInstance(context.getApplicationContext());
    }

    /**
     * Copies every row, first to last, into a ScanRecord with its six fields, then closes the
     * cursor. A null cursor yields null rather than an empty list.
     */
    private List<ScanRecord> parseCursor(Cursor cursor) {
        List<ScanRecord> records=null;
        if (cursor != null) {
            records = new ArrayList<ScanRecord>(cursor.getCount() + 1);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                ScanRecord record = new ScanRecord();
                record.usrId = cursor.getString(cursor.getColumnIndex("usr_id"));
                record.activityId = cursor.getString(cursor.getColumnIndex("acvt_id"));
                record.sku = cursor.getString(cursor.getColumnIndex("sku"));
                record.code = cursor.getString(cursor.getColumnIndex("code"));
                record.time = cursor.getString(cursor.getColumnIndex("time"));
                record.status = cursor.getString(cursor.getColumnIndex("status"));
                records.add(record);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return records;
    }


    /**
     * Builds a complete row for insertion. time holds the formatted string that
     * countTodayByActivity matches by date prefix; rawtime holds epoch milliseconds for
     * newest-first ordering. The current user must not be null.
     */
    private ContentValues buildValues(String activityId, String sku, String code, String status) {
        ContentValues values = new ContentValues();
        values.put("acvt_id", activityId);
        values.put("sku", sku);
        values.put("code", code);
        values.put("status", status);
        values.put("time", TimeUtils.getCurrentTime());
        values.put("rawtime", System.currentTimeMillis());
        values.put("usr_id", userManager.getCurrentUser().getUserId());
        values.put("businessLicense", userManager.getCurrentUser().getBusinessLicense());
        return values;
    }

    /** 插入 */
    public long insertRecord(ContentValues cv) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insertWithOnConflict("ScanTable", null, cv,SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 更新 */
    public long updateRecord(ContentValues cv, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("ScanTable", cv, whereClause, whereArgs);
    }

    /** 根据code更新状态 */
    public long updateStatusByCode(String code, String status) {
        String whereClause = "code=? and usr_id=? and businessLicense=?";
        String[] whereArgs = new String[] { code,
                                            userManager.getCurrentUser().getUserId(),
                                            userManager.getCurrentUser().getBusinessLicense() };

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        return updateRecord(cv, whereClause, whereArgs);
    }

    /** 保存一条扫描记录，已存在时只更新状态 */
    public long saveRecord(String activityId, String sku, String code, String status) {
        long result = -1;
        if (existsByCode(code)) {
           result = updateStatusByCode(code, status);
        }
        else {
            ContentValues values = buildValues(activityId, sku, code, status);
            result = dbHelper.getWritableDatabase().insertWithOnConflict("ScanTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return result;
    }

    /** 查询 */
    public Cursor queryRecords(String[] colums, String selection, String[] selectionArgs,
        String groupBy, String having, String orderby) {
        // Returns an open cursor that the caller must close.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("ScanTable", colums, selection, selectionArgs, groupBy, having,
            orderby);
    }

    /** 分页查询所有 */
    public List<ScanRecord> queryByPage(int start, int limit) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("select * from ScanTable where usr_id=? and businessLicense=? order by rawtime desc");
        if (start != 0 && limit != 0) {
            builder.append(" limit " + ((start - 1) * limit) + "," + limit);
        }
        String[] args = {userManager.getCurrentUser().getUserId(), userManager.getCurrentUser().getBusinessLicense()};
        Cursor cursor = db.rawQuery(builder.toString(), args);
        return parseCursor(cursor);
    }

    /** 根据activityID 分页查询*/
    public List<ScanRecord> queryByActivityPage(String activityId, int start, int limit) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ScanTable where acvt_id=? and usr_id=? and businessLicense=? order by rawtime desc");
        if (start != 0 && limit != 0) {
            sql.append(" limit " + ((start - 1) * limit) + "," + limit);
        }
        String[] args = {activityId, userManager.getCurrentUser().getUserId(), userManager.getCurrentUser().getBusinessLicense()};
        Cursor cursor = db.rawQuery(sql.toString(), args);
        return parseCursor(cursor);
    }

    /** 根据条码写入的号码查询 */
    public boolean existsByCode(String code) {
        boolean exists = false;
        Cursor cursor = queryRecords(new String[] { "_id" }, "code=? and usr_id=? and businessLicense=?", new String[] { code, userManager.getCurrentUser().getUserId(), userManager.getCurrentUser().getBusinessLicense() }, null, null,
            null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }
    
    /** 根据code获取状态 */
    public String getStatusByCode(String code) {
        String status = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("select * from ScanTable where code=? and usr_id=? and businessLicense=?");
        String[] args = {code, userManager.getCurrentUser().getUserId(), userManager.getCurrentUser().getBusinessLicense()};
        Cursor cursor = db.rawQuery(builder.toString(), args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex("status"));
            }
            cursor.close();
        }
        return status;
    }

    /**
     * count(code) skips rows whose code is null; an aggregate query returns exactly one row, so
     * getInt(0) is read right after moveToFirst.
     */
    public int countByActivity(String activityId) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("select count(code) from ScanTable where acvt_id=? and usr_id=? and businessLicense=?");
        String[] args = {activityId, userManager.getCurrentUser().getUserId(), userManager.getCurrentUser().getBusinessLicense()};
        Cursor c = db.rawQuery(builder.toString(), args);
        if (c != null) {
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        return count;
    }

    /**
     * Counts today's scans by prefix: the formatted current date goes before % in a LIKE, so a row
     * matches only when its stored time begins with that date text.
     */
    public int countTodayByActivity(String activityId) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("select count(code) from ScanTable where acvt_id=? and time like '")
                .append(TimeUtils.formatDate(System.currentTimeMillis()))
                .append("%' and usr_id=? and businessLicense=?");
        String[] args = {activityId, userManager.getCurrentUser().getUserId(), userManager.getCurrentUser().getBusinessLicense()};
        Cursor c = db.rawQuery(builder.toString(), args);
        if (c != null) {
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        return count;
    }
}
