/*
 * Reads a token reply from JSON into token, timestamp and timeout strings, a bind flag and several
 * identifying strings. Unlike its sibling models it skips the inherited type check, so any
 * non-null text is parsed.
 */
package net.zenvotro.winbase.navi.model;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class TokenResponse extends TypedBase {
	private static final String TAG = TokenResponse.class.getSimpleName();
	
	public String token;
	public String timestamp;
	public String timeout;
	public boolean bind = false;
	
	public String baId;  // ba id
	public String baName; // ba name
	public String contactId;
	public String tag;
	public String cityCodes;
	
	public void parse(String msg) {
		if (msg == null)
			return;

		try {
			JSONObject j = new JSONObject(msg);
			if (j.has("token")) {
				this.token = j.getString("token");
			}

			if (j.has("timestamp")) {
				this.timestamp = j.getString("timestamp");
			}

			if (j.has("timeout")) {
				this.timeout = j.getString("timeout");
			}

			if (j.has("bind")) {
				// Only the exact string "1" sets bind, so "0", "true" or any other text clears it,
				// and an absent key leaves it false or as it was last set.
				this.bind = "1".equals(j.getString("bind"));
			}
			
			if (j.has("baid")) {
				this.baId = j.getString("baid");
			}
			if (j.has("baname")) {
				this.baName = j.getString("baname");
			}
			if (j.has("contact_id")) {
				this.contactId = j.getString("contact_id");
			}
			if (j.has("tag")) {
				this.tag = j.getString("tag");
			}
			if (j.has("city_codes")) {
				this.cityCodes = j.getString("city_codes");
			}
			
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
}
