/*
 * Opens the "mall_db" SQLite database at schema version 1 and, when the file is first created,
 * builds the search_recode table. Each row holds a keyword, a JSON string, a last-search time and
 * a search count. onUpgrade changes nothing.
 */
package net.zenvotro.wincrm.frame.mall.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchDbHelper extends SQLiteOpenHelper {

    private void createTables(SQLiteDatabase db) {

        db.execSQL(joinSql("CREATE TABLE IF NOT EXISTS ",
                "search_recode", " ( ",
                "_id", " INTEGER PRIMARY KEY NOT NULL, ",
                "_keyword", " TEXT, ",
                "_json", " TEXT, ",
                "date_time", " LONG NOT NULL, ",
                "search_count", " INTEGER NOT NULL )"
        ));


    }

    String joinSql(String... sql){

        // The capacity is only a starting size of eight characters per piece, for example 13
        // pieces give 104, and the builder grows past it as needed.
        StringBuilder sb = new StringBuilder(sql.length << 3);

        for(String tmp : sql){
            sb.append(tmp);
        }

        return sb.toString();
    }


    public SearchDbHelper(Context context) {
        super(context, "mall_db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        createTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }
}
