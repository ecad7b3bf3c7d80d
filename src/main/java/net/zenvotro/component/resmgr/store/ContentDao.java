/*
 * Stores a text body per treecode in the ContentTable table of the shared treecode database and
 * answers lookups on it. Reads go through query, then close the cursor and call onInit. The write
 * methods are synchronized on the DAO and don't call onInit. saveContent goes through update,
 * while saveContents inserts rows inside one transaction.
 */
package net.zenvotro.component.resmgr.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.IoUtils;

public class ContentDao extends ContentTable {
    
    public static class DaoException extends Exception {
        public DaoException(String string) {
            super(string);
        }
    }

    private boolean logEnabled = true;
    
    public ContentDao() {
        super(TreecodeDbHelper.getInstance());
    }

    /**
     * Turns the trace of store operations on.
     */
    public void logEnabled() {
        logEnabled = true;
    }

    public String getContent(String treecode) {

        // Returns "" for an empty treecode, when no row matches, or when the UTF-8 encoding is
        // rejected.
        String result = "";
        if (TextUtils.isEmpty(treecode)) {
            return result;
        }

        Cursor cursor = null;

        try {
            cursor = query(new String[] {
                "*"
            }, treecodeColumn + "=?", new String[] {
                treecode
            }, null, null, null);

            if (cursor != null) {
                // Only the first matching row is read. If several rows share the treecode, the
                // database decides which one comes first.
                if (cursor.moveToNext()) {
                    result = new String(cursor.getBlob(cursor.getColumnIndex(contentColumn)), "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException exc) {
            Logger.timeTraceArgs(TAG, exc.getMessage());
        } finally {
            IoUtils.closeCursor(cursor);
            this.onInit();
        }

        return result;
    }
    
    /**
     * Left empty: TreecodeDbHelper creates the table from createTableSql.
     */
    public void createTable(SQLiteDatabase db) {
        
    }

    public synchronized void saveContent(String treecode, String content) {
        Logger.timeTraceIf(logEnabled, treecode);

        if (!TextUtils.isEmpty(treecode)) {

            ContentValues values = new ContentValues();
            values.put(treecodeColumn, treecode);
            values.put(contentColumn, content);
            // nullColumnHack is written as an empty string here, the same as saveContents binds.
            values.put("nullColumnHack", "");

            this.update(values, "treecode = ?", new String[] {
                treecode
            });
        }
    }

    public synchronized void saveContents(HashMap<String, String> contents) {
        // One compiled insert statement is rebound and run for each entry inside one transaction.
        // If anything throws, endTransaction rolls back the whole map.
        String sql = "insert into " + getTableName() + " (" + treecodeColumn + "," + contentColumn + ",nullColumnHack) values(?,?,?)";
        SQLiteStatement insertHandler = TreecodeDbHelper.getInstance().getDatabase().compileStatement(sql);
        TreecodeDbHelper.getInstance().getDatabase().beginTransaction();
        try {
            for (String moduleId : contents.keySet()) {
                // Empty keys are skipped, and a null or empty value is stored as an empty string.
                // A treecode that already exists gets a further row, because no unique constraint
                // is declared.
                if (!TextUtils.isEmpty(moduleId)) {

                    String content = contents.get(moduleId);

                    insertHandler.bindString(1, TextUtils.isEmpty(moduleId) ? "" : moduleId);
                    insertHandler.bindString(2, TextUtils.isEmpty(content) ? "" : content);
                    insertHandler.bindString(3, "");
                    insertHandler.executeInsert();

                    Logger.timeTraceIf(logEnabled, moduleId);
                }
            }

            TreecodeDbHelper.getInstance().getDatabase().setTransactionSuccessful();
        } finally {
            TreecodeDbHelper.getInstance().getDatabase().endTransaction();
        }
    }

    /**
     * Whether any stored content contains the given text.
     */
    public boolean containsContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        boolean succeed = false;

        Cursor cursor = null;

        try {
            // The text is wrapped in % for LIKE, so any % or _ inside the text also acts as a
            // wildcard. Any exception is logged and gives false.
            cursor = query(new String[] {
                "*"
            }, "content like ?", new String[] {
                "%" + content + "%"
            }, null, null, null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                succeed = true;
            }

        } catch (Exception exc) {
            Logger.timeTraceArgs(TAG, exc.getMessage());
        } finally {
            IoUtils.closeCursor(cursor);

            this.onInit();
        }

        return succeed;
    }

    public boolean hasTreecode(String treecode) {
        boolean result = false;

        Logger.timeTraceIf(logEnabled, treecode);

        Cursor cursor = null;

        try {
            // Only rowId is selected, because the answer depends only on the row count.
            cursor = query(new String[] {
                "rowId"
            }, treecodeColumn + "=?", new String[] {
                treecode
            }, null, null, null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                result = true;
            }

        } finally {
            IoUtils.closeCursor(cursor);
            this.onInit();
        }

        Logger.timeTraceIf(logEnabled, Boolean.toString(result));

        return result;
    }

    public ArrayList<String> getAllTreecodes() {
        Cursor resultCursor = null;
        ArrayList<String> result = new ArrayList<String>();
        // Gives one entry per row, so a treecode stored twice appears twice.
        resultCursor = query(new String[] {
            treecodeColumn
        }, null, null, null, null, null);

        if (resultCursor != null) {
            while (resultCursor.moveToNext()) {
                result.add(resultCursor.getString(resultCursor.getColumnIndex(treecodeColumn)));
            }
        }

        IoUtils.closeCursor(resultCursor);

        this.onInit();

        return result;
    }

    public synchronized boolean deleteTreecode(String treecode) {
        Logger.timeTraceIf(logEnabled, treecode);

        // An empty treecode returns false without touching the table. Otherwise the result is true
        // when delete reports at least one removed row.
        boolean result = !TextUtils.isEmpty(treecode) && delete("treecode = ?", new String[] {
            treecode
        }) > 0;

        return result;
    }
}
