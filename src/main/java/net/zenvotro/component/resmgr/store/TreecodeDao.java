/*
 * Keeps a plain list of treecodes in the TreecodeTable table of the shared treecode database, with
 * an insert, an existence check and a full listing.
 */
package net.zenvotro.component.resmgr.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.zenvotro.winbase.util.IoUtils;

public class TreecodeDao extends TreecodeTable {

    public TreecodeDao() {
        super(TreecodeDbHelper.getInstance());
    }

    /**
     * Left empty: TreecodeDbHelper creates the table from createTableSql.
     */
    public void createTable(SQLiteDatabase db) {
    }

    /**
     * Adds a row even if the treecode is already present. Returns true only when insert gives back
     * a row id above zero.
     */
    public synchronized boolean insertTreecode(String treecode) {
        ContentValues values = new ContentValues();
        values.put("treecode", treecode);
        long rowId = insert("nullColumnHack", values);

        return rowId > 0;
    }

    public boolean existsTreecode(String treecode) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = query(new String[] {
                "*"
            }, "treecode=?", new String[] {
                treecode
            }, null, null, null);

            if (cursor != null) {
                // One matching row is enough. The cursor is closed and onInit is called even if
                // query throws.
                if (cursor.moveToNext()) {
                    result = true;
                }
            }

        } finally {
            IoUtils.closeCursor(cursor);
            this.onInit();
        }
        return result;
    }

    public ArrayList<String> getAllTreecodes() {
        Cursor resultCursor = null;
        ArrayList<String> result = new ArrayList<String>();
        // Selects all columns but reads only treecode, giving one entry per row with duplicates
        // included.
        resultCursor = query(new String[] {
            "*"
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
}
