/*
 * Holds one process-wide cache of member reading and points state: resource path, content id, raw
 * and total points strings, and a per-user key-value table inside "kvscore.db". Callers set values
 * before they are read. recordRead writes the read flag and time for the current contentId into
 * the user's table.
 */
package net.zenvotro.wincrm.frame.membermgr.points;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.storage.KeyValueDatabase;
import net.zenvotro.winbase.storage.KeyValueTable;
import net.zenvotro.winbase.log.Logger;

public class MemberCache {
	private Context appContext;
	
	private String userId = "";
	
	private String resourcePath = "";
	
	private String pointsInput;
	
	private String pointsTotal;

	private int points;
	
	private String contentId;
	
	private KeyValueDatabase kvStore;
	
	private KeyValueTable kvTable;
	
	private static MemberCache instance;
	
	private MemberCache(Context context) {
		// Only the application context is kept, since the singleton outlives any activity passed
		// to getInstance.
		appContext = context.getApplicationContext();
		kvStore = new KeyValueDatabase(appContext.getApplicationContext(),
                "kvscore.db");
	}
	
	public static synchronized MemberCache getInstance(Context context) {
		if (instance == null) {
			instance = new MemberCache(context);
		}
		return instance;
	}
	
	private KeyValueTable loadKvTable() {
		// The table is resolved once for a non-empty user id. If reading the mobile number throws,
		// userId stays empty and the next call tries again.
		if (TextUtils.isEmpty(userId)) {
			try {
				userId = UserManager.getInstance(appContext).getCurrentUser().getMobile();
			} catch (Exception e) {
				Logger.timeTraceArgs(new String[]{e.getMessage()});
				userId = "";
			}
			kvTable = kvStore.getTable("" + userId);
		}
		return kvTable;
	}
	
	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
	public void recordRead(boolean hasRead, String readTime) {
		// For contentId "42", this writes key "42" with the flag and "42_readTime" with the time.
		loadKvTable().putBoolean(contentId, hasRead);
		loadKvTable().putString(contentId + "_readTime", readTime);
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	
	public int getPoints() {
		return points;
	}

	public void setPointsInput(String pointsInput) {
		this.pointsInput = pointsInput;
	}
	
	public String getPointsTotal() {
		return pointsTotal;
	}

	public void setPointsTotal(String pointsTotal) {
		this.pointsTotal = pointsTotal;
	}

	public void parsePoints() {
		// A null or non-numeric pointsInput throws NumberFormatException, and ShareNoticeHandler
		// catches it.
		points = Integer.parseInt(pointsInput);
	}
}
