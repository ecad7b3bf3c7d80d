/*
 * Persists data source requests and error code descriptions in the database opened by
 * DataSrcOpenHelper, through one shared instance. A request is stored as its JSON text under its
 * datasrc name and rebuilt with DataSrcRequest.fromJson on load, while descriptions are stored by
 * error code. Failures are logged and reported as false or null rather than thrown.
 */
package net.zenvotro.winbase.datasrc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.List;

import net.zenvotro.winbase.datasrc.model.DataSrcRequest;
import net.zenvotro.winbase.datasrc.model.ErrorCodeDesc;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.IoUtils;

import org.json.JSONObject;

public class DataSrcDao {
	
	private static DataSrcDao INSTANCE = null; 
	private static final String TAG = DataSrcDao.class.getSimpleName();
	
	private DataSrcOpenHelper dbHelper;
	
	/**
	 * Created on the first call and reused afterwards; it holds the application context, so no
	 * activity is kept alive by it.
	 */
	public static DataSrcDao getInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new DataSrcDao(context.getApplicationContext());
		}
		return INSTANCE;
	}
	
	private DataSrcDao(Context context){
		dbHelper = new DataSrcOpenHelper(context);
	}
	
	public boolean saveDataSrc(DataSrcRequest request){
		boolean result = false;
		SQLiteDatabase wdb = dbHelper.getWritableDatabase();
		
		try{
			ContentValues values = new ContentValues();
			values.put("src_name", request.getDatasrc());
			values.put("src_data", request.getJson().toString());
			// replace deletes any row with the same src_name primary key before inserting, so
			// saving a name again overwrites its earlier JSON.
			wdb.replace(DataSrcOpenHelper.CRM_DATA_SRC, null, values);
			result = true;
			
		}catch(Exception e){
			Logger.error(TAG, e.getMessage());
		}
		return result;
	}
	
	public DataSrcRequest loadDataSrc(String dataSrc){
		Cursor cursor = null;
		
		try{
			SQLiteDatabase rdb = dbHelper.getReadableDatabase();
			cursor = rdb.query(DataSrcOpenHelper.CRM_DATA_SRC, null, "src_name=?",
					new String[]{dataSrc}, null, null, null);
			
			// src_name is the primary key, so at most one row matches; no row, or JSON that fails
			// to parse, ends in null.
			if(null != cursor && cursor.moveToNext()){
				String datas = cursor.getString(cursor.getColumnIndex("src_data"));
				return DataSrcRequest.fromJson(new JSONObject(datas));
			}
		}catch(Exception e){
			Logger.error(TAG, e.getMessage());
		}finally{
			IoUtils.closeCursor(cursor);
		}
		
		return null;
		
	}
	
	public boolean saveErrorDescs(List<ErrorCodeDesc> descs){
		boolean result = false;
		if(descs != null && !descs.isEmpty()){
			SQLiteDatabase wdb = dbHelper.getWritableDatabase();
			try{
				wdb.beginTransaction();
				// One ContentValues is reused, and both keys are overwritten on every pass, so no
				// value carries over between descriptions.
				ContentValues values = new ContentValues();
				String table = DataSrcOpenHelper.CRM_ERROR_CODE_DESC;
				for(ErrorCodeDesc desc: descs){
					values.put(BaseColumns._ID, desc.errorCode);
					values.put("error_desc", desc.errorDesc);
					wdb.replace(table, null, values);
				}
				// Marked successful only after every replace; an exception skips this and
				// endTransaction rolls back the whole batch. An empty or null list returns false
				// without opening the database.
				wdb.setTransactionSuccessful();
				result = true;
			}catch(Exception e){
				Logger.error(TAG, e.getMessage());
			}finally{
				wdb.endTransaction();
			}
		}
		
		return result;
	}
	
	public ErrorCodeDesc loadErrorDesc(int errorCode){
		Cursor cursor = null;
		
		try{
			SQLiteDatabase rdb = dbHelper.getReadableDatabase();
			// The code is bound as text, so 1001 is passed as "1001"; a missing row or any error
			// returns null.
			cursor = rdb.query(DataSrcOpenHelper.CRM_ERROR_CODE_DESC, null, BaseColumns._ID +"=?", 
					new String[]{errorCode+""}, null, null, null);
			
			if(cursor != null && cursor.moveToNext()){
				ErrorCodeDesc desc = new ErrorCodeDesc();
				desc.errorCode = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				desc.errorDesc = cursor.getString(cursor.getColumnIndex("error_desc"));
				
				return desc;
			}
		}catch(Exception e){
			Logger.error(TAG, e.getMessage());
		}finally{
			IoUtils.closeCursor(cursor);
		}
		
		return null;
		
	}
	
}
