/*
 * Fills a catalog reply from JSON with version, platform and category strings, plus one ItemInfo
 * per element of the items array, each filled by ItemInfo.fromJson. Nothing is read unless the
 * inherited check for code 388 leaves type non-zero.
 */
package net.zenvotro.winbase.navi.model;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogResponse extends TypedBase {
	private static final String TAG = CatalogResponse.class.getSimpleName();
	
	public String category;
	public String version;
	public String platform;

	public List<ItemInfo> items = new ArrayList<ItemInfo>();
	
	@Override
	public void parse(String json) {
		super.parseMatchingType(json, 388);
		if(json == null || type == 0){
			return;
		}
		
		try {
			JSONObject j = new JSONObject(json);
			if (j.has("ver")) {
				this.version = j.getString("ver");
			}

			if (j.has("platform")) {
				this.platform = j.getString("platform");
			}

			if (j.has("category")) {
				this.category = j.getString("category");
			}

			if (j.has("items")) {
				JSONArray jArr = j.getJSONArray("items");
				// Items are appended and never cleared, so parsing twice puts the second reply's
				// items after the first.
				if (null != jArr && jArr.length() > 0) {
					int len = jArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject obj = jArr.getJSONObject(i);
						ItemInfo info = new ItemInfo();
						info.fromJson(obj);
						items.add(info);
					}
				}

			}
		} catch (Exception e) {
			// A bad element stops the loop, but items added before it stay in the list.
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

}
