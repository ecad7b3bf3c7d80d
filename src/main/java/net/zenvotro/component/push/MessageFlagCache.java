package net.zenvotro.component.push;

import java.util.HashMap;
import java.util.Map;

import net.zenvotro.component.push.db.PushMsgDao;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;

/**
 * Static per-tree-code flags, seeded from the push message database when the class loads.
 */
public class MessageFlagCache {

	private static Map<String, Boolean> messageFlags = new HashMap<String, Boolean>();

	private static boolean allViewed = false;
	private static PushMsgDao dao = PushMsgDao.getInstance();
	static {
		// true while the database still holds messages that were not viewed
		allViewed = dao.hasUnviewed();
	}

	public synchronized static void markUnread(String treeCode) {
		messageFlags.put(treeCode, false);
	}

	public synchronized static boolean isAllViewed() {
		return allViewed;
	}

	public synchronized static void markAllViewed() {
		allViewed = false;

		// Only keys already registered are reset. Keys registered later take the current allViewed
		// value.
		for (String treeCode : messageFlags.keySet()) {
			messageFlags.put(treeCode, false);
		}

		dao.markAllViewed();
		MsgCenter.post(MsgType.MSG_ACTIVITY_OPENED);
	}

	public synchronized static boolean isFlagged(String treeCode) {
		return messageFlags.get(treeCode);
	}

	public synchronized static void registerFlag(String treeCode) {
		if (!messageFlags.containsKey(treeCode)) {
			messageFlags.put(treeCode, allViewed);
		}
	}
}
