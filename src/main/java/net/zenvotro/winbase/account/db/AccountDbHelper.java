/*
 * Creates and migrates act.db, which holds the single account table. onCreate builds the full
 * current schema, while onUpgrade adds the baid and contact_id columns step by step for older
 * files. A downgrade is only logged, which replaces SQLiteOpenHelper's default of throwing.
 */
package net.zenvotro.winbase.account.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvotro.winbase.log.Logger;

public class AccountDbHelper extends SQLiteOpenHelper {
    private static final String TAG = AccountDbHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "act.db";

    public static int DATABASE_VERSION = 3;

    static final String ACCOUNT_TABLE = "account_table";

    public AccountDbHelper(Context context, int databaseVersion) {
        super(context, DATABASE_NAME, null, databaseVersion);

    }

    private void addBaidColumn(SQLiteDatabase db) {
        String sql = buildSql("ALTER TABLE ", ACCOUNT_TABLE, " ADD baid TEXT;");
        db.execSQL(sql);
    }

    private void addContactIdColumn(SQLiteDatabase db) {
        String sql = buildSql("ALTER TABLE ", ACCOUNT_TABLE, " ADD contact_id TEXT;");
        db.execSQL(sql);
    }

    String buildSql(String... args) {
        // A capacity of eight chars per argument is only a starting size; the builder grows as
        // needed.
        StringBuilder builder = new StringBuilder(args.length << 3);
        for (String s : args) {
            builder.append(s);
        }
        return builder.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String table = buildSql("CREATE TABLE ", ACCOUNT_TABLE, " (",
                AccountColumns._ID, " INTEGER PRIMARY KEY AUTOINCREMENT, ",
                AccountColumns.URL, " TEXT, ",
                AccountColumns.NAME, " TEXT, ",
                AccountColumns.TOKEN, " TEXT, ",
                AccountColumns.EXPIRES, " INTEGER, ",
                AccountColumns.BAID, " TEXT, ",
                AccountColumns.Contact_id, " TEXT ",
                ");");
        db.execSQL(table);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int lastVersion, int nextVersion) {
        Logger.debug(TAG, "downgrade database from version " + lastVersion + " to " + nextVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int lastVersion, int nextVersion) {
        Logger.debug(TAG, "upgrade database from version " + lastVersion + " to " + nextVersion);
        // Example: opening a version 1 file adds baid, then lastVersion becomes 2 so the next
        // block adds contact_id; a version 2 file gets only contact_id. New installs skip this
        // because onCreate already creates both columns.
        if (1 == lastVersion) {
            addBaidColumn(db);
            lastVersion = 2;
        }
        if (2 == lastVersion) {
            addContactIdColumn(db);
        }
    }
}
