/*
 * Creates and upgrades the pushmsg.db database at schema version 3, which holds the single table
 * tb_push_msg_cache. onCreate builds the full table, including pagetype, from concatenated SQL
 * pieces. onUpgrade acts only when moving from version 2, adding the pagetype column if the table
 * lacks it.
 */
package net.zenvotro.component.push.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvotro.winbase.log.Logger;

public class PushMsgDbHelper extends SQLiteOpenHelper {
	private static final String TAG = PushMsgDbHelper.class.getSimpleName();
	
	public PushMsgDbHelper(Context context) {
		super(context, "pushmsg.db", null, 3);
	}

	// adds the pagetype column when it is not found in the cache table
	private void upgradeToVersion32(SQLiteDatabase db) {
		// Stays -1 unless the table has at least one row, because the column name is looked up
		// only after a row is found.
		int columnIndex = -1;
		Cursor cursor = db.query(false, "tb_push_msg_cache", null, null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				columnIndex = cursor.getColumnIndex("pagetype");
			}
			cursor.close();
		}
		
		// An empty table therefore always gets the ALTER; if pagetype already exists the statement
		// fails, and the error is logged rather than thrown.
		if (-1 == columnIndex) {
			try {
				String sql = "ALTER TABLE tb_push_msg_cache ADD pagetype TEXT;";
				db.execSQL(sql);
			} catch(Exception e) {
				Logger.traceArgs(TAG, e.toString()+ "--->upgradeToVersion3()");
			}
		}
	}
	
	String concat(String... strings) {
		// Starts with room for 8 characters per piece, for example 19 pieces give 152, and the
		// builder grows past that as needed.
		StringBuilder sb = new StringBuilder(strings.length << 3);
		for (String piece : strings) {
			sb.append(piece);
		}
		return sb.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(concat(
				"CREATE TABLE ",
				"tb_push_msg_cache",
				" (",
					"id",
					" INTEGER PRIMARY KEY AUTOINCREMENT, ",
					"alert_time",
					" TEXT, ",
					"tree_code",
					" TEXT, ",
					"msg",
					" TEXT ," ,
					"pagetype",
					" TEXT ," ,
					"readed",
					" INTEGER ," ,
					"viewed",
					" INTEGER ",
				");"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other starting version leaves the schema untouched.
		if (oldVersion == 2) {
			upgradeToVersion32(db);
		}
	}
}
