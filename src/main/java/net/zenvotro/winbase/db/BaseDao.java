package net.zenvotro.winbase.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for single-table DAOs. Every operation goes through DbHelper's synchronized methods on the
 * table from getTableName().
 */
public abstract class BaseDao {

	public enum YesNo {
		NO,
		YES
	}

	protected Map<String, String> fieldMap = new HashMap<String, String>();

	/**
	 * Hold the enum names "YES" and "NO" for use as stored column values.
	 */
	protected final String yesName = YesNo.YES.name();
	
	protected final String noName = YesNo.NO.name();

	private DbHelper helper;
	
	public BaseDao(DbHelper helper) {
		this.helper = helper;

	}

    protected int update(ContentValues values, String where,
                         String[] whereArgs) {
        return helper.update(getTableName(), values, where, whereArgs);
    }


    protected int delete(String where, String[] whereArgs) {
    	return helper.delete(getTableName(), where, whereArgs);
	}

	protected long insert(String nullColumnHack, ContentValues values) {
        return helper.insert(getTableName(), nullColumnHack, values);
	}

	protected Cursor query(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
        return helper.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Get table name of database corresponding your table
	 * @return table name of database
	 */
	public abstract String getTableName();
	
	/**
	 * Hook for subclasses; does nothing by default
	 */
	public void onInit() {
		
	}
	
	/**
	 * Execute sql with no return
	 * @param sql the sql you want to execute
	 */
	protected void execSql(String sql) {
        helper.execSql(sql);
	}
	
	/**
	 * 清除数据表内容
	 */
	public synchronized void clear() {
		// Removes every row but keeps the table. The table name is concatenated straight into the
		// SQL.
		execSql("DELETE FROM " + getTableName() + ";");
	}
}
