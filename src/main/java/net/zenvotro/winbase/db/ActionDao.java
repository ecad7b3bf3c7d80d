package net.zenvotro.winbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton access to ActionTable and InfoTable through one MdmDbHelper, so every caller shares
 * the same open database.
 */
public class ActionDao {

	private static final String TAG = ActionDao.class.getSimpleName();

	private static ActionDao instance;

	private MdmDbHelper helper;

	/**
	 * Synchronized so concurrent first calls still build only one instance. Only the first
	 * caller's context is kept.
	 */
	public static synchronized ActionDao getInstance(Context context) {
		if (instance == null) {
			instance = new ActionDao(context);
		}
		return instance;
	}

	private ActionDao(Context context) {
		helper = new MdmDbHelper(context, 10);
	}

	/**
	 * Maps the cursor's current row to an ActionModel. This read can write: a row with an empty
	 * hashcode gets a random UUID stored back into it.
	 */
	private net.zenvotro.winbase.navi.model.ActionModel readAction(Cursor cursor) {
		net.zenvotro.winbase.navi.model.ActionModel am = new net.zenvotro.winbase.navi.model.ActionModel();
		am.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		am.type = cursor.getInt(cursor.getColumnIndex("type"));
		am.actionId = cursor.getString(cursor.getColumnIndex("actionId"));
		am.delay = cursor.getLong(cursor.getColumnIndex("delay"));
		am.extrasJson = cursor.getString(cursor.getColumnIndex("extras"));
		// Extras are copied as string values. On malformed JSON the error is logged, and keys
		// copied before the failure stay in am.extras.
		if (!TextUtils.isEmpty(am.extrasJson)) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(am.extrasJson);
				Iterator<String> iter = jsonObj.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					String value = jsonObj.getString(key);
					am.extras.put(key, value);
				}
			} catch (JSONException e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
		am.executeFlag = cursor.getInt(cursor.getColumnIndex("exe"));
		am.period = cursor.getLong(cursor.getColumnIndex("period"));
		am.msg = cursor.getString(cursor.getColumnIndex("msg"));
		am.page = cursor.getString(cursor.getColumnIndex("page"));
		am.pageType = cursor.getString(cursor.getColumnIndex("pagetype"));
		// This column name must match the key written in actionToValues, or replace reads back
		// null.
		am.replace = cursor.getString(cursor.getColumnIndex("relpace_txt"));
		am.priority = cursor.getInt(cursor.getColumnIndex("priority"));
		am.actionDate = cursor.getString(cursor.getColumnIndex("actionDate"));
		am.expireDate = cursor.getString(cursor.getColumnIndex("expiry_date"));
		am.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		am.contentHash = cursor.getString(cursor.getColumnIndex("hashcode"));
		// The new UUID is persisted so later reads of this row return the same hash instead of a
		// fresh one each time.
		if (TextUtils.isEmpty(am.contentHash)) {
			am.contentHash = UUID.randomUUID().toString();
			ContentValues values = new ContentValues();
			values.put("hashcode", am.contentHash);
			updateAction(values, "_id=?", new String[] {String.valueOf(am.rowId)});
		}
		am.startTime = cursor.getString(cursor.getColumnIndex("start_date"));
		return am;
	}


	public long insertInfo(ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and
		// re-inserted. The result is the new row id, or -1 on failure.
		return db.insertWithOnConflict("InfoTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public long updateAction(ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update("ActionTable", values, where, whereArgs);
	}

	public long deleteInfo(String where, String[] args) {
		return helper.getWritableDatabase().delete("InfoTable", where, args);
	}

	/**
	 * New actions are always stored with exe 0.
	 */
	public long addAction(net.zenvotro.winbase.navi.model.ActionModel am) {
		return insertAction(actionToValues(0, am));
	}


	/**
	 * A null model yields empty ContentValues rather than an exception.
	 */
	public ContentValues actionToValues(int actionExe, net.zenvotro.winbase.navi.model.ActionModel am) {
		ContentValues values = new ContentValues();
		if (am != null) {
			values.put("type", am.type);
			values.put("exe", actionExe);
			values.put("actionId", am.actionId);
			values.put("delay", am.delay);
			values.put("extras", am.extrasJson);
			values.put("period", am.period);
			values.put("msg", am.msg);
			values.put("page", am.page);
			values.put("pagetype", am.pageType);
			values.put("priority", am.priority);
			values.put("relpace_txt", am.replace);
			values.put("actionDate", am.actionDate);
			values.put("expiry_date", am.expireDate);
			values.put("timestamp", am.timestamp);
			values.put("hashcode", am.contentHash);
			values.put("start_date", am.startTime);
		}
		return values;
	}

	/**
	 * upload always starts as an empty string, timestamp is the current time, and hashcode is the
	 * MD5 of p.content. p must not be null.
	 */
	public ContentValues infoToValues(String version, ResponseParser p) {
		ContentValues values = new ContentValues();
		values.put("type", p.type);
		values.put("version", version);
		values.put("error", p.error);
		values.put("ctlen", p.contentLength);
		values.put("content", p.content);
		values.put("fllen", p.fileLength);
		values.put("file", p.file);
		values.put("upload", "");
		values.put("timestamp", System.currentTimeMillis());
		values.put("hashcode", CryptoUtils.digestHex(p.content));
		return values;
	}

	public Cursor queryInfo(String[] cols, String where, String[] whereArgs, String groupBy, String having, String orderBy) {
		return helper.getReadableDatabase().query("InfoTable", cols, where, whereArgs, groupBy, having, orderBy);
	}

	/**
	 * A null whereArgs returns null without querying, so a selection with no placeholders must
	 * pass an empty array. The limit is applied from offset 0, e.g. limit 5 gives "0, 5".
	 */
	public Cursor queryActionLimit(String[] cols, String where, String[] whereArgs, String groupBy, String having, String orderBy, int limit) {
		if (whereArgs == null) {
			return null;
		}
		return helper.getReadableDatabase().query("ActionTable", cols, where, whereArgs, groupBy, having, orderBy, "0, " + limit);
	}

	/**
	 * A count of zero or less means no limit. With no rows or a null cursor this returns
	 * Collections.emptyList(), which is immutable, so callers must not add to it. The cursor is
	 * closed here.
	 */
	public List<net.zenvotro.winbase.navi.model.ActionModel> loadActions(String where, String[] values,
															String groupBy, String having, String orderBy, int count) {
		Cursor cursor = null;
		List<net.zenvotro.winbase.navi.model.ActionModel> actions = Collections.emptyList();
		if (count <= 0) {
			cursor = queryAction(MdmColumns.actionColumns, where, values, groupBy, having, orderBy);
		} else {
			cursor = queryActionLimit(MdmColumns.actionColumns, where, values, groupBy, having, orderBy, count);
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				actions = new ArrayList<net.zenvotro.winbase.navi.model.ActionModel>();
				cursor.moveToFirst();
				while (cursor.isAfterLast()==false) {
					net.zenvotro.winbase.navi.model.ActionModel action = readAction(cursor);
					actions.add(action);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return actions;
	}

	public long insertAction(ContentValues values){
 		SQLiteDatabase db = helper.getWritableDatabase();
 		return db.insertWithOnConflict("ActionTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public long deleteAction(String where, String[] args) {
		return helper.getWritableDatabase().delete("ActionTable", where, args);
	}
	
	
	/**
	 * A null args returns null, the same rule as queryActionLimit.
	 */
	public Cursor queryAction(String[] cols, String where, String[] args, String groupBy, String having, String orderBy) {
		if (args == null) {
			return null;
		}
  		return helper.getReadableDatabase().query("ActionTable", cols, where, args, groupBy, having, orderBy);
  	}

}
