/*
 * Keeps pushed alert messages in the local SQLite table tb_push_msg_cache and reads them back as
 * AlertInfo objects. One lazily created instance owns a PushMsgDbHelper built on the application
 * context, and every method opens the database through it. saveMessages skips duplicates by
 * calling exists for each item, then returns the full table through loadAll. markAllViewed and
 * hasUnviewed both work on the viewed column, where 0 means not yet viewed.
 */
package net.zenvotro.component.push.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.AlertInfo;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.IoUtils;

public class PushMsgDao {
	private static final String TAG = PushMsgDao.class.getSimpleName();

	private PushMsgDbHelper dbHelper;

	private static PushMsgDao instance;

	/**
	 * The first call creates the instance and later calls return that same object.
	 */
	public static PushMsgDao getInstance() {
		if (instance == null) {
			instance = new PushMsgDao();
		}
		return instance;
	}

	private PushMsgDao() {
		this.dbHelper = new PushMsgDbHelper(AppContext.getContext());
	}

	/**
	 * Writes info.getHits() into readed for the row whose id equals info.getStatus(), matching the
	 * way loadAll fills status from id and hits from readed; returns the number of rows changed, 0
	 * when no id matches.
	 */
	public int updateReaded(AlertInfo info) {

		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		values.put("readed", info.getHits());
		return db.update(
				"tb_push_msg_cache", 
				values,
				"id=?",
				new String[] { String.valueOf(info.getStatus()) });

	}
	
	/**
	 * A null or empty list inserts nothing but still returns the whole table, newest alert_time
	 * first.
	 */
	public List<AlertInfo> saveMessages(List<AlertInfo> list) {
		if (null != list && !list.isEmpty()) {
			// One ContentValues is reused across the loop, so it is cleared after each insert to
			// keep one message's fields out of the next.
			ContentValues values = new ContentValues();
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (AlertInfo info : list) {
					// A message counts as a duplicate when a row with the same msg and alert_time
					// already exists; duplicates inside the same list are caught too, because the
					// earlier copy is already inserted within this transaction.
					if (!exists(info)) {
						values.put("alert_time", info.getAlertTime());
						values.put("msg", info.getMessage());
						values.put("tree_code", info.getTreeCode());
						values.put("readed", info.getHits());
						values.put("viewed", info.getFailures());
						values.put("pagetype", info.getPageType());
						db.insert("tb_push_msg_cache", null,
								values);
						values.clear();
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			} finally {
				db.endTransaction();
			}

		}
		return loadAll();
	}

	public void markAllViewed() {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Only rows whose viewed is exactly 0 are changed; rows holding any other value, including
		// NULL, keep it.
		values.put("viewed", 1);
		db.update(
				"tb_push_msg_cache", 
				values,
				"viewed=?", 
				new String[] { "0" });

	}

	/**
	 * Returns true if at least one row matches; a query failure is logged and reported as false,
	 * which lets saveMessages insert the message.
	 */
	public boolean exists(AlertInfo info) {
		boolean result = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cursor = db.query(
					"tb_push_msg_cache", 
					new String[] {"id"},
					"msg=? and alert_time=?",
					new String[] { info.getMessage(), info.getAlertTime()}, 
					null, 
					null,
					"alert_time desc");
			while (cursor != null && cursor.moveToNext()) {
				result = true;
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} finally {
			IoUtils.closeCursor(cursor);
		}
		return result;
	}

	/**
	 * Maps columns back onto AlertInfo fields: id to status, readed to hits and viewed to
	 * failures; an error stops reading, is logged, and returns the rows read so far.
	 */
	public List<AlertInfo> loadAll() {
		List<AlertInfo> list = new ArrayList<AlertInfo>();
		AlertInfo alertInfo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cursor = db.query(
					"tb_push_msg_cache",
					null, 
					null, 
					null, 
					null, 
					null,
					"alert_time desc");
			while (cursor != null && cursor.moveToNext()) {
				alertInfo = new AlertInfo();
				alertInfo.setStatus(cursor.getInt(cursor.getColumnIndex("id")));
				alertInfo.setAlertTime(cursor.getString(cursor.getColumnIndex("alert_time")));
				alertInfo.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
				alertInfo.setTreeCode(cursor.getString(cursor.getColumnIndex("tree_code")));
				alertInfo.setPageType(cursor.getString(cursor.getColumnIndex("pagetype")));
				alertInfo.setHits(cursor.getInt(cursor.getColumnIndex("readed")));
				alertInfo.setFailures(cursor.getInt(cursor.getColumnIndex("viewed")));
				list.add(alertInfo);

			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} finally {
			IoUtils.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * True when any row still has viewed = 0, the rows that markAllViewed will later set to 1.
	 */
	public boolean hasUnviewed() {
		boolean result = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cursor = db.query(
					"tb_push_msg_cache", 
					new String[] {"id"},
					"viewed=?",
					new String[] { "0"}, 
					null, 
					null,
					"alert_time desc");
			while (cursor != null && cursor.moveToNext()) {
				result = true;
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} finally {
			IoUtils.closeCursor(cursor);
		}
		return result;
	}

}
