/*
 * Process-wide store of server configurations, kept as rows of navi_table keyed by the URL they
 * were fetched from. save parses a config string into a ServerConfig and writes its fields as one
 * row, and getNavi turns a row back into JSON and reparses it. getUrls and updateMessage read or
 * patch rows by url. getInstance must be called first, because it opens the writable database that
 * every other method uses.
 */
package net.zenvotro.winbase.navi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ServerConfig;

import org.json.JSONObject;

public class NaviManager {
	private static final String TAG = NaviManager.class.getSimpleName();
	
	private static NaviManager instance;
	
	private SQLiteDatabase database = null;
	private NaviDatabaseHelper helper;
	
	private NaviManager(Context mContext) {
		// Version 4 matches the newest upgrade step in NaviDatabaseHelper; opening the database
		// here runs onCreate or onUpgrade before any query.
		helper = new NaviDatabaseHelper(mContext, 4);
		database = helper.getWritableDatabase();
	}
	
	/**
	 * Only the first Context passed is kept; later calls ignore their argument.
	 */
	public synchronized static NaviManager getInstance(Context context) {
		if (null == instance) {
			instance = new NaviManager(context);
		}
		
		return instance;
	}
	
	public List<String> getUrls() {
		// With no rows, the shared immutable empty list is returned, so callers must not add to
		// it.
		List<String> result = Collections.emptyList();
		String[] columns = NaviColumns.COLUMNS;
		Cursor c = database.query("navi_table", columns, 
				null, null, null, null, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				result = new ArrayList<String>();
	        	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
	        		result.add(c.getString(c.getColumnIndex("url")));
				}
			}
			
			c.close();
		}
		
		return result;
	}
	
	public ServerConfig getNavi(String url) {
		ServerConfig result = null;
		String selection = null;
		String[] selectionArgs = null;
		String[] columns = NaviColumns.COLUMNS;
		
		// A null url drops the filter, so the first row of the whole table is used.
		if (url != null) {
			selection = "url=?";
			selectionArgs = new String[] {url};
		}
		
		Cursor c = database.query("navi_table", columns, 
				selection, selectionArgs, null, null, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
	        	c.moveToFirst();
	        	try {
	        		// Every column, including _id and the integer ones, is copied as a string
	        		// under its column name, so stored rows go through the same ServerConfig.parse
	        		// path as fresh config text.
	        		JSONObject json = new JSONObject();
	        		
					for (String column : columns) {
						json.put(column, c.getString(c.getColumnIndex(column)));
					}
					
					result = new ServerConfig();
					result.parse(json.toString());
				} catch (Exception e) {
					Logger.error(TAG, "failed to read the navi" + e.getMessage());
				}
			}
			
			c.close();
		}
		
		return result;
	}
	
	/**
	 * Only the message column changes; if no row has this url, nothing is written.
	 */
	public void updateMessage(String url, String message) {
		ContentValues values = new ContentValues();
		values.put("message", message);
		
		String where = "url=?";
		String[] arg = { url };
		database.update("navi_table", values, where, arg);
	}
	
	public void delete(String where, String[] selectionArgs) {
		database.delete("navi_table", where, selectionArgs);
	}
	
	public void save(String url, String config) {
		try {
			ServerConfig naviModel = new ServerConfig();
			naviModel.parse(config);
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("platform", naviModel.platform);
			values.put("ver", naviModel.ver);
			values.put("login", naviModel.login);
			values.put("message", naviModel.message);
			values.put("query", naviModel.query);
			values.put("upload", naviModel.upload);
			values.put("longtimeout", naviModel.longTimeout);
			values.put("shorttimeout", naviModel.shortTimeout);
			values.put("encode", naviModel.encode);
			values.put("salt", naviModel.salt);
			values.put("sync", naviModel.sync);	
			values.put("smsr", naviModel.smsr);
			values.put("logintype", naviModel.loginType);
			values.put("suburls", naviModel.subUrls);
			values.put("distfac", naviModel.distFac);
			values.put("dver", naviModel.dver);
			values.put("nsmsr", naviModel.nsmsr);
			values.put("navSquare", naviModel.navSquare);
			
			// url has no unique constraint and _id is not in values, so the insert always adds a
			// new row; this lookup is what routes a known url to an update instead.
			if (getNavi(url) != null) {
				String where = "url=?";
				String[] arg = { url };
				database.update("navi_table", values, where, arg);
			} else {
				database.insertWithOnConflict("navi_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Exception e) {
			Logger.debug(TAG, "failed to set the model" + e.getMessage());
		}
	}
}
