/*
 * A tab container whose top area can hold one cited image view, and which hides or shows that area
 * as a list scrolls. loadIcon turns FV_1000 and FV_5000 resources into the cited view and any
 * other resource into a tab. Selections are synced both ways between the tab bar and the cited
 * view. Once the view is ready, it registers with ListScrollManager under the page's tree code,
 * and ListScrollManager calls onReveal and onConceal.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.wincrm.frame.common.CitedImageBaseView;
import net.zenvotro.wincrm.frame.common.ListScrollManager;
import net.zenvotro.wincrm.frame.common.ResourceViewFactory;
import net.zenvotro.wincrm.frame.qa2.a.PageLauncher;

public class FV3200TabContainer extends FVBaseTabContainer implements ListScrollManager.ScrollCallback {

	private CitedImageBaseView citedImage;
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
	}
	
	@Override
	public void onReveal(ListView list) {
		// A null list is ignored.
		if (list == null) {
			return;
		}
		
		// The top area comes back only when it is hidden and the list is scrolled to its first
		// row.
		if (topLayout.getVisibility() == View.GONE && list.getFirstVisiblePosition() == 0) {
			topLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConceal() {
		if(topLayout.getVisibility() == View.VISIBLE) {
			topLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void selectTab(int position) {
		super.selectTab(position);
		if (citedImage != null) {
			citedImage.selectPage(position);
		}
	}
	
	@Override
	protected void loadIcon(TreeItem tree) {
		if ("FV_1000".equals(tree.getFv()) || "FV_5000".equals(tree.getFv())) {
			citedImage = ResourceViewFactory.createCitedView(activity, tree, pageItem);
			citedImage.setListener(new CitedImageBaseView.ItemSelectListener() {
				
				@Override
				public void onItemSelected(int position) {
					tabBar.selectTabAt(position);
				}
			});
			// The cited view is stopped right after creation; the container's onStart starts it
			// again.
			citedImage.onStop();
			topLayout.addView(citedImage.getContentView(), topLayout.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			addTab(tree, 0);
		}
	}
	
	@Override
	protected LifecycleCallback loadBackground(TreeItem tree) {
		// The background is keyed by the page's tree code, the same key used for the
		// ListScrollManager registration in onViewReady.
		return PageLauncher.launchLinkedWithKey(activity, tree, pageItem, pageItem.getTreeCode());
	}
	
	@Override
	public void onPause() {
		if (citedImage != null) {
			citedImage.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onStart() {
		if (citedImage != null) {
			citedImage.onStart();
		}
		super.onStart();
	}
	
	@Override
	protected void onViewReady() {
		super.onViewReady();
		ListScrollManager.getInstance().register(pageItem.getTreeCode(), this);
	}
	
	@Override
	public void onRefresh() {
		if (citedImage != null) {
			citedImage.onRefresh();
		}
		super.onRefresh();
	}
	
	@Override
	protected void clearTopViews() {
		topLayout.removeAllViews();
	}

	@Override
	protected void readDefaultTabCount() {
		super.readDefaultTabCount();
		// Caps defaultTabCount at 1 after the base read; values of 0 or 1 are left as they are.
		if (defaultTabCount > 1) {
			defaultTabCount = 1;
		}
	}
}
