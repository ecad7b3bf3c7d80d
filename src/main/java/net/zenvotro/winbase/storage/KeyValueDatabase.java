package net.zenvotro.winbase.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A small SQLite database of named key-value tables and named string lists. Every table of one
 * database file lives in the same two SQL tables, told apart by their name.
 */
public class KeyValueDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    static final String KV_TABLE = "kv_entries";
    static final String LIST_TABLE = "list_entries";

    public KeyValueDatabase(Context context, String name) {
        super(context.getApplicationContext(), name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + KV_TABLE + " (tbl TEXT NOT NULL, k TEXT NOT NULL, v TEXT, PRIMARY KEY (tbl, k))");
        db.execSQL("CREATE TABLE " + LIST_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT NOT NULL, v TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public KeyValueTable getTable(String name) {
        return new KeyValueTable(this, name);
    }
}
