/*
 * Holds one browsing-history record and turns it into the row that NewsStore.saveHistory writes
 * into history_table, with content carrying the article as a JSON string.
 */
package net.zenvotro.wincrm.frame.newsmsg.model;

import android.content.ContentValues;
import android.text.TextUtils;

import net.zenvotro.wincrm.frame.newsmsg.db.NewsColumns;

public class HistoryEntry {

	public String articleId;

	// article JSON string
	public String content;

	// history time
	public String browsingTime;

	// reserve 
	public String extra;

	public String getArticleId() {
		return articleId;
	}
	
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	
	public void putIfNotEmpty(String key, String value, ContentValues values) {
		if (!TextUtils.isEmpty(value)) {
			values.put(key, value);
		}
	}
	
	/**
	 * Keys follow HISTORY_COLUMNS order. Null or empty fields are omitted, so a missing
	 * browsingTime leaves that column NULL on insert.
	 */
	public ContentValues toContentValues() {
	    ContentValues values = new ContentValues();
	    putIfNotEmpty(NewsColumns.HISTORY_COLUMNS[0], articleId, values);
	    putIfNotEmpty(NewsColumns.HISTORY_COLUMNS[1], content, values);
	    putIfNotEmpty(NewsColumns.HISTORY_COLUMNS[2], browsingTime, values);
	    putIfNotEmpty(NewsColumns.HISTORY_COLUMNS[3], extra, values);
	    return values;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setBrowsingTime(String browsingTime) {
		this.browsingTime = browsingTime;
	}
}
