/*
 * Opens the winmdm.db database at a version the caller supplies and keeps its schema current.
 * onCreate builds InfoTable and ActionTable with every column at once. onUpgrade walks an old
 * database forward one version at a time, and each step calls one private helper that alters
 * tables. Downgrades only log and change nothing.
 */
package net.zenvotro.winbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.UUID;

import net.zenvotro.winbase.log.Logger;

public class MdmDbHelper extends SQLiteOpenHelper {

	private static final String TAG = MdmDbHelper.class.getSimpleName();
	
	private static final String DB_NAME = "winmdm.db";

	public MdmDbHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}
	
	/**
	 * SQLite adds a NOT NULL column only when it has a default, so existing rows get an empty
	 * string.
	 */
	private void addNaviSmsFields(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE NaviTable ADD smsr TEXT NOT NULL DEFAULT '';");
		db.execSQL("ALTER TABLE NaviTable ADD logintype TEXT NOT NULL DEFAULT '';");
	}
	
	private void recreateNaviTable(SQLiteDatabase db) {
		// Drops NaviTable and then runs onCreate. Any exception is logged rather than thrown, so
		// onUpgrade carries on to later steps.
		try {
			db.execSQL("DROP TABLE IF EXISTS " + "NaviTable");
			onCreate(db);
		} catch (Exception e) {
			Logger.error(TAG, "deal with the navi table error" + e.getMessage());
		}
	}
	
	private void addActionPeriodFields(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ActionTable ADD period INTEGER;");
		db.execSQL("ALTER TABLE ActionTable ADD msg TEXT;");
		db.execSQL("ALTER TABLE ActionTable ADD page TEXT;");
	}
	
	private void dropNaviTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS NaviTable");
	}
	
	private void addActionDateFields(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ActionTable ADD actionDate TEXT;");
		db.execSQL("ALTER TABLE ActionTable ADD expiry_date TEXT;");
		db.execSQL("ALTER TABLE ActionTable ADD relpace_txt TEXT;");
		db.execSQL("ALTER TABLE ActionTable ADD priority INTEGER;");
	}
	
	private void addActionTimestamp(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ActionTable ADD timestamp INTEGER;");
	}
	
	private void addActionPagetype(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ActionTable ADD pagetype VARCHAR(4);");
	}

	// add hashcode for table InfoTable and ActionTable
	private void addHashcodeColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE InfoTable ADD hashcode TEXT;");
		db.execSQL("ALTER TABLE ActionTable ADD hashcode TEXT;");

		// set hashcode for old action
		Cursor cursor = null;
		try{
			// Right after the column is added, every existing action has a null hashcode, so this
			// selects them all; the empty-string test also covers rows holding ''.
			cursor = db.query(
					"ActionTable",
					new String[] {BaseColumns._ID},
					"hashcode IS NULL OR hashcode = ''",
					null,
					null,
					null,
					null
			);

			if( cursor != null ) {
				ContentValues values = new ContentValues();
				while (cursor.moveToNext()) {
					// The reused ContentValues is cleared so each update carries only the new
					// hashcode, a fresh random UUID per row.
					values.clear();
					values.put("hashcode", UUID.randomUUID().toString());
					db.update(
							"ActionTable",
							values,
							BaseColumns._ID + "=?",
							new String[] {Long.toString(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)))}
					);
				}
			}
		} catch (Exception e){
			// Failures while filling hashcodes are logged, which leaves the columns added but
			// possibly some rows still empty.
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}

	private void addActionStartDate(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ActionTable ADD start_date TEXT;");
	}

	String concat(String... strings) {
		StringBuilder sb = new StringBuilder((strings.length << 3));
		for (String string : strings) {
			sb.append(string);
		}
		return sb.toString();
	}

	/**
	 * Fresh installs get the full current schema directly, with the same columns the upgrade steps
	 * add one by one. type is UNIQUE in InfoTable, so it holds one row per type.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 信息表
		db.execSQL(concat("CREATE TABLE ",
				"InfoTable",
				" (",
				BaseColumns._ID,
				" INTEGER PRIMARY KEY AUTOINCREMENT, ",
				"type",
				" INTEGER UNIQUE, ",
				"version",
				" TEXT, ",
				"error",
				" TEXT, ",
				"ctlen",
				" TEXT, ",
				"content",
				" TEXT, ",
				"fllen",
				" TEXT, ",
				"file",
				" TEXT, ",
				"upload",
				" TEXT, ",
				"timestamp",
				" INTEGER, ",
				"hashcode",
				" TEXT ",
				");"));
		
		// action表
		db.execSQL(concat("CREATE TABLE ",
				"ActionTable",
				" (",
				BaseColumns._ID,
				" INTEGER PRIMARY KEY AUTOINCREMENT, ",
				"type",
				" INTEGER, ",
				"actionId",
				" TEXT, ",
				"delay",
				" INTEGER, ",
				"extras",
				" TEXT, ",
				"exe",
				" INTEGER, ",
				"period",
				" INTEGER, ",
				"msg",
				" TEXT, ",
				"page",
				" TEXT, ",
				"pagetype",
				" VARCHAR(4), ",
				"actionDate",
				" TEXT, ",
				"expiry_date",
				" TEXT, ",
				"relpace_txt",
				" TEXT, ",
				"priority",
				" INTEGER, ",
				"timestamp",
				" INTEGER, ",
				"hashcode",
				" TEXT, ",
				"start_date",
				" TEXT ",
				");"));
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding stops SQLiteOpenHelper's default, which throws on downgrade, from running;
		// the schema is left as it is.
		Logger.debug(TAG, "downgrade database from version " + oldVersion + " to " + newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block bumps oldVersion, so one upgrade runs every later step in turn. Starting from
		// 6, it adds timestamp, pagetype, hashcode and start_date. newVersion is not consulted.
		Logger.debug(TAG, "onUpgrade: " + oldVersion + " >> " + newVersion);
		// 1-->2
		if (oldVersion == 1) {
			addNaviSmsFields(db);
			oldVersion = 2;
		}
		
		// 2-->3
		if (oldVersion == 2) {
			recreateNaviTable(db);
			oldVersion = 3;
		}
		
		// 3-->4
		if (oldVersion == 3) {
			addActionPeriodFields(db);
			oldVersion = 4;
		}
		
		// 4-->5
		if (oldVersion == 4) {
			dropNaviTable(db);
			oldVersion = 5;
		}
		
		// 5-->6
		if (oldVersion == 5) {
			addActionDateFields(db);
			oldVersion = 6;
		}
		
		if (oldVersion == 6) {
			addActionTimestamp(db);
			oldVersion = 7;
		}
		
		if (oldVersion == 7) {
			addActionPagetype(db);
			oldVersion = 8;
		}

		if (oldVersion == 8) {
			addHashcodeColumns(db);
			oldVersion = 9;
		}

		// The last step needs no bump because nothing follows it.
		if (oldVersion == 9) {
			addActionStartDate(db);
		}
	}
}
