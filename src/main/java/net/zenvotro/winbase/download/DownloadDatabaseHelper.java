/*
 * Owns the SQLite schema for downloads: it creates the items, thumbnails and votes tables at
 * version 12, and upgrades older files one version at a time. getInstance hands out one helper per
 * process, built on the application context. On upgrade, each version step calls one small add
 * helper, so an old file runs every later step in order and ends with the same columns as a fresh
 * install.
 */
package net.zenvotro.winbase.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import net.zenvotro.winbase.log.Logger;

public class DownloadDatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = DownloadDatabaseHelper.class.getSimpleName();

    /**
     * Raising this runs onUpgrade; a new column must then go into onCreate, into a new upgrade
     * step and into DownloadColumns.
     */
    private static final int DATABASE_VERSION = 12;
    public static DownloadDatabaseHelper sInstance;

    private String dbName;

    private DownloadDatabaseHelper(Context ctx, String name)
    {
        super(ctx, name, null, DATABASE_VERSION);
        dbName = name;
    }

    /**
     * synchronized, so two threads racing on the first call still build one helper; only the first
     * caller's context is used.
     */
    public static synchronized DownloadDatabaseHelper getInstance(Context ctx)
    {
        if (sInstance == null)
        {
            sInstance = new DownloadDatabaseHelper(ctx.getApplicationContext(), "download.db");
        }

        return sInstance;
    }

    /**
     * Each add helper runs ALTER TABLE ADD for one version step; SQLite rejects a column that
     * already exists, so each may run only on a file that lacks it, which the version checks
     * ensure.
     */
    private void addEncryptColumns(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE download_items ADD res_encrypt INTEGER;");
        db.execSQL("ALTER TABLE download_items ADD res_salt TEXT;");
        db.execSQL("ALTER TABLE download_items ADD res_enc_len INTEGER;");
    }

    private void addTagColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE download_items ADD res_tag TEXT;");
    }

    /**
     * The votes table here must stay the same as the one in onCreate, or upgraded and fresh
     * databases will differ.
     */
    private void addUnzipDirAndVotes(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE download_items ADD res_unzip_dir TEXT;");

        String sql = sqlcat(
                "CREATE TABLE ",
                "download_votes",
                " (",
                "_id",
                " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                "res_id",
                " TEXT, ",
                "download_id",
                " INTEGER, ",
                "type",
                " TEXT, ",
                "name",
                " TEXT, ",
                "num",
                " INTEGER ",
                ");");

        db.execSQL(sql);
    }

    private void addTaskStateColumn(SQLiteDatabase db)
    {
        String sql = "ALTER TABLE download_items ADD res_task_state INTEGER;";
        db.execSQL(sql);
    }

    private void addAlertTagColumn(SQLiteDatabase db)
    {
        String sql = "ALTER TABLE download_items ADD res_alert_tag TEXT;";
        db.execSQL(sql);
    }

    /**
     * Every row already present gets 'read'; rows inserted later stay NULL unless the insert sets
     * the column.
     */
    private void addStatusTagColumn(SQLiteDatabase db)
    {
        String sql = "ALTER TABLE download_items ADD res_status_tag TEXT;";
        db.execSQL(sql);

        db.execSQL("UPDATE download_items SET res_status_tag= 'read'");
    }

    private void addValidityColumns(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE download_items ADD res_validity TEXT;");
        db.execSQL("ALTER TABLE download_items ADD res_long_press TEXT;");
    }
    
    /**
     * DEFAULT 0 makes existing rows read as 0 instead of NULL, unlike the other added columns.
     */
    private void addValidTagColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE download_items ADD res_valid_tag INTEGER DEFAULT 0;");
    }
    
    private void addEffectColumn(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE download_items ADD res_effect TEXT;");
    }

    /**
     * Joins the pieces with no separator, so each piece must carry its own spaces and commas; the
     * capacity of 8 per piece is only a starting size.
     */
    String sqlcat(String... sarr)
    {
        StringBuilder sb = new StringBuilder(8 * sarr.length);
        for (String s : sarr)
        {
            sb.append(s);
        }

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Lists every column added by the upgrade steps, so a fresh install is at version 12 at
        // once and onUpgrade never runs for it.
        String sql = sqlcat(
                "CREATE TABLE ",
                "download_items",
                " (",
                "_id",
                " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                "res_id",
                " TEXT, ",
                "res_dt",
                " INTEGER, ",
                "res_category",
                " TEXT, ",
                "res_type",
                " INTEGER, ",
                "res_info",
                " TEXT, ",
                "res_desc",
                " TEXT, ",
                "res_version",
                " INTEGER, ",
                "res_url",
                " TEXT, ",
                "res_md5",
                " TEXT, ",
                "res_thumbnails",
                " INTEGER, ",
                "res_nw",
                " INTEGER, ",
                "res_active",
                " INTEGER, ",
                "res_start",
                " INTEGER, ",
                "res_end",
                " INTEGER, ",
                "res_replace",
                " INTEGER, ",
                "res_vendor",
                " TEXT, ",
                "res_size",
                " INTEGER, ",
                "res_completed",
                " INTEGER, ",
                "res_progress",
                " INTEGER, ",
                "res_dst",
                " TEXT, ",
                "res_encrypt",
                " INTEGER, ",
                "res_salt",
                " TEXT, ",
                "res_enc_len",
                " INTEGER, ",
                "res_task_state",
                " INTEGER, ",
                "res_tag",
                " TEXT, ",
                "res_alert_tag",
                " TEXT, ",
                "res_unzip_dir",
                " TEXT, ",
                "res_status_tag",
                " TEXT, ",
                "res_validity",
                " TEXT, ",
                "res_long_press",
                " TEXT, ",
                "res_valid_tag",
                " INTEGER DEFAULT 0,",
                "res_effect",
                " TEXT ", ");");

        db.execSQL(sql);

        sql = sqlcat(
                "CREATE TABLE ",
                "download_thumbnails",
                " (",
                "_id",
                " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                "download_id",
                " INTEGER, ",
                "thumb_url",
                " TEXT, ",
                "thumb_path",
                " TEXT, ",
                "res_completed",
                " INTEGER ",
                ");");

        db.execSQL(sql);

        sql = sqlcat(
                "CREATE TABLE ",
                "download_votes",
                " (",
                "_id",
                " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                "res_id",
                " TEXT, ",
                "download_id",
                " INTEGER, ",
                "type",
                " TEXT, ",
                "name",
                " TEXT, ",
                "num",
                " INTEGER ",
                ");");

        db.execSQL(sql);
    }

    /**
     * Overriding the default, which throws, lets a newer file open with an older build; the schema
     * is left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.debug(TAG, "downgrade database from version " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version 1 files lose their item and thumbnail rows and get the full current schema;
        // oldVersion stays 1, so no later step runs.
        if (oldVersion == 1)
        {
            db.execSQL("DROP TABLE IF EXISTS download_items");
            db.execSQL("DROP TABLE IF EXISTS download_thumbnails");
            onCreate(db);
        }

        // each step migrates one version and falls through to the next
        if (oldVersion == 3)
        {
            addEncryptColumns(db);
            oldVersion = 4;
        }

        if (oldVersion == 4)
        {
            addTagColumn(db);
            oldVersion = 5;
        }

        if (oldVersion == 5)
        {
            addUnzipDirAndVotes(db);
            oldVersion = 6;
        }

        if (oldVersion == 6)
        {
            addTaskStateColumn(db);
            oldVersion = 7;
        }

        if (oldVersion == 7)
        {
            addAlertTagColumn(db);
            oldVersion = 8;
        }

        if (oldVersion == 8)
        {
            addStatusTagColumn(db);
            oldVersion = 9;
        }

        if (oldVersion == 9)
        {
            addValidityColumns(db);
            oldVersion = 10;
        }
        
        if (oldVersion == 10)
        {
            addValidTagColumn(db);
            oldVersion = 11;
        }

        // The last step does not move oldVersion on; a step for version 12 needs oldVersion set to
        // 12 here first.
        if (oldVersion == 11)
        {
            addEffectColumn(db);
        }
    }

}
