/*
 * Runs a JS-bridge request against an SQLite file in a fixed databases directory. The database
 * name is at index 0 and the type at index 2; index 1 is not read. Type "1" runs a fixed CREATE
 * TABLE and replies with success or failure text. Any other type runs a fixed SELECT and replies
 * with a JSON array. The name is checked to resolve inside DB_DIR before the file is opened.
 */
package net.zenvotro.winwebaction.webaction;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQL操作数据库
 */
public class doSql extends BaseWebAction {

	private static final String TAG = doSql.class.getSimpleName();

	private static final String DB_DIR = "/data/data/winretaildealer.net.zenvotro.wincrm/databases/";

	/**
	 * Canonical paths resolve ".." and links. The appended separator stops a sibling such as
	 * "/x/databases2/a" from matching "/x/databases". Any IOException counts as outside.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	public doSql() {

	}

	private void doSQL(String args, final JsBridgeCallback jsCallback) throws JSONException {
		boolean succeeded = true;
		JSONObject json = new JSONObject(args);
		JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
		JSONObject jsonObject = new JSONObject();
		JSONArray mJSONArray = new JSONArray();
		String dbname = jsonArray.getString(0);
		String type = jsonArray.getString(2);
		// For example, "../a.db" resolves outside DB_DIR, so a JSONException goes to the caller
		// and no file is opened.
		if (!isInDirectory(new File(DB_DIR), new File(DB_DIR + dbname))) {
			throw new JSONException("Invalid database name: " + dbname);
		}
		// Creates the file if it does not exist.
		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(DB_DIR + dbname, null);
		try {
			// 执行-如在stu_table表中查询相关sql数据
			if (type.equals("1")) {
				myDB.execSQL(" create table stu_table(_id integer primary key autoincrement,sname text,snumber text)");
			} else {
				Cursor c = myDB.rawQuery(" select * from stu_table where sname = 'xiaoming'", null);
				while (c.moveToNext()) {
					int id = c.getInt(0);
					String name = c.getString(1);
					int number = c.getInt(2);
					jsonObject.put("name", name);
					mJSONArray.put(jsonObject);
				}
				c.close();
			}
			myDB.close();
		} catch (Exception e) {
			e.printStackTrace();
			succeeded = false;
		}
		// Any exception gives the failure text; a second type-1 call fails because the table
		// already exists.
		if (type.equals("1")) {
			if (succeeded) {
				jsCallback.onResult("SQL执行成功！");
			} else {
				jsCallback.onResult("SQL执行失败！该语句已经被执行过，请核实后再操作！");
			}
		} else {
			// A query with no matching rows replies "[]".
			jsCallback.onResult(mJSONArray.toString());
		}
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		return false;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		this.doSQL(args, jsCallback);
		return true;
	}
}
