/*
 * Holds one news entry's name, header, time and content, built empty, from four strings, or from a
 * JSON object string.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class NewsItem implements Serializable {

	private static final String TAG = NewsItem.class.getSimpleName();

	public NewsItem () {
		
	}
	
	/**
	 * A field is set only when its key exists and is not JSON null, and otherwise stays null.
	 * Invalid JSON is logged under the class tag and leaves the remaining fields null.
	 */
	public NewsItem (String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			if (jObj.isNull("name") == false) {
				name = jObj.getString("name");
			}
			
			if (jObj.isNull("header") == false) {
				header = jObj.getString("header");
			}
			
			if (jObj.isNull("time") == false) {
				time = jObj.getString("time");
			}
			
			if (jObj.isNull("content") == false) {
				content = jObj.getString("content");
			}
		}  catch (JSONException e) {
	        Logger.timeTraceArgs(TAG, e.getMessage());
        }
	}
	
	/**
	 * Stores the four values as given, with no checks.
	 */
	public NewsItem (String aName, String aHeader, String aTime, String aContent) {
		name = aName; 
		header = aHeader;
		time = aTime; 
		content = aContent; 
	}
	
	public String getName() {
		return name;
	}
	
	public String getHeader() {
		return header;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getContent() {
		return content;
	}
	
	public String name;
	public String header;
	public String time;
	public String content;

}
