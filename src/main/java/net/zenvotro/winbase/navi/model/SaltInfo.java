/*
 * Reads id, salt and an int length from JSON once the inherited check for code 301 leaves type
 * non-zero, and absent keys keep their prior values.
 */
package net.zenvotro.winbase.navi.model;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class SaltInfo extends TypedBase {
	private static final String TAG = SaltInfo.class.getSimpleName();
	
	public String id;
	public String salt;
	public int length;
	
	@Override
	public void parse(String json) {
		super.parseMatchingType(json, 301);
		if(json == null || type == 0){
			return;
		}
		
		try {
			JSONObject j = new JSONObject(json);
			if (j.has("id")) {
				this.id = j.getString("id");
			}

			if (j.has("salt")) {
				this.salt = j.getString("salt");
			}

			if (j.has("length")) {
				// A non-numeric length throws here, and the catch logs it and leaves length
				// unchanged.
				this.length = j.getInt("length");
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

}
