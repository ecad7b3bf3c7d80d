/*
 * Creates and migrates the SQLite file stat_db, which holds three tables: general stat events,
 * error reports and crash reports. onCreate builds every table at the current schema. onUpgrade
 * brings an older file forward by running ALTER TABLE steps in version order, or, for versions 3
 * to 7, by ending in a full drop and rebuild. Every statement is assembled by concatSql from table
 * names and the column names in StatTableColumns, so the DDL here and the projections there must
 * name the same columns. Downgrades are only logged.
 */
package net.zenvotro.winbase.stat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvotro.winbase.log.Logger;

public class StatDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "WinStatDBOpenHelper";

    private static final String DATABASE_NAME = "stat_db";
    /**
     * Package-visible so that StatDbOperator can pass it to the constructor. Raising it to 12
     * makes SQLiteOpenHelper call onUpgrade with oldVersion 11, which no case in the switch
     * handles yet.
     */
    static final int DATABASE_VERSION = 11;

    /**
     * The version comes from the caller rather than being fixed here. The helper creates, upgrades
     * or downgrades the file to that version when the database is first opened through
     * getWritableDatabase or getReadableDatabase.
     */
    public StatDbHelper(Context context, int databaseVersion) {
        super(context, DATABASE_NAME, null, databaseVersion);
    }

    /**
     * Each add method is one migration step that issues ALTER TABLE ... ADD. SQLite rejects a
     * column that already exists, so a step may run only once on a given file.
     */
    private void addErrDetailInfo(SQLiteDatabase db){
    	db.execSQL(concatSql("ALTER TABLE ", "err_info_table", " ADD ", StatTableColumns.ERR_DETAIL_INFO, " TEXT;"));

    }

    private void addStatObjStringId(SQLiteDatabase db){
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_OBJ_STRING_ID, " TEXT;"));
    }

    /**
     * Three separate statements are needed because SQLite's ALTER TABLE adds only one column per
     * statement.
     */
    private void addCrashUserColumns(SQLiteDatabase db){
    	db.execSQL(concatSql("ALTER TABLE ", "crash_info_table", " ADD ", StatTableColumns.CRASH_USER_ID, " TEXT;"));
    	db.execSQL(concatSql("ALTER TABLE ", "crash_info_table", " ADD ", StatTableColumns.CRASH_USER_NAME, " TEXT;"));
    	db.execSQL(concatSql("ALTER TABLE ", "crash_info_table", " ADD ", StatTableColumns.CRASH_PROJECT, " TEXT;"));
    }

    private void addStatObjTcPtc(SQLiteDatabase db){
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_OBJ_TC, " TEXT;"));
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_OBJ_PTC, " TEXT;"));
    }
    
    /**
     * Drops all three tables and recreates them at the current schema, so every stored row is
     * lost. Any exception is logged and swallowed, and onUpgrade then ends.
     */
    private void rebuildTables(SQLiteDatabase db)
    {
    	try
    	{
	        db.execSQL("DROP TABLE IF EXISTS crash_info_table");
	        db.execSQL("DROP TABLE IF EXISTS err_info_table");
	        db.execSQL("DROP TABLE IF EXISTS stat_info_table");
	        onCreate(db);
    	} catch(Exception e) {
    		Logger.error(TAG, "deal with the navi table error" + e.getMessage());
    	}
    }

    private void addStatObjExtra(SQLiteDatabase db)
    {
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_OBJ_EXTRA, " TEXT;"));
    }
    
    private void addStatLocationColumns(SQLiteDatabase db) {
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_LOCATION_LATITUDE, " TEXT;"));
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_LOCATION_LONGITUDE, " TEXT;"));
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_LOCATION_DESC, " TEXT;"));
    }
    
    private void addStatEventUserId(SQLiteDatabase db) {
    	db.execSQL(concatSql("ALTER TABLE ", "stat_info_table", " ADD ", StatTableColumns.STAT_EVENT_USER_ID, " TEXT;"));
    }

    // Method to concatenate SQL parts into a single string.
    String concatSql(String... sqls){
        // The builder starts with room for eight chars per part (len << 3), so 5 parts give an
        // initial capacity of 40, and it grows as needed. A null part is appended as the text
        // null.
        int len = sqls.length;
        StringBuilder sb = new StringBuilder(len << 3);

        for (String sql : sqls) {
            sb.append(sql);
        }
        return sb.toString();
    }

    /**
     * Runs once when stat_db does not yet exist, and again from rebuildTables after the drops.
     * Every column that an upgrade step adds is also listed here, so a new install needs none of
     * those steps. AUTOINCREMENT on each _id stops SQLite from reusing the ids of deleted rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //create the normal stat table
    	db.execSQL(concatSql(
                "CREATE TABLE ", "stat_info_table", " (", StatTableColumns._ID, " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                StatTableColumns.STAT_OBJ_STRING_ID, " TEXT, ",
                StatTableColumns.STAT_OBJ_TC, " TEXT, ",
                StatTableColumns.STAT_OBJ_PTC, " TEXT, ",
                StatTableColumns.STAT_OBJ_DESP, " TEXT, ",
                StatTableColumns.STAT_EVENT_TYPE, " INTEGER, ",
                StatTableColumns.STAT_EVENT_START_TIME, " INTEGER, ",
                StatTableColumns.STAT_EVENT_END_TIME, " TEXT, ",
                StatTableColumns.STAT_OBJ_EXTRA, " TEXT, ",
                StatTableColumns.STAT_LOCATION_LATITUDE, " TEXT, ",
                StatTableColumns.STAT_LOCATION_LONGITUDE, " TEXT, ",
                StatTableColumns.STAT_LOCATION_DESC, " TEXT, ",
                StatTableColumns.STAT_EVENT_USER_ID, " TEXT ",
                ");"));

        //create the error table
        db.execSQL(concatSql(
                "CREATE TABLE ", "err_info_table", " (", StatTableColumns._ID, " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                StatTableColumns.STAT_OBJ_STRING_ID, " INTEGER, ",
                StatTableColumns.ERR_EVENT_TYPE, " INTEGER, ",
                StatTableColumns.STAT_EVENT_START_TIME, " INTEGER, ",
                StatTableColumns.ERR_OS_VERSION, " TEXT, ",
                StatTableColumns.ERR_APP_VERSION, " TEXT, ",
                StatTableColumns.ERR_CLON, " FLOAT, ",
                StatTableColumns.ERR_CLAT, " FLOAT, ",
                StatTableColumns.ERR_GPS_ENABLED, " INTEGER, ",
                StatTableColumns.ERR_CELLID, " INTEGER, ",
                StatTableColumns.ERR_USER_ACCOUNT, " TEXT, ",
                StatTableColumns.ERR_USER_PASSWORD, " TEXT, ",
                StatTableColumns.ERR_NETWORK_TYPE, " TEXT, ",
                StatTableColumns.ERR_INTERNET_CONNECTED, " INTEGER, ",
                StatTableColumns.ERR_WIFI_ENABLED, " INTEGER, ",
                StatTableColumns.ERR_SYS_FREE_MEMORY, " INTEGER, ",
                StatTableColumns.ERR_SYS_FREE_STORAGE, " INTEGER, ",
                StatTableColumns.ERR_SD_ENABLED, " INTEGER, ",
                StatTableColumns.ERR_SD_FREE_STORAGE, " INTEGER, ",
                StatTableColumns.ERR_SD_TOTAL_STORAGE, " INTEGER, ",
                StatTableColumns.ERR_DETAIL_INFO, " TEXT, ",
                StatTableColumns.ERR_LOG_FILE_PATH, " TEXT ",
                ");"));

        //create the crash table
        db.execSQL(concatSql(
                "CREATE TABLE ", "crash_info_table", " (", StatTableColumns._ID, " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                StatTableColumns.STAT_OBJ_STRING_ID, " INTEGER, ",
                StatTableColumns.CRASH_EVENT_TYPE, " INTEGER, ",
                StatTableColumns.STAT_EVENT_START_TIME, " INTEGER, ",
                StatTableColumns.CRASH_OS_VERSION, " TEXT, ",
                StatTableColumns.CRASH_APP_VERSION, " TEXT, ",
                StatTableColumns.CRASH_USER_ID, " TEXT, ",
                StatTableColumns.CRASH_USER_NAME, " TEXT, ",
                StatTableColumns.CRASH_PROJECT, " TEXT, ",
                StatTableColumns.CRASH_LOG_FILE_PATH, " TEXT ",
                ");"));
    }

    /**
     * Replaces SQLiteOpenHelper's default, which throws when the stored version is higher than the
     * requested one. Here it only logs, so opening with a lower version leaves the existing tables
     * as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "downgrade database from version " + oldVersion
                + " to " + newVersion);
    }

    /**
     * Example: a file at version 8 gets stat_obj_extra, then the three location columns, then
     * stat_event_user_id, and stops at the last break. A file at version 5 gets the crash user
     * columns and the tc/ptc columns, and is then dropped and rebuilt, so its rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Logger.debug(TAG, "onUpgrade: oldVersion: " + oldVersion + " >> newVersion: " + newVersion);
        // each step up to the rebuild falls through to the following ones
        switch (oldVersion)
        {
        // Each case deliberately falls through, so an old file gets every later step in version
        // order, up to the rebuild of version 7, which already makes the current schema. Old
        // versions below 3 match no case and are left unchanged.
        case 3:
        	addErrDetailInfo(db);
        case 4:
        	addStatObjStringId(db);
        case 5:
        	addCrashUserColumns(db);
        case 6:
            addStatObjTcPtc(db);
        case 7:
        	rebuildTables(db);
        	// Without this break the flow would reach case 8 and try to add stat_obj_extra to a
        	// table that onCreate has just created with that column. SQLite rejects that as a
        	// duplicate column.
        	break;
        case 8:
        	addStatObjExtra(db);
        case 9:
        	addStatLocationColumns(db);
        case 10:
        	addStatEventUserId(db);
        	// A new step must go after case 10, with this break moved down to it.
        	break;
        }
    }
}
