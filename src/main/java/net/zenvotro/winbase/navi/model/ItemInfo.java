/*
 * Plain holder for one item's version, id, url, description and thumbnail, filled from a JSON
 * object by fromJson.
 */
package net.zenvotro.winbase.navi.model;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo {
	private static final String TAG = ItemInfo.class.getSimpleName();
	
	public String version; // 版本号
	public String id; // 唯一标识
	public String url;
	public String info; // 更新描述
	public String thumb;
	
	/**
	 * Only present keys are copied, so other fields keep earlier values; a null json is ignored,
	 * and a JSONException stops at the failing key.
	 */
	public void fromJson(JSONObject json) {
		if (json != null) {
			try {
				if (json.has("version")) {
					this.version = json.getString("version");
				}
				
				if (json.has("id")) {
					this.id = json.getString("id");
				}
				
				if (json.has("url")) {
					this.url = json.getString("url");
				}
				
				if (json.has("info")) {
					this.info = json.getString("info");
				}
				
				if (json.has("thumb")) {
					this.thumb = json.getString("thumb");
				}
			} catch (JSONException e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
}
