package net.zenvotro.wincrm.frame.newsmsg.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * News数据库
 * 
 */
public class NewsDbHelper extends SQLiteOpenHelper {
	/**
	 * 数据库文件
	 */
	private static final String DATABASE_NAME = "news.db";

	/**
	 * 构造函数，调用父类android.database.sqlite.SQLiteOpenHelper 构造函数来构造实例.
	 * 
	 * @param context
	 *            android.content.Context object to use to open or create
	 *            the database
	 * @param version
	 *            the database version number,must be 1 or higher
	 */
	public NewsDbHelper(Context context, int version) {
		super(context, DATABASE_NAME, null, version);
	}
	
	/**
	 * Concatenate strings.
	 * 
	 * @param strArgs list of strings to concatenate
	 * 
	 * @return concatenated string
	 */
	String concat(String... strArgs) {
		// The capacity is only a starting guess; the builder grows as needed. No arguments give
		// "".
		StringBuilder result = new StringBuilder(strArgs.length * 8);
		for (String s : strArgs) {
			result.append(s);
		}
		return result.toString();
	}

	/**
	 * 创建表格
	 * 
	 * @param db
	 *            static SQLite class exposing methods to manage a SQLite
	 *            database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs only when news.db does not exist yet. Column names and their order come from the
		// NewsColumns arrays, so reordering an array changes the schema.
		String statement_articleTable = this
				.concat("CREATE TABLE ",
						"article_table",
						" (",
						NewsColumns.ARTICLE_COLUMNS[0], //tag
						" TEXT PRIMARY KEY, ",
						NewsColumns.ARTICLE_COLUMNS[1], //content
						" TEXT, ",
						NewsColumns.ARTICLE_COLUMNS[2], //pagenum
						" TEXT, ",
						NewsColumns.ARTICLE_COLUMNS[3], //extra
						" TEXT",
						");");
		db.execSQL(statement_articleTable);

		// Keyed by aticleId, so each article is saved at most once.
		String statement_saveTable = this
				.concat("CREATE TABLE ",
						"save_table",
						" (",
						NewsColumns.SAVE_COLUMNS[0], //aticleId string
						" TEXT PRIMARY KEY, ",
						NewsColumns.SAVE_COLUMNS[1], //content
						" TEXT, ",
						NewsColumns.SAVE_COLUMNS[2], //收藏时间save_time
						" DATE, ",
						NewsColumns.SAVE_COLUMNS[3], //extra
						" TEXT",
						");");
		db.execSQL(statement_saveTable);

		// Keyed by aticleId, so history holds one row per article.
		String statement_historyTable = this
				.concat("CREATE TABLE ",
						"history_table",
						" (",
						NewsColumns.HISTORY_COLUMNS[0], //aticleId string
						" TEXT PRIMARY KEY, ",
						NewsColumns.HISTORY_COLUMNS[1], //content
						" TEXT, ",
						NewsColumns.HISTORY_COLUMNS[2], //历史时间browsing_time
						" DATE, ",
						NewsColumns.HISTORY_COLUMNS[3], //extra
						" TEXT",
						");");
		db.execSQL(statement_historyTable);
	}

	/**
	 * Overriding this stops SQLiteOpenHelper's default, which throws when the stored version is
	 * higher than the requested one.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * A version bump leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
