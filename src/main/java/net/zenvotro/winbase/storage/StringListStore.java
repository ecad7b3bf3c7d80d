/*
 * Keeps several named string lists in the one list table of a KeyValueDatabase file, telling the
 * lists apart by the name stored in the "tbl" column. The current name is the only mutable state:
 * select swaps it, and each later add, getAll or clear acts on that list.
 */
package net.zenvotro.winbase.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Named lists of strings in one database file, kept in insertion order. select chooses the list
 * that add, getAll and clear work on.
 */
public class StringListStore {

    private final KeyValueDatabase database;
    private String listName;

    public StringListStore(Context context, String databaseName, String listName) {
        this.database = new KeyValueDatabase(context, databaseName);
        this.listName = listName;
    }

    public synchronized void select(String name) {
        this.listName = name;
    }

    /**
     * Each call inserts a new row, so a repeated value is stored and returned twice.
     */
    public synchronized void add(String value) {
        ContentValues values = new ContentValues();
        values.put("tbl", listName);
        values.put("v", value);
        database.getWritableDatabase().insert(KeyValueDatabase.LIST_TABLE, null, values);
    }

    public synchronized List<String> getAll() {
        List<String> result = new ArrayList<String>();
        // Sorting by "_id" gives insertion order, and a list with no rows yields an empty result
        // rather than null.
        Cursor cursor = database.getReadableDatabase().query(KeyValueDatabase.LIST_TABLE, new String[] {"v"},
                "tbl = ?", new String[] {listName}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public synchronized void clear() {
        database.getWritableDatabase().delete(KeyValueDatabase.LIST_TABLE, "tbl = ?", new String[] {listName});
    }
}
