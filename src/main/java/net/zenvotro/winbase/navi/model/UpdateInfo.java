/*
 * Parses a type-301 update answer into a list of UpdateEntry objects, one for each element of the
 * "info" array. Each entry copies the keys present, trimmed, and logs every value it reads; absent
 * keys keep the entry's defaults. items is never cleared, so a second parse appends to it.
 */
package net.zenvotro.winbase.navi.model;

import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfo extends TypedBase {
	private static final String TAG = UpdateInfo.class.getSimpleName();
	public ArrayList<UpdateEntry> items = new ArrayList<UpdateEntry>();

	public void parse(String jsonString) {
		super.parseMatchingType(jsonString, 301);
		
		// type is non-zero only when parseMatchingType matched 301, so any other answer adds no
		// entries.
		if (jsonString != null && type != 0) {
			try {
				JSONObject updateJson = new JSONObject(jsonString);
				Logger.timeTraceInMain(jsonString);
				if (updateJson.has("info")) {
					JSONArray updateInfos = updateJson.getJSONArray("info");
					for (int i = 0; i < updateInfos.length(); i++) {
						JSONObject updateInfo = updateInfos.getJSONObject(i);
						
						UpdateEntry updateEntry = new UpdateEntry();
						
						if (updateInfo.has("ver")) {
			    			// getString returns a numeric value as its text, so a numeric ver is
			    			// still stored as a string before trimming.
			    			updateEntry.version = updateInfo.getString("ver").trim();
			    			Logger.timeTraceInMain(updateEntry.version);
			    		}
			    		if (updateInfo.has("url")) {
			    			updateEntry.url = updateInfo.getString("url").trim();
			    			Logger.timeTraceInMain(updateEntry.url);
			    		}
			    		if (updateInfo.has("patchDownloadUrl")) {
			    			updateEntry.patchUrl = updateInfo.getString("patchDownloadUrl").trim();
			    			Logger.timeTraceInMain(updateEntry.patchUrl);
			    		}
			    		if (updateInfo.has("md5")) {
			    			updateEntry.md5 = updateInfo.getString("md5").trim();
			    			Logger.timeTraceInMain(updateEntry.md5);
			    		}
			    		if (updateInfo.has("packagename")) {
			    			updateEntry.packageName = updateInfo.getString("packagename").trim();
			    			Logger.timeTraceInMain(updateEntry.packageName);
			    		}
			    		if (updateInfo.has("tips")) {
			    			updateEntry.tips = updateInfo.getString("tips").trim();
			    			Logger.timeTraceInMain(updateEntry.tips);
			    		}
			    		if (updateInfo.has("force")) {
                            updateEntry.force = updateInfo.getString("force").trim();
                            Logger.timeTraceInMain(updateEntry.force);
			    		}
			    		if (updateInfo.has("forcever")) {
                            updateEntry.forceVersion = updateInfo.getString("forcever").trim();
                            Logger.timeTraceInMain(updateEntry.forceVersion);
                        }
			    		if (updateInfo.has("dltype")) {
                            // optString falls back to "0", the same value the field starts with.
                            updateEntry.downloadType = updateInfo.optString("dltype", "0").trim();
                            Logger.timeTraceInMain(updateEntry.downloadType);
			    		}
			    		// An entry is added only after all its keys are read; an exception drops
			    		// the current entry, keeps earlier ones and skips the rest of the array.
			    		this.items.add(updateEntry);
					}
				}
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}

	public static class UpdateEntry {
    	public String version;//版本号
    	public String url;//下载路径
    	
    	public String patchUrl;//智能升级包下载路径
    	public String md5;//下载资源MD5值
    	
    	public String packageName;//安装包名
    	public String tips;//更新描述
		/**
		 * These defaults stay in place when the element lacks force, forcever or dltype.
		 */
		public String force = "0"; // 强制更新标志
		public String forceVersion = "0.0.0"; // 强制更新版本
		public String downloadType = "0";
	}
}
