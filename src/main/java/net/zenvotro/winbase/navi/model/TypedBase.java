/*
 * Base for answers identified by an integer "type" field, which subclasses check before deciding
 * whether to parse further.
 */
package net.zenvotro.winbase.navi.model;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class TypedBase {
	private static final String TAG = TypedBase.class.getSimpleName();
	
	public int type = 0;

	/**
	 * Subclasses read their fields from the answer's JSON.
	 */
	public void parse(String json) {
	}
	
	/**
	 * Stores the JSON type only when it equals expectedType; otherwise type keeps its current
	 * value, which is 0 on a new object.
	 */
	public void parseMatchingType(String json, int expectedType) {
		try {
			if (json != null) {
				JSONObject model = new JSONObject(json);
	    		if (model.has("type")) {
	    			int type = model.getInt("type");
	    			if (expectedType == type) {
	    				this.type = type;
	    			}
	    		}
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
}
