/*
 * Fills a download list reply from JSON with category, a long truncate value, totalRecord and one
 * DownloadItem per element of the download array. Each element is turned back into text for
 * DownloadItem.parse and then given this reply's category.
 */
package net.zenvotro.winbase.navi.model;

import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadListResponse extends TypedBase {
	private static final String TAG = DownloadListResponse.class
			.getSimpleName();

	public String category;
	public long truncate;
	public int totalRecord;
	public int downloadCount = 0;
	public ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();

	@Override
	public void parse(String json) {
		super.parseMatchingType(json, 398);
		if (json == null
				|| type == 0) {
			return;
		}

		try {
			JSONObject j = new JSONObject(json);

			if (j.has("category")) {
				this.category = j.getString("category");
			}

			if (j.has("truncate")) {
				this.truncate = j.getLong("truncate");
			}

			if (j.has("totalRecord")) {
				this.totalRecord = j.getInt("totalRecord");
			}

			if (j.has("download")) {
				JSONArray jArr = j.getJSONArray("download");
				if (null != jArr && jArr.length() > 0) {
					// This is taken from the array length before any element is parsed, so it
					// counts every element even if parsing stops partway.
					this.downloadCount = jArr.length();

					int len = jArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject obj = jArr.getJSONObject(i);
						DownloadItem info = new DownloadItem();
						info.parse(obj.toString());
						// Category is read before the loop, so each item gets it, and it replaces
						// whatever the item's own parse set.
						info.category = this.category;
						downloads.add(info);
					}
				}
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

}
