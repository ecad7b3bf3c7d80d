/*
 * Parses one page of an app listing from a JSON text. Page, page size and count are kept as
 * strings, and the "recommend" and "ranklist" arrays each become a list of AppItem objects.
 * AppItem parses its own fields from one JSON object and also carries a Bitmap that callers attach
 * later through setBitmap. Both lists start empty and are only appended to, so a missing array
 * leaves its list empty. A JSONException stops parsing and is logged, keeping whatever was read
 * before it.
 */
package net.zenvotro.component.protocol.datamodle;

import android.graphics.Bitmap;

import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListPage {
	
	private String page;
	private String pageSize;
	private String count;
	/**
	 * Both lists are created with the object, so they exist even when parsing fails on the first
	 * line.
	 */
	private ArrayList<AppItem> recommendList = new ArrayList<AppItem>();
	private ArrayList<AppItem> rankList = new ArrayList<AppItem>();
	
	public AppListPage(String result) {
		try {
			JSONObject jsonResObject = new JSONObject(result);
			// optString is called only after has() confirms the key, so each of these values stays
			// null when its key is absent.
			if(jsonResObject.has("page")) {
				page = jsonResObject.optString("page");
			}
			// The JSON key is the all-lowercase "pagesize", while the field is pageSize.
			if(jsonResObject.has("pagesize")) {
				pageSize = jsonResObject.optString("pagesize");
			}
			if(jsonResObject.has("count")) {
				count = jsonResObject.optString("count");
			}
			if(jsonResObject.has("recommend")) {
				JSONArray jsonArray = jsonResObject.getJSONArray("recommend");
				// Each element is cast to JSONObject and handed whole to AppItem, which reads its
				// own keys. Items are appended in array order.
				for(int i=0;i<jsonArray.length();i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					recommendList.add(new AppItem(jsonObject));
				}
			}
			if(jsonResObject.has("ranklist")) {
				// The rank list follows the same per-element path as the recommend list above,
				// under the lowercase key "ranklist".
				JSONArray jsonArray = jsonResObject.getJSONArray("ranklist");
				for(int i=0;i<jsonArray.length();i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					rankList.add(new AppItem(jsonObject));
				}
			}
		} catch (JSONException e) {
			Logger.timeTraceError(e);
		}
	}

	/**
	 * Returns the list object itself, so a caller's changes to it are seen by this page.
	 */
	public ArrayList<AppItem> getRankList() {
		return rankList;
	}
	
	/**
	 * One app entry, with every JSON value kept as a string and an optional Bitmap held beside
	 * them.
	 */
	public static class AppItem {
		
		private String appId;
		
		private String order;
		
		private String title;
		
		private String icon;
		
		private String desc;
		
		private String developer;
		
		private String rank;
		
		private String officialStore;
		
		private String officialStoreIdentifier;
		
		private String downloadNum;
		
		private String appUrl;
		
		private String boxAppUrl;
		
		private String packageName;
		
		private String latestVersion;
		
		private String size;
		
		private String compatibility;
		
		private String[] previewPics;
		
		/**
		 * Not read from JSON; stays null until setBitmap is called.
		 */
		private Bitmap bitmap;
		
		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Reads each key only when it is present, so absent keys leave null fields. A
		 * JSONException, for example when "previewpics" is not an array, ends parsing here and
		 * leaves every later field null.
		 */
		public AppItem(JSONObject jsonObject) {
			try {
				if(jsonObject.has("appid")) {
    				appId = jsonObject.getString("appid");
    			}
				if(jsonObject.has("order")) {
    				order = jsonObject.getString("order");
    			}
    			if(jsonObject.has("title")) {
    				title = jsonObject.getString("title");
    			}
    			if(jsonObject.has("icon")) {
    				icon = jsonObject.getString("icon");
    			}
    			if(jsonObject.has("desc")) {
    				desc = jsonObject.getString("desc");
    			}
    			if(jsonObject.has("developer")) {
    				developer = jsonObject.getString("developer");
    			}
    			if(jsonObject.has("rank")) {
    				rank = jsonObject.getString("rank");
    			}
    			if(jsonObject.has("official_store")) {
    				officialStore = jsonObject.getString("official_store");
    			}
    			if(jsonObject.has("official_store_identifier")) {
    				officialStoreIdentifier = jsonObject.getString("official_store_identifier");
    			}
    			if(jsonObject.has("download_num")) {
    				downloadNum = jsonObject.getString("download_num");
    			}
    			if(jsonObject.has("app_url")) {
    				appUrl = jsonObject.getString("app_url");
    			}
    			if(jsonObject.has("box_app_url")) {
    				boxAppUrl = jsonObject.getString("box_app_url");
    			}
    			if(jsonObject.has("package_name")) {
    				packageName = jsonObject.getString("package_name");
    			}
    			if(jsonObject.has("latestversion")) {
    				latestVersion = jsonObject.getString("latestversion");
    			}
    			if(jsonObject.has("size")) {
    				size = jsonObject.getString("size");
    			}
    			if(jsonObject.has("compatibility")) {
    				compatibility = jsonObject.getString("compatibility");
    			}
    			if(jsonObject.has("previewpics")) {
    				JSONArray jsonArray = jsonObject.getJSONArray("previewpics");
    				// An empty array leaves previewPics null rather than a zero-length array, so
    				// callers must test for null.
    				if(jsonArray.length() > 0) {
    					previewPics = new String[jsonArray.length()];
    					for(int i=0;i<jsonArray.length();i++) {
    						previewPics[i] = jsonArray.getString(i);
    					}
    				}
    			}
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}
		}

		public String getAppId() {
			return appId;
		}

		public String getOrder() {
			return order;
		}

		public String getTitle() {
			return title;
		}

		public String getIcon() {
			return icon;
		}

		public String getDesc() {
			return desc;
		}

		public String getDeveloper() {
			return developer;
		}

		public String getRank() {
			return rank;
		}

		public String getOfficialStore() {
			return officialStore;
		}

		public String getOfficialStoreIdentifier() {
			return officialStoreIdentifier;
		}

		public String getDownloadNum() {
			return downloadNum;
		}

		public String getAppUrl() {
			return appUrl;
		}

		public String getBoxAppUrl() {
			return boxAppUrl;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getLatestVersion() {
			return latestVersion;
		}

		public String getSize() {
			return size;
		}

		public String getCompatibility() {
			return compatibility;
		}

		public String[] getPreviewPics() {
			return previewPics;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("appid = " + getAppId() + "\n");
			sb.append("order = " + getOrder() + "\n");
			sb.append("title = " + getTitle() + "\n");
			sb.append("Icon = " + getIcon() + "\n");
			sb.append("desc = " + getDesc() + "\n");
			sb.append("developer = " + getDeveloper() + "\n");
			sb.append("rank = " + getRank() + "\n");
			sb.append("official_store = " + getOfficialStore() + "\n");
			sb.append("official_store_identifier = " + getOfficialStoreIdentifier() + "\n");
			sb.append("download_num = " + getDownloadNum() + "\n");
			sb.append("app_url = " + getAppUrl() + "\n");
			sb.append("box_app_url = " + getBoxAppUrl() + "\n");
			sb.append("package_name = " + getPackageName() + "\n");
			sb.append("latestversion = " + getLatestVersion() + "\n");
			sb.append("size = " + getSize() + "\n");
			sb.append("compatibility = " + getCompatibility() + "\n");
			if(getPreviewPics() != null && getPreviewPics().length > 0) {
				for(int i=0;i<getPreviewPics().length;i++) {
					sb.append("previewpics" + i + " = " + getPreviewPics()[i] + "\n");
				}
			}
			return sb.toString();
		}
	}
}
