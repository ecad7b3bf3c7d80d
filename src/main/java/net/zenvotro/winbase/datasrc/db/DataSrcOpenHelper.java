/*
 * Opens the data source database at version 1 and creates its two key-value tables: error
 * descriptions keyed by integer code, and request JSON keyed by source name.
 */
package net.zenvotro.winbase.datasrc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DataSrcOpenHelper extends SQLiteOpenHelper {
	
	private static final int VERSION = 1;
	private static final String DB_NAME = "windatasrc_db";
	
	static final String CRM_ERROR_CODE_DESC = "CRM_ERROR_CODE_DESC";
	static final String CRM_DATA_SRC = "CRM_DATA_SRC";

	public DataSrcOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(concat("CREATE TABLE IF NOT EXISTS ",CRM_ERROR_CODE_DESC," ( ",
				BaseColumns._ID," INTEGER PRIMARY KEY NOT NULL, ",
				"error_desc"," TEXT )"));
		
		db.execSQL(concat("CREATE TABLE IF NOT EXISTS ",CRM_DATA_SRC," ( ",
				"src_name"," TEXT PRIMARY KEY NOT NULL, ",
				"src_data"," TEXT )"));
		
	}
	
	/**
	 * Joins the pieces in order. The builder starts at 8 characters per piece, so 6 pieces give
	 * capacity 48, and it grows when the SQL is longer.
	 */
	String concat(String ...datas){
		StringBuilder builder = new StringBuilder(datas.length << 3);
		for(String data: datas){
			builder.append(data);
		}
		return builder.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
