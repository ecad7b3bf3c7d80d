package net.zenvotro.wincrm.frame.newsmsg.db;

import android.provider.BaseColumns;

/**
 * News数据库字段
 * 
 */
public interface NewsColumns extends BaseColumns {

	/**
	 * 文章内容相关字段
	 */
	public static final String[] ARTICLE_COLUMNS = { "tag", "content",
			"pagenum",  "extra" };

	/**
	 * 浏览历史表
	 */
	public static final String[] HISTORY_COLUMNS = { "aticleId", "content", "browsing_time",
			"extra" };
	
	/**
	 * 保存表
	 */
	public static final String[] SAVE_COLUMNS = { "aticleId", "content", "save_time",
			"extra" };

}
