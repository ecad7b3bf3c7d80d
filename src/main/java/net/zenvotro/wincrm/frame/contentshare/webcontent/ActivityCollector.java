/*
 * Tracks registered activities in one static list so that finishAll can finish every one of them
 * and empty the list; register skips null activities and those whose parent or grandparent is a
 * MainCoreBaseActivity, and unregister drops one entry.
 */
package net.zenvotro.wincrm.frame.contentshare.webcontent;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

import net.zenvotro.component.common.MainCoreBaseActivity;

public class ActivityCollector {
	private static List<Activity> activities = new LinkedList<Activity>();

	public static void finishAll() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	public static void register(Activity activity) {
		if (activity != null
				&& !(activity.getParent() instanceof MainCoreBaseActivity)
				&& !(activity.getParent() instanceof MainCoreBaseActivity)
				&& !(activity.getParent() != null && activity.getParent()
						.getParent() instanceof MainCoreBaseActivity)) {
			activities.add(activity);
		}
	}

	public static void unregister(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
		}
	}

}
