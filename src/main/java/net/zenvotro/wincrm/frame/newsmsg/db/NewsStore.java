/*
 * Keeps news data in one SQLite database reached through a single process-wide instance. It holds
 * three tables: cached article pages keyed by tag, and a browsing history and a saved-article list
 * keyed by article id, which store each article as a JSON string. Writers turn models into
 * ContentValues and insert or update rows. Readers query a table, parse the stored JSON back into
 * NewsItem objects and attach the stored time. getInstance must come first; the constructor opens
 * the database writable once and keeps it open for all later calls.
 */
package net.zenvotro.wincrm.frame.newsmsg.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.wincrm.frame.newsmsg.model.HistoryEntry;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsArticle;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;

public class NewsStore {

	/**
	 * {@link android.database.sqlite.SQLiteOpenHelper} 管理数据库对象
	 */
	private NewsDbHelper dbHelper;

	/**
	 * {@link NewsStore} 实例
	 */
	private static NewsStore instance = null;

	/**
	 * 持有的数据库对象
	 */
	private SQLiteDatabase database = null;


	/**
	 * Takes the application context because the instance outlives its callers; version 1 goes to
	 * the helper, whose upgrade and downgrade handlers do nothing.
	 */
	private NewsStore(Context context) {
		dbHelper = new NewsDbHelper(context.getApplicationContext(), 1);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * 获取本类实例
	 *
	 * @param context the context to use
	 * @return {@link NewsStore} 实例
	 */
	public synchronized static NewsStore getInstance(Context context) {
		// Only the first call's context is used; later calls get the same store whatever context
		// they pass.
		if (instance == null) {
			instance = new NewsStore(context);
		}

		return instance;
	}

	/**
	 * 正式存储一条文章数据
	 * @param article New article
	 * @return row id of the insert, or number of rows updated
	 */
	private long upsertArticle(NewsArticle article) {
		ContentValues values = buildArticleValues(article);
		//update for the case which will keep existent value
		NewsArticle existing = getArticle(article.getTag());
		// getArticle returns an empty model rather than null when no row matches, so null content
		// means a full insert. Otherwise only the non-empty values are written over the row with
		// that tag.
		if(existing.getContent()==null) {
			return database.insertWithOnConflict(
					"article_table",
					null,
					values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}else{
			String whereClause = NewsColumns.ARTICLE_COLUMNS[0]+"=?";
			String[] whereArgs = new String[]{article.getTag()};
			return database.update("article_table", values, whereClause, whereArgs);
		}
	}

	/**
	 * Null and empty strings are left out of values, so on update those columns keep their stored
	 * value and on insert they are stored as NULL.
	 */
	private void putIfNotEmpty(String key, String value, ContentValues values) {
		if (!TextUtils.isEmpty(value)) {
			values.put(key, value);
		}
	}

	/**
	 * 组织文章存储实体
	 *
	 * @param article 文章模型
	 * @return Object 实体
	 */
	private ContentValues buildArticleValues(NewsArticle article) {
		ContentValues values = new ContentValues();
		putIfNotEmpty(NewsColumns.ARTICLE_COLUMNS[0], article.getTag(), values);
		putIfNotEmpty(NewsColumns.ARTICLE_COLUMNS[1], article.getContent(), values);
		putIfNotEmpty(NewsColumns.ARTICLE_COLUMNS[2], article.pageNum, values);
		putIfNotEmpty(NewsColumns.ARTICLE_COLUMNS[3], article.extra, values);
		return values;
	}

	/**
	 * 存储文章
	 *
	 * @param article 文章模型
	 */
	public long saveArticle(NewsArticle article){
		return upsertArticle(article);
	}

	/**
	 * 保存历史足迹
	 * @param entry 历史记录
	 * @return row id of the insert, or 0 if the article is already in the history
	 */
	public long saveHistory(HistoryEntry entry){
		// Stays 0 when the article is already recorded, so an existing entry is neither replaced
		// nor given a new browsing time.
		long ret = 0;

		ContentValues values = entry.toContentValues();

		String table = "history_table";
		String aId = entry.getArticleId();
		// The lookup parses the stored content JSON, so the id seen here comes from its "aticleId"
		// key; an empty id skips the query and leads to an insert.
		NewsItem articleModel = getNewsItem(aId, table);
		String aticleId = articleModel.getArticleId();

		if(aticleId == null){
			// CONFLICT_REPLACE covers a row whose content JSON has no "aticleId" key: the check
			// above does not find it, and the new row replaces it.
			ret = database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		return ret;
	}

	/**
	 * 保存收藏文章
	 * @param articleId 文章id
	 * @param content 文章json
	 * @param saveTime 收藏时间
	 * @return row id of the insert; a collected article is replaced
	 */
	public long saveCollection(String articleId, String content, String saveTime){
		ContentValues values = new ContentValues();
		values.put(NewsColumns.SAVE_COLUMNS[0], articleId);
		values.put(NewsColumns.SAVE_COLUMNS[1], content);
		values.put(NewsColumns.SAVE_COLUMNS[2], saveTime);
		// No lookup is done first, unlike saveHistory, so saving the same id again refreshes both
		// content and save time; a null argument is stored as NULL.
		return database.insertWithOnConflict("save_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 获取文章
	 *
	 * @param id 文章id
	 * @return 文章模型
	 */
	public NewsArticle getArticle(String id) {
		NewsArticle article = new NewsArticle();

		// A null or empty id skips the query and yields an article whose fields are all null.
		if (!TextUtils.isEmpty(id)) {
			String selection = NewsColumns.ARTICLE_COLUMNS[0]+"=?";
			String[] selectionArgs = new String[]{id};
			Cursor cursor = database.query(
					"article_table",
					NewsColumns.ARTICLE_COLUMNS,
					selection,
					selectionArgs,
					null,
					null,
					null);
			if(cursor != null) {
				// tag is the table's primary key, so at most one row can match.
				if(cursor.moveToNext()) {
					article.setTag(cursor.getString(cursor.getColumnIndex(NewsColumns.ARTICLE_COLUMNS[0])));
					article.setContent(cursor.getString(cursor.getColumnIndex(NewsColumns.ARTICLE_COLUMNS[1])));
					article.setPageNum(cursor.getString(cursor.getColumnIndex(NewsColumns.ARTICLE_COLUMNS[2])));
					article.setExtra(cursor.getString(cursor.getColumnIndex(NewsColumns.ARTICLE_COLUMNS[3])));
				}
				cursor.close();
			}
		}
		return article;
	}

	/**
	 * 获取指定文章实体
	 *
	 * @param id （articleid）
	 * @param table 表名
	 *
	 */
	public NewsItem getNewsItem(String id, String table){
		NewsItem articleModel = new NewsItem();
		if(!TextUtils.isEmpty(id)){
			// Both tables name their id column "aticleId", so this selection serves either; any
			// other table name leaves columns null, which makes query return every column.
			String selection = NewsColumns.SAVE_COLUMNS[0]+"=?";
			String[] selectionArgs = new String[]{id};
			String[] columns = null;
			if("save_table".equals(table)){
				columns = NewsColumns.SAVE_COLUMNS;
			}
			else if("history_table".equals(table)){
				columns = NewsColumns.HISTORY_COLUMNS;
			}
			Cursor cursor = database.query(
					table,
					columns,
					selection,
					selectionArgs,
					null,
					null,
					null);
			if(cursor != null) {
				if(cursor.moveToNext()) {
					// Content and time are read by column name, and those names match in both
					// tables. The item takes every other field from the JSON and only its time
					// from the row.
					String contentStr = cursor.getString(cursor.getColumnIndex(NewsColumns.SAVE_COLUMNS[1]));
					articleModel.parseJson2(contentStr);

					if("save_table".equals(table)){
						String saveTime = cursor.getString(cursor.getColumnIndex(NewsColumns.SAVE_COLUMNS[2]));
						articleModel.setTime(saveTime);
					}
					else if("history_table".equals(table)){
						String browsing_time = cursor.getString(cursor.getColumnIndex(NewsColumns.HISTORY_COLUMNS[2]));
						articleModel.setTime(browsing_time);
					}
				}
				cursor.close();
			}
		}
		return articleModel;
	}

	public List<NewsItem> listHistory(int startPage, int pageSize) {
		List<NewsItem> list = new ArrayList<NewsItem>();
		String orderBy = NewsColumns.HISTORY_COLUMNS[2] + " " + "desc";
		// startPage counts from 1; page 1 gives offset 0.
		String startRow = String.valueOf((startPage - 1) * pageSize);
		// SQLite "offset,count" form. For example, startPage 2 and pageSize 10 give "10,10".
		String limit = startRow + "," + pageSize;
		Cursor cursor = database.query(
				"history_table",
				NewsColumns.HISTORY_COLUMNS, null, null, null, null, orderBy, limit);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				NewsItem currArticle = new NewsItem();
				String content = cursor.getString(cursor.getColumnIndex(NewsColumns.HISTORY_COLUMNS[1]));
				currArticle.parseJson2(content);
				String browsingTime = cursor.getString(cursor.getColumnIndex(NewsColumns.HISTORY_COLUMNS[2]));
				currArticle.setTime(browsingTime);
				list.add(currArticle);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 获取保存文章列表数据
	 * @param startPage 页码，从1开始
	 * @param pageSize 每页条数
	 * @return 文章列表
	 */
	public List<NewsItem> listSaved(int startPage, int pageSize) {
		List<NewsItem> list = new ArrayList<NewsItem>();
		String orderBy = NewsColumns.SAVE_COLUMNS[2] + " " + "desc";
		String startRow = String.valueOf((startPage - 1) * pageSize);
		String limit = startRow + "," + pageSize;
		Cursor cursor = database.query(
				"save_table",
				NewsColumns.SAVE_COLUMNS, null, null, null, null, orderBy, limit);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				NewsItem currArticle = new NewsItem();
				// Unlike listHistory, the save time is not copied into the item, so its time is
				// whatever parsing the JSON leaves.
				String content = cursor.getString(cursor.getColumnIndex(NewsColumns.SAVE_COLUMNS[1]));
				currArticle.parseJson2(content);
				list.add(currArticle);
			}
			cursor.close();
		}
		return list;
	}
}
