package net.zenvotro.winbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper with the small table operations the caches use. All calls are serialized on the
 * helper.
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

    public BaseDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public synchronized Cursor queryAll(String table) {
        return getReadableDatabase().query(table, null, null, null, null, null, null);
    }

    public synchronized Cursor query(String table, String selection, String... selectionArgs) {
        return getReadableDatabase().query(table, null, selection, selectionArgs, null, null, null);
    }

    /**
     * Inserts the row, replacing a row with the same primary key.
     */
    public synchronized long save(String table, ContentValues values) {
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void clearTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Runs the task in one transaction: its writes are stored together, or not at all when it
     * throws.
     */
    public synchronized void runTask(DbTask task) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            task.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
