/*
 * Shares one MemberDbHelper, created from the application context on first use, and forwards
 * table-level insert, update and query calls to the database it opens.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.zenvotro.wincrm.WinCRMApp;

public class MemberDbManager {

	private final static String TAG = MemberDbManager.class.getSimpleName();

	private static MemberDbManager instance = null;

	private static MemberDbHelper dbHelper = null;

	private MemberDbManager(Context context) {
		dbHelper = new MemberDbHelper(context);
	}

	/**
	 * The first call builds the instance and the static helper; later calls return the same
	 * object.
	 */
	public static MemberDbManager getInstance() {
		if (instance == null) {
			instance = new MemberDbManager(WinCRMApp.getAppContext());
		}
		return instance;
	}

	public int update(String tableName, ContentValues contentValues,
                             String whereClause, String... whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(tableName, contentValues, whereClause, whereArgs);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a NOT NULL
	 * violation.
	 */
	public long insert(String tableName, ContentValues contentValues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insert(tableName, null, contentValues);
	}

	/**
	 * The caller owns the returned Cursor and must close it.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] args, String orderBy, String limit) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(tableName, columns, selection, args, null, null, orderBy, limit);
	}
}
