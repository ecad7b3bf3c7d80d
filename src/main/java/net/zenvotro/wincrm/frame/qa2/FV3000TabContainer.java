/*
 * A tab container that stacks resource views in topLayout and forwards pause, start and refresh to
 * them. Each view built by loadIcon is appended to topLayout and recorded in tabViews.
 * clearTopViews empties both together. The background page comes from PageLauncher.launchLinked.
 * In each lifecycle method the stacked views are told before the base class.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.wincrm.frame.common.ResourceViewFactory;
import net.zenvotro.wincrm.frame.qa2.a.PageLauncher;

public class FV3000TabContainer extends FVBaseTabContainer {

	/**
	 * Holds exactly the views added to topLayout. clearTopViews clears both together, so lifecycle
	 * calls never reach removed views.
	 */
	private List<LifecycleCallback> tabViews;

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		tabViews = new ArrayList<LifecycleCallback>();
	}

	@Override
	protected void loadIcon(TreeItem tree) {
		// When the factory returns null, nothing is added to either tabViews or topLayout.
		LifecycleCallback view = ResourceViewFactory.createResourceView(activity, tree, pageItem);
		if (view != null) {
			tabViews.add(view);
			// Inserting at getChildCount() appends, so views keep the order of the loadIcon calls.
			topLayout.addView(view.getContentView(), topLayout.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
		}
	}
	
	@Override
	protected LifecycleCallback loadBackground(TreeItem tree) {
		return PageLauncher.launchLinked(activity, tree, pageItem);
	}
	
	@Override
	public void onPause() {
		for (LifecycleCallback view : tabViews) {
			view.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onStart() {
		for (LifecycleCallback view : tabViews) {
			view.onStart();
		}
		super.onStart();
	}
	
	@Override
	public void onRefresh() {
		for (LifecycleCallback view : tabViews) {
			view.onRefresh();
		}
		super.onRefresh();
	}
	
	@Override
	protected void clearTopViews() {
		topLayout.removeAllViews();
		tabViews.clear();
	}
}
