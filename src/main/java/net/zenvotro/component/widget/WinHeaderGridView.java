/*
 * Puts full-width header views above a GridView's items by wrapping the caller's adapter in a
 * HeaderAdapter that reserves one whole row of cells per header. When headers or the column count
 * change after an adapter is set, the wrapper is rebuilt, because the number of reserved cells
 * depends on both. In a reserved row, the first cell returns the header inside a FullWidthLayout,
 * which measures and shifts itself to span the grid's content width, and the remaining cells are
 * invisible spacers. Every other position goes to the wrapped adapter, reduced by the reserved
 * cell count.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above the grid, each spanning the full width. Headers take the
 * first rows: one cell holds the header and the rest of the row is empty space, so adapter
 * positions seen by listeners are shifted by numColumns per header.
 */
public class WinHeaderGridView extends GridView {

    /**
     * Headers in display order; header i fills row i of the grid.
     */
    private List<View> headers = new ArrayList<View>();

    /**
     * The column count used to size header rows; setNumColumns stores non-positive values, such as
     * AUTO_FIT, as 1.
     */
    private int numColumns;

    /**
     * The caller's adapter, kept unwrapped so it can be wrapped again when headers or columns
     * change.
     */
    private ListAdapter originalAdapter;

    public WinHeaderGridView(Context context) {
        super(context);
    }

    public WinHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WinHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Headers must be added before setAdapter. */
    public void addHeaderView(View v) {
        headers.add(v);
        // If an adapter is already set, wrapping it again gives the new header its row.
        if (originalAdapter != null) {
            setAdapter(originalAdapter);
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns > 0 ? numColumns : 1;
        if (originalAdapter != null && !headers.isEmpty()) {
            setAdapter(originalAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        // Without headers the adapter is used as it is, so grid positions match the adapter's own.
        if (headers.isEmpty() || adapter == null) {
            super.setAdapter(adapter);
        } else {
            super.setAdapter(new HeaderAdapter(adapter));
        }
    }

    /** Lays the header out across the whole grid width, though it sits in the first cell. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures at the grid's content width rather than the cell width the grid offers.
            int width = WinHeaderGridView.this.getMeasuredWidth()
                    - WinHeaderGridView.this.getPaddingLeft() - WinHeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int realLeft = WinHeaderGridView.this.getPaddingLeft() + getPaddingLeft();
            // Moves the holder so its left edge lines up with the grid's left padding plus its
            // own, wherever the first cell placed it.
            if (realLeft != left) {
                offsetLeftAndRight(realLeft - left);
            }
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    private class HeaderAdapter extends android.widget.BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the wrapped adapter's change events, so the grid refreshes through the
            // wrapper.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /**
         * Reserved cells before the first real item: 2 headers in 3 columns give 6, so grid
         * position 7 is adapter position 1.
         */
        private int headerCells() {
            return headers.size() * numColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, which keeps header
            // cells from being clicked or selected.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int h = headerCells();
            return position >= h && adapter.isEnabled(position - h);
        }

        @Override
        public Object getItem(int position) {
            int h = headerCells();
            return position < h ? null : adapter.getItem(position - h);
        }

        @Override
        public long getItemId(int position) {
            int h = headerCells();
            return position < h ? -1 : adapter.getItemId(position - h);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int h = headerCells();
            if (position < h) {
                // Header cells and spacers are never recycled into the wrapped adapter's cells,
                // nor its views into them.
                return IGNORE_ITEM_VIEW_TYPE;
            }
            return adapter.getItemViewType(position - h);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int h = headerCells();
            if (position >= h) {
                return adapter.getView(position - h, convertView, parent);
            }
            // position / numColumns picks the header row: with 3 columns, positions 3, 4 and 5
            // belong to header 1, and only position 3 gets the header itself.
            View header = headers.get(position / numColumns);
            if (position % numColumns == 0) {
                FullWidthLayout holder;
                // Reuses the holder the header already sits in; a header held by any other parent
                // is detached first, since a view can have only one parent.
                if (header.getParent() instanceof FullWidthLayout) {
                    holder = (FullWidthLayout) header.getParent();
                } else {
                    if (header.getParent() != null) {
                        ((ViewGroup) header.getParent()).removeView(header);
                    }
                    holder = new FullWidthLayout(parent.getContext());
                    holder.addView(header);
                }
                return holder;
            }
            // The rest of the header row: empty cells as tall as the header.
            View space = new View(parent.getContext());
            space.setVisibility(View.INVISIBLE);
            // The spacer copies the header's current height, which is 0 until the header has been
            // laid out.
            space.setMinimumHeight(header.getHeight());
            return space;
        }
    }
}
