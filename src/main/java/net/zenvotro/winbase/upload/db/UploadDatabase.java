package net.zenvotro.winbase.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The upload queue of UploadService. status is -1 for a new row, 0 once uploaded and 1 after a
 * failed try.
 */
public class UploadDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "upload.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "uploads";

    private static UploadDatabase instance;

    public static synchronized UploadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UploadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private UploadDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " url TEXT, info TEXT, file TEXT, account INTEGER, enc INTEGER, isdel INTEGER,"
                + " status INTEGER, response TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized int update(ContentValues values, String where, String[] whereArgs) {
        return getWritableDatabase().update(TABLE, values, where, whereArgs);
    }

    /**
     * Rows of any status that match where (null: all rows).
     */
    public synchronized int count(String where, String[] whereArgs) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, where, whereArgs);
    }

    /**
     * The given columns of the rows that match where, of any status.
     */
    public synchronized Cursor query(String[] columns, String where, String[] whereArgs) {
        return getReadableDatabase().query(TABLE, columns, where, whereArgs, null, null, null);
    }

    /**
     * The rows still to upload (not yet uploaded, status other than 0) that match where (null: all
     * of them), oldest first.
     */
    public synchronized Cursor query(String where, String[] whereArgs) {
        String selection = "status<>0";
        if (where != null) {
            selection = selection + " AND (" + where + ")";
        }
        return getReadableDatabase().query(TABLE, null, selection, whereArgs, null, null, "_id ASC");
    }
}
