/*
 * Column names for InfoTable and ActionTable as MdmDbHelper creates them.
 */
package net.zenvotro.winbase.db;

import android.provider.BaseColumns;

/**
 * 数据库常量
 */
public interface MdmColumns extends BaseColumns {

	/**
	 * 信息表
	 */
	public static final String[] infoColumns = new String[]{
		_ID,
		"type",
		"version",
		"error",
		"ctlen",
		"content",
		"fllen",
		"file",
		"upload",
		"timestamp",
		"hashcode"
	};
	
	/**
	 * Lists the same 17 ActionTable columns but not in table order, so look columns up by name
	 * rather than by position.
	 */
	public static final String[] actionColumns = new String[]{
		_ID,
		"type",
		"actionId",
		"delay",
		"extras",
		"exe",
		"period",
		"msg",
		"page",
		"pagetype",
		"relpace_txt",
		"priority",
		"actionDate",
		"expiry_date",
		"timestamp",
		"hashcode",
		"start_date"
	};

}
