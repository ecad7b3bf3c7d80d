/*
 * Reads the appkey, appsecret, url and content strings of a JSON reply into public fields, but
 * only when the inherited type check for code 392 passes.
 */
package net.zenvotro.winbase.navi.model;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class AppKeyInfo extends TypedBase {
	private static final String TAG = AppKeyInfo.class.getSimpleName();

	public String appKey;
	public String appSecret;
	public String url;
	public String content;

	@Override
	public void parse(String json) {
		super.parseMatchingType(json, 392);
		// A type of 0 after the inherited check leaves every field untouched, and any absent key
		// leaves its field as it was.
		if (json == null
				|| type == 0) {
			return;
		}

		try {
			JSONObject jobj = new JSONObject(json);
			if (jobj.has("appkey")) {
				this.appKey = jobj.getString("appkey");
			}
			if (jobj.has("appsecret")) {
				this.appSecret = jobj.getString("appsecret");
			}
			if (jobj.has("url")) {
				this.url = jobj.getString("url");
			}
			if (jobj.has("content")) {
				this.content = jobj.getString("content");
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

}
