package net.zenvotro.winbase.storage;

import android.content.Context;

/**
 * A key-value table opened on its own database file: new PrefStore(context, "login", "settings").
 */
public class PrefStore extends KeyValueTable {

    public PrefStore(Context context, String databaseName, String tableName) {
        super(new KeyValueDatabase(context, databaseName), tableName);
    }
}
