/*
 * Stores and reads search history in the search_recode table through a singleton that holds one
 * SearchDbHelper built on the application context. save merges a repeated search into its existing
 * row, matching by JSON value or else by keyword. loadRecords returns the 20 most recent rows, and
 * clearAll deletes every row. Errors are logged and reported through return values instead of
 * being thrown.
 */
package net.zenvotro.wincrm.frame.mall.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.OptionItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.WinCRMApp;

public class SearchRecordDao {

    private final static String TAG = SearchRecordDao.class.getSimpleName();
    
	private SearchDbHelper dbHelper;
	
	private static SearchRecordDao instance;
	
	private SearchRecordDao(){
	    
		dbHelper = new SearchDbHelper(WinCRMApp.getAppContext());
	}
	
	/**
	 * Created on the first call; later calls return the same instance and so share one database
	 * helper.
	 */
	public static SearchRecordDao getInstance(){
	    
		if(instance == null){
			instance = new SearchRecordDao();
		}
		
		return instance;
	}
	
	private void closeCursor(Cursor cursor){
	    
	    if (cursor != null) {
            
		    cursor.close();
		}
	}
	
	/**
	 * 保存查询条件：有 json 时按 json 查找，否则按关键字查找；
	 * 已有记录则更新时间和次数，否则插入新记录
	 * @param info 查询条件
	 * @return 是否保存成功
	 */
	public boolean save(OptionItem info){
	    
        boolean result = false;
        
	    if (info != null) {
	    	
	        Cursor cursor = null;
	    	
	        try {
	    	    
	    		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	    
                int count = 0;
			    long id = 0;
	    		// A non-empty JSON value takes priority over the keyword. If both are empty no
	    		// lookup runs, the cursor stays null, and a new row is inserted with count 1.
	    		if (!TextUtils.isEmpty(info.getValue())) {
                    cursor = db.query("search_recode",
                            null, "_json=?",
                            new String[] { info.getValue() }, null, null, null);
	    		} else if (!TextUtils.isEmpty(info.getName())) {
	    			cursor = db.query("search_recode",
                            null, "_keyword=?",
                            new String[] { info.getName() }, null, null, null);
	    		}	    	        
	    	    
	    	    // Only the first matching row is read; any other matches are neither updated nor
	    	    // merged.
	    	    if (cursor != null && cursor.moveToFirst()) {

	    	        count = cursor.getInt(cursor.getColumnIndex("search_count"));
	    	        id = cursor.getLong(cursor.getColumnIndex("_id"));
	    	    }
	    	    
	    	    ContentValues cv = new ContentValues();
	    	    cv.put("date_time", System.currentTimeMillis());
	    	    cv.put("_keyword", info.getName());
	    	    cv.put("_json", info.getValue());
	    	    // A new search stores 1, and a match that had count 3 becomes 4.
	    	    cv.put("search_count", count + 1);
	    	    
	    	    // A matched row has an id above 0 because SQLite rowids start at 1, so id 0 means
	    	    // nothing was found.
	    	    if (id > 0) {
	    	        db.update("search_recode", cv, "_id=?", new String[] {Long.toString(id)});
	    	    } else {
	    	        db.insert("search_recode", null, cv);
	    	    }
	    	    
	    	    result = true;
	    	} catch (Exception e) {
	    	    Logger.timeTraceArgs(TAG,e.getMessage());
			} finally {
			    closeCursor(cursor);
			}		
	    }
	    
	    return result;
	}
	
	public List<OptionItem> loadRecords(){
	    
		List<OptionItem> list = null;
		Cursor cursor = null;

        try {
        	
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        // Newest first by date_time, with the limit "0,20" meaning offset 0 and at most 20
	        // rows.
	        cursor = db.query("search_recode", null, null, null, null, null, "date_time desc", "0,20");
	        
	        if (cursor != null) {
	            list = new ArrayList<OptionItem>();
	            while (cursor.moveToNext()) {
	                OptionItem info = new OptionItem();
	                // The row id is carried in the item's type field.
	                info.setType(cursor.getInt(cursor.getColumnIndex("_id")));
	                info.setName(cursor.getString(cursor.getColumnIndex("_keyword")));
	                info.setValue(cursor.getString(cursor.getColumnIndex("_json")));
	                list.add(info);
	            }
	        }
	    } catch (Exception e) {
	        Logger.timeTraceArgs(TAG,e.getMessage());
	    } finally {
	        closeCursor(cursor);
	    }

		// Null if the query threw; an empty list if the table has no rows.
		return list;
	}
	
	public boolean clearAll(){
	    
	    // True unless the delete throws; an empty table also counts as success.
	    boolean clearSucc = true;
	    try {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.delete("search_recode", null, null);
        } catch (Exception e) {  
            clearSucc = false;
            Logger.timeTraceArgs(TAG,e.getMessage());
        }
	    
	    return clearSucc;
	}
}
