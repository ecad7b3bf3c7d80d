/*
 * Shows one image tab per child of a bound ViewFlipper and keeps the selected tab in step with the
 * flipper's displayed child. Binding a flipper rebuilds the tabs and reapplies the selection.
 * Horizontal flings flip the pages with slide animations and select the new tab. onDown installs a
 * click listener that reports the current page and its tag. The gesture callbacks run only when a
 * GestureDetector feeds events here, and the class creates none itself.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import net.zenvotro.winbase.callback2.ViewCallback;

public class TabTopPageIndicator extends LinearLayout implements GestureDetector.OnGestureListener {

	private final LinearLayout tabContainer;

	/**
	 * Shared by all instances and read by TabView; -1 means no width limit.
	 */
	public static int tabWidth;
	private Context context;
	private ViewCallback imageClickListener;
	private ViewFlipper flipper;
	private int currentItem;
	private PageChangedCallback pageListener;

	public TabTopPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setHorizontalScrollBarEnabled(false);
		// Tabs are added to this inflated container, not directly to this layout.
		tabContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.component_wgt_photowall_show_toppage_tabhost, null);
		addView(tabContainer, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public TabTopPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	private void addTab(int index) {
		ImageView tabView = createTabView(index);
		tabView.setFocusable(true);
		tabContainer.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0f));
	}

	public ImageView createTabView(int index) {
		ImageView imageview = new ImageView(context);
		imageview.setPadding(10, 15, 10, 15);
		imageview.setImageResource(R.drawable.component_selector_photowall_show_toptab);
		imageview.setTag(Integer.valueOf(index));
		return imageview;
	}

	public void rebuildTabs() {
		tabContainer.removeAllViews();
		int count = flipper.getChildCount();

		for (int i = 0; i < count; i++) {
			addTab(i);
		}

		// Keeps the selection in range after children are removed; with no children it becomes -1
		// and no tab is selected.
		if (currentItem >= count) {
			currentItem = count - 1;
		}
		setCurrentItem(currentItem);
		requestLayout();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each touch-down makes the flipper clickable again after a fling turned that off, and
		// replaces its click listener.
		flipper.setClickable(true);
		flipper.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (imageClickListener != null && flipper.getCurrentView() != null && flipper.getCurrentView().getTag() != null) {

					imageClickListener.onEvent(flipper.getCurrentView(), flipper.getCurrentView().getTag());
				}
			}
		});

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		System.out.println("fling happened");
		if (flipper.getChildCount() > 0) {
			// The horizontal movement must exceed 5 pixels: a finger going from x = 300 to x = 200
			// gives 100 and shows the next page.
			if ((e1.getX() - e2.getX()) > 5) {
				flipper.setClickable(false);
				// 向左滑动左边进入的视图
				flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.component_push_left_in));
				// 向左滑动右面出去的视图显动画
				flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.component_push_left_out));
				// 显示下一个视图
				flipper.showNext();

				// ViewFlipper wraps around, so flinging past the last page returns to index 0.
				int nextChild = flipper.getDisplayedChild();
				setCurrentItem(nextChild);
			} else if ((e1.getX() - e2.getX()) < -5) {
				// A movement of more than 5 pixels to the right shows the previous page; smaller
				// movements change nothing but still return true.
				flipper.setClickable(false);
				// 向右滑动左边进入的视图
				flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.component_push_right_in));
				// 向右滑动右面出去的视图显动画
				flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.component_push_right_out));
				// 显示前一个视图
				flipper.showPrevious();

				int prevChild = flipper.getDisplayedChild();
				setCurrentItem(prevChild);
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int mode = MeasureSpec.getMode(widthMeasureSpec);
		final boolean lockedExpanded = mode == MeasureSpec.EXACTLY;

		final int childCount = tabContainer.getChildCount();

		// With 3 or more tabs in a 1000 pixel spec, each tab may take 400 pixels; with exactly 2
		// tabs, 500. One tab or an unspecified width removes the limit.
		if (childCount > 1 && (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				tabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				tabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}

		} else {
			tabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		if (lockedExpanded && oldWidth != newWidth) {
			// Reapply the selection when the width changes.
			setCurrentItem(currentItem);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void setCurrentItem(int item) {
		// A flipper must be bound first; this also holds for the call made from onMeasure.
		if (flipper == null) {
			throw new IllegalStateException("ViewFlipper has not been bound.");
		}
		currentItem = item;
		final int tabCount = tabContainer.getChildCount();
		// An index outside the tab range leaves every tab unselected, and the listener is told on
		// every call, even when the index is unchanged.
		for (int i = 0; i < tabCount; i++) {
			tabContainer.getChildAt(i).setSelected(i == item);
		}

		if (pageListener != null) {
			pageListener.onPageChanged(item);
		}
	}

	public void setOnImageClickCallBack(ViewCallback imageClick) {
		imageClickListener = imageClick;
	}

	public void setOnPageChangedCallBack(PageChangedCallback pageChanged) {
		pageListener = pageChanged;
	}

	public void setViewFlipper(ViewFlipper viewFlipper) {
		// Binding the same flipper again does not rebuild the tabs.
		if (flipper != viewFlipper) {
			flipper = viewFlipper;
			rebuildTabs();
		}
	}

	public static interface PageChangedCallback {
		public void onPageChanged(int pageIndex);
	}
}
