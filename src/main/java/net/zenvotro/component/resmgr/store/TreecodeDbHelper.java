/*
 * Opens the treecodejson.db database at version 1 through DbHelper as one shared instance. It
 * creates or drops both the ContentTable and TreecodeTable tables from the SQL their DAOs build.
 */
package net.zenvotro.component.resmgr.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.db.DbHelper;

public class TreecodeDbHelper extends DbHelper {

    private static TreecodeDbHelper instance;

    private TreecodeDbHelper(Context context) {
        super(context, "treecodejson.db", null, 1);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance, using the application
     * context from AppContext.
     */
    public synchronized static TreecodeDbHelper getInstance() {

        if (instance == null) {
            instance = new TreecodeDbHelper(AppContext.getContext());
        }

        return instance;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL(new ContentDao().createTableSql());
        db.execSQL(new TreecodeDao().createTableSql());
    }

    @Override
    protected void dropTables(SQLiteDatabase db) {
        db.execSQL(new ContentDao().dropTableSql());
        db.execSQL(new TreecodeDao().dropTableSql());
    }

    @Override
    protected void initData(SQLiteDatabase db) {
        // Both createTable methods are empty, so no rows are added here.
        new ContentDao().createTable(db);
        new TreecodeDao().createTable(db);
    }
}
