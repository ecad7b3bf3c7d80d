/*
 * Reads and writes the entries of one named table inside the shared kv_entries SQL table of a
 * KeyValueDatabase, with each row keyed by this table's name plus the entry key. Every typed
 * getter and putter goes through get and put, so numbers and booleans are stored as their text. A
 * missing key, or text that does not parse, gives the caller's default.
 */
package net.zenvotro.winbase.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One named table of a KeyValueDatabase. Values are kept as text. Every put and remove is written
 * at once; commit only reports that the table is stored.
 */
public class KeyValueTable {

    private final KeyValueDatabase database;
    private final String name;

    public KeyValueTable(KeyValueDatabase database, String name) {
        this.database = database;
        this.name = name;
    }

    public String get(String key) {
        Cursor cursor = database.getReadableDatabase().query(KeyValueDatabase.KV_TABLE, new String[] {"v"},
                "tbl = ? AND k = ?", new String[] {name, key}, null, null, null);
        try {
            // No matching row gives null. A row stored with a null value also gives null, so the
            // typed getters return their default for it.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("tbl", name);
        values.put("k", key);
        values.put("v", value);
        // The primary key is (tbl, k), so a second put with the same key replaces the first row.
        database.getWritableDatabase().insertWithOnConflict(KeyValueDatabase.KV_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getString(String key, String defValue) {
        String value = get(key);
        return value == null ? defValue : value;
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = get(key);
        // Any text other than "true" (case ignored) reads as false, not as the default.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public int getInt(String key, int defValue) {
        String value = get(key);
        try {
            // "12x" gives the default, and so does a value beyond int range written by putLong,
            // such as "3000000000".
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public long getLong(String key, long defValue) {
        String value = get(key);
        try {
            return value == null ? defValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void remove(Object key) {
        // The key is turned into text, so remove(5) deletes the entry "5".
        database.getWritableDatabase().delete(KeyValueDatabase.KV_TABLE, "tbl = ? AND k = ?",
                new String[] {name, String.valueOf(key)});
    }

    public void clear() {
        // Deletes only this table's rows; other named tables and the list entries are kept.
        database.getWritableDatabase().delete(KeyValueDatabase.KV_TABLE, "tbl = ?", new String[] {name});
    }

    public boolean commit() {
        return true;
    }

    public void close() {
        // Closes the helper that every table from this database shares, not just this one.
        database.close();
    }
}
