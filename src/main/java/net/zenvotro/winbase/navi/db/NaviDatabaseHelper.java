/*
 * Opens navi.db and keeps its single navi_table in step with the version passed to the
 * constructor. onCreate builds the full current schema in one statement, while onUpgrade brings
 * older files forward by adding only the columns introduced after them. Both must stay aligned
 * with NaviColumns.COLUMNS, because NaviManager reads every listed column by name.
 */
package net.zenvotro.winbase.navi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvotro.winbase.log.Logger;

public class NaviDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = NaviDatabaseHelper.class.getSimpleName();
	
	public NaviDatabaseHelper(Context context, int version) {
		super(context, "navi.db", null, version);
	}
	
	private void addUrlColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE navi_table ADD url TEXT;");
	}
    	
	private void addDverAndNsmsrColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE navi_table ADD dver INTEGER;");
		db.execSQL("ALTER TABLE navi_table ADD nsmsr TEXT;");
	}
	
    private void addNavSquareColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE navi_table ADD navSquare TEXT;");
    }
	
	String join(String... strings) {
		// The capacity is only a starting hint of 8 chars per piece; the builder grows as needed.
		StringBuilder buffer = new StringBuilder(strings.length<<3);
		for (String subject : strings) {
			buffer.append(subject);
		}
		return buffer.toString();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(join("CREATE TABLE ", "navi_table", " (", 
				"_id", " INTEGER PRIMARY KEY AUTOINCREMENT, ",
				"url", " TEXT, ",
				"platform", " TEXT, ",
				"ver", " TEXT, ",
				"login", " TEXT, ",
				"message", " TEXT, ",
				"query", " TEXT, ",
				"upload", " TEXT, ",
				"longtimeout", " TEXT, ",
				"shorttimeout", " TEXT, ",
				"encode", " TEXT, ",
				"salt", " TEXT, ",
				"sync", " INTEGER, ",
				"smsr", " TEXT, ",
				"logintype", " TEXT, ",
				"suburls", " TEXT, ",
				"distfac", " INTEGER, ",
				"dver", " INTEGER, ",
				"nsmsr", " TEXT, ",
				"navSquare", " TEXT ",
				");"));
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(TAG, "downgrade database from version " +
				oldVersion + " to " + newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases fall through, so each old version runs every later step in order: from 1 all
		// three ALTER steps run, from 2 the last two run, and from 3 only navSquare is added.
		switch (oldVersion) {
			case 1:
				addUrlColumn(db);
				// 注意不要加break
			case 2:
				addDverAndNsmsrColumns(db);
			case 3:
			    addNavSquareColumn(db);
		}
	}
	
}
