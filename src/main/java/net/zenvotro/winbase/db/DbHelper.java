package net.zenvotro.winbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Caches one writable database and serializes all reads and writes on this helper's lock.
 */
public abstract class DbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Create tables in database
     * @param db database
     */
    protected abstract void createTables(SQLiteDatabase db);

    public synchronized int update(String table, ContentValues values,
                           String whereClause, String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }


    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    public synchronized Cursor query(String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String having, String orderBy) {
        return getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Execute an sql
     * @param sql
     */
    public synchronized void execSql(String sql) {
        getDatabase().execSQL(sql);
    }

    /**
     * Not synchronized itself; it lazily opens the writable database and reuses it afterwards.
     */
    public SQLiteDatabase getDatabase() {
        if (null == database) {
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * Initialize the special tables
     * @param db database
     */
    protected abstract void initData(SQLiteDatabase db);

    /**
     * Drop tables in database
     * @param db database
     */
    protected abstract void dropTables(SQLiteDatabase db);

    /**
     * Closes only the cached database and clears the reference, so the next getDatabase call
     * reopens it.
     */
    @Override
    public void close() {

        if(null != database) {
            if (database.isOpen()) {
                database.close();
            }
            database = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Caching the database passed in during creation lets the table setup and later calls
        // share that same database.
        database = db;

        createTables(db);
        initData(db);
    }

    /**
     * An upgrade drops every table and recreates it, so all stored data is lost on a version bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            dropTables(db);
            onCreate(db);
        }
    }
}
