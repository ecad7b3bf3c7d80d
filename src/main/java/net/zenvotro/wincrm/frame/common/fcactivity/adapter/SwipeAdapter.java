/*
 * Base list adapter that wires optional SwipeLayout rows. getView creates or recycles a row
 * through subclass hooks, attaches swipe and click listeners once per created layout, moves their
 * positions onto recycled rows, and then calls bindItemView. The listeners record which rows are
 * open: in Single mode one openPosition is kept and other layouts are closed, while in Multiple
 * mode positions are kept in a set. Every created layout is remembered so that closeOthers can
 * reach it.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

import net.zenvotro.component.widget.swipelistview.SwipeLayout;

public abstract class SwipeAdapter extends BaseAdapter {

	/**
	 * 滑动组件Tag对象
	 */
	class SwipeTag {
		/**
		 * Stored on the layout under the swipeId key, so a recycled row can reach its listeners
		 * again. setTag with a key requires that key to be a resource id.
		 */
		ItemSwipeListener swipeListener;
		ItemSwipeClickListener clickListener;
		int position;

		SwipeTag(int position, ItemSwipeListener swipeListener, ItemSwipeClickListener clickListener) {
			this.swipeListener = swipeListener;
			this.clickListener = clickListener;
			this.position = position;
		}
	}

	/**
	 * 处理滑动菜单
	 */
	class ItemSwipeListener extends SwipeListenerAdapter {
		
		/**
		 * Updated on recycle so that open-state bookkeeping follows the row's current position.
		 */
		private int position;

		ItemSwipeListener(int position) {
			this.position = position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onStartOpen(SwipeLayout layout) { // start open
			// In Single mode, other layouts are closed as soon as this one starts opening.
			if (swipeMode == SwipeMode.Single)
				closeOthers(layout);
		}

		@Override
		public void onOpen(SwipeLayout layout) { // opened
			if (swipeMode == SwipeMode.Multiple) {
				openedPositions.add(position);
			} else {
				closeOthers(layout);
				openPosition = position;
			}
		}

		@Override
		public void onClose(SwipeLayout layout) { // closed
			if (swipeMode == SwipeMode.Multiple) {
				openedPositions.remove(position);
			} else {
				// In Single mode, any close resets the open position to -1, whichever row it was.
				openPosition = INVALID_POSITION;
			}
		}
	}

	/**
	 * 处理滑动组件中的Item点击
	 */
	class ItemSwipeClickListener implements SwipeLayout.OnSwipeClickListener {
		private int position;

		ItemSwipeClickListener(int position) {
			this.position = position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onSwipeClick(SwipeLayout layout) {
			// A click toggles the row: a row recorded as open is closed, and any other row is
			// opened.
			if (swipeMode == SwipeMode.Multiple) {
				if (openedPositions.contains(position)) {
					layout.close(false, false);
				} else {
					layout.open(false, false);
				}
			} else {
				if (openPosition == position) {
					layout.close(false, false);
				} else {
					layout.open(false, false);
				}
			}
		}
	}

	/**
	 * 滑动菜单的模式:单个/多个
	 */
	public enum SwipeMode {
		Single, Multiple
	}

	/**
	 * Starts as Single, which makes the open state a single position rather than a set.
	 */
	private SwipeMode swipeMode = SwipeMode.Single;
	public final int INVALID_POSITION = -1;
	private Set<Integer> openedPositions = new HashSet<Integer>();
	private int openPosition = INVALID_POSITION;
	/**
	 * Grows with each created row view that contains a SwipeLayout.
	 */
	private Set<SwipeLayout> swipeLayouts = new HashSet<SwipeLayout>();

	/**
	 * 取得SwipeLayout的资源ID
	 * @param position
	 * @return
	 */
	public abstract int getSwipeLayoutId(int position);

	/**
	 * create Item View
	 * 
	 * @param position
	 *            index
	 * @param parent
	 *            parent view
	 */
	public abstract View createItemView(int position, ViewGroup parent);

	/**
	 * bind data to item view
	 * 
	 * @param position
	 *            index
	 * @param v
	 *            view
	 */
	public abstract void bindItemView(int position, View v);

	/**
	 * Close other opened SwipeLayout
	 * 
	 * @param layout
	 */
	public void closeOthers(SwipeLayout layout) {
		// Closes every tracked layout except the given one, including layouts that are already
		// closed.
		for (SwipeLayout sl : swipeLayouts) {
			if (sl != layout) {
				sl.close();
			}
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The id is requested for every call, including recycled rows, because it is also the tag
		// key.
		int swipeId = getSwipeLayoutId(position);
		if (convertView == null) {
			convertView = createItemView(position, parent);
			SwipeLayout sl = (SwipeLayout)convertView.findViewById(swipeId);
			// When no SwipeLayout is found, the row is treated as a plain view with no swipe
			// handling.
			if (sl != null) {
				ItemSwipeClickListener clickListener = new ItemSwipeClickListener(position);
				ItemSwipeListener swipeListener = new ItemSwipeListener(position);
				sl.addSwipeListener(swipeListener);
				sl.addOnSwipeClickListener(clickListener);
				sl.setTag(swipeId, new SwipeTag(position, swipeListener, clickListener));
				swipeLayouts.add(sl);
			}
		} else {
			SwipeLayout sl = (SwipeLayout) convertView.findViewById(swipeId);
			if (sl != null) {
				// Relies on the SwipeTag that was set on this layout when the row was first
				// created.
				SwipeTag st = (SwipeTag)sl.getTag(swipeId);
				st.swipeListener.setPosition(position);
				st.clickListener.setPosition(position);
				st.position = position;
			}
		}

		// Binding happens last, after the listener positions are updated.
		bindItemView(position, convertView);
		return convertView;
	}
}
