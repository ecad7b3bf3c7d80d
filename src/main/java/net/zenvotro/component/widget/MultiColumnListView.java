/*
 * Places all adapter items as children of a scrolling list in columns, adding each item at the
 * bottom of the column that is currently shortest. rebuild turns the adapter's data into the
 * itemViews and itemTypes lists, reusing a position's previous view when its type matches. It runs
 * again whenever the adapter reports a change. onMeasure and onLayout walk itemViews with the same
 * shortest-column rule, so each child lands where its height was counted. The visibility and
 * hit-test methods then read positions from the placed children.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.widget.plalistview.PLA_AbsListView;

/**
 * A Pinterest-like list: items of different heights in columns (two by default), each item put
 * under the shortest column. The item views stay children of the list in position order.
 */
public class MultiColumnListView extends PLA_AbsListView {

    private static final int DEFAULT_COLUMNS = 2;

    /**
     * Kept at 1 or more, because getColumnWidth divides by it and the height arrays are sized by
     * it.
     */
    private int columnCount = DEFAULT_COLUMNS;

    private ListAdapter adapter;

    /**
     * Item views by adapter position. itemTypes holds each view's type at the same index, and
     * rebuild replaces both lists together.
     */
    private List<View> itemViews = new ArrayList<View>();

    private List<Integer> itemTypes = new ArrayList<Integer>();

    /**
     * Tallest column plus top and bottom padding, from the last measure pass.
     */
    private int contentHeight;

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public MultiColumnListView(Context context) {
        super(context);
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColumnCount(int count) {
        // Clamped to 1, so a zero or negative count cannot cause a division by zero or an empty
        // heights array.
        columnCount = Math.max(1, count);
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Stops the old adapter's changes from rebuilding this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        removeAllViews();
        // Clearing the views keeps the old adapter's views from being passed to the new adapter
        // for reuse.
        itemViews.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        rebuild();
    }

    /** Binds every item again, reusing the view each position had. */
    private void rebuild() {
        int count = adapter == null ? 0 : adapter.getCount();
        List<View> views = new ArrayList<View>(count);
        List<Integer> types = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            // A view is reused only for the same position and the same view type.
            // IGNORE_ITEM_VIEW_TYPE always gets null, so the adapter builds a new view.
            View old = i < itemViews.size() && type != ListAdapter.IGNORE_ITEM_VIEW_TYPE
                    && itemTypes.get(i) == type ? itemViews.get(i) : null;
            View view = adapter.getView(i, old, this);
            views.add(view);
            types.add(type);
        }
        // All children are swapped for the new list without a layout request per view. Adding them
        // in position order keeps child order equal to adapter order.
        removeAllViewsInLayout();
        itemViews = views;
        itemTypes = types;
        for (View view : views) {
            LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                // Children without parameters get full width and wrap-content height. onMeasure
                // still forces the column width on them.
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(view, -1, lp, true);
        }
        requestLayout();
        invalidate();
    }

    private int getColumnWidth(int width) {
        // Padding comes off before dividing. E.g. width 720 with 10px padding on each side and 2
        // columns gives 350 per column, and any remainder stays unused.
        return (width - getPaddingLeft() - getPaddingRight()) / columnCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columnWidth = getColumnWidth(width);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth), MeasureSpec.EXACTLY);
        int[] heights = new int[columnCount];
        for (View child : itemViews) {
            LayoutParams lp = child.getLayoutParams();
            // A positive fixed height is used exactly; any other child is measured at its natural
            // height.
            int childHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            // Example with 2 columns and item heights 300, 200, 100. Item 0 goes to column 0,
            // since ties pick the lower index, and item 1 goes to column 1. Item 2 also goes to
            // column 1, since 200 < 300, so both columns end at 300.
            int col = shortestColumn(heights);
            heights[col] += child.getMeasuredHeight();
        }
        int max = 0;
        for (int h : heights) {
            max = Math.max(max, h);
        }
        contentHeight = max + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent cap or fix the height, while contentHeight keeps the full
        // height for scrolling.
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    private int shortestColumn(int[] heights) {
        // Strict < keeps the lowest index on ties, so the first items fill the columns from left
        // to right.
        int col = 0;
        for (int i = 1; i < heights.length; i++) {
            if (heights[i] < heights[col]) {
                col = i;
            }
        }
        return col;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columnWidth = getColumnWidth(r - l);
        // Must repeat onMeasure's placement exactly; any other rule would put children where their
        // heights were not counted.
        int[] heights = new int[columnCount];
        for (View child : itemViews) {
            int col = shortestColumn(heights);
            int left = getPaddingLeft() + col * columnWidth;
            int top = getPaddingTop() + heights[col];
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            heights[col] += child.getMeasuredHeight();
        }
        invokeOnItemScrollListener();
    }

    @Override
    protected int getContentHeight() {
        return contentHeight;
    }

    private boolean isVisible(View child) {
        // Visible means overlapping, even by one pixel, the window from scrollY to scrollY plus
        // the view's height.
        int top = getScrollY();
        int bottom = top + getHeight();
        return child.getBottom() > top && child.getTop() < bottom;
    }

    @Override
    protected int getFirstVisiblePosition() {
        // Positions follow column placement, not top order, so the scan starts at 0 and returns
        // the lowest visible index.
        for (int i = 0; i < itemViews.size(); i++) {
            if (isVisible(itemViews.get(i))) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected int getVisibleItemCount() {
        int first = getFirstVisiblePosition();
        if (first == INVALID_POSITION) {
            return 0;
        }
        int last = first;
        // Items between first and last may be off screen in another column. They are still
        // counted, because the result is a span of positions.
        for (int i = first; i < itemViews.size(); i++) {
            if (isVisible(itemViews.get(i))) {
                last = i;
            }
        }
        return last - first + 1;
    }

    @Override
    protected int pointToPosition(int x, int y) {
        // Scans all items in turn. Columns and the items within a column do not overlap, so at
        // most one child holds the point.
        for (int i = 0; i < itemViews.size(); i++) {
            View child = itemViews.get(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected View getViewAtPosition(int position) {
        // Null for any position outside 0 to size - 1.
        return position >= 0 && position < itemViews.size() ? itemViews.get(position) : null;
    }
}
