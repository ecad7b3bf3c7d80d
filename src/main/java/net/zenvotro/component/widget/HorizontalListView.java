/*
 * A horizontal AdapterView that does all of its layout in onLayout. Touch gestures change nextX
 * directly, or start the Scroller, and then request a layout. Each layout pass clamps nextX,
 * removes children that have left the view into a recycle queue, adds adapter views at either end,
 * and shifts every child by the scroll delta. While a fling or a scrollTo is still running,
 * another layout is posted for the next frame.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls sideways, recycling the views that leave
 * the screen. Item clicks go to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;

    /**
     * The adapter position just before the first attached child, or -1 when item 0 is attached;
     * child i therefore shows position leftViewIndex + 1 + i.
     */
    private int leftViewIndex = -1;

    /**
     * The adapter position of the next item to add on the right, one past the last attached child.
     */
    private int rightViewIndex = 0;

    /**
     * currentX is the content offset applied at the last layout, and nextX is the target for the
     * next one; their difference drives each pass.
     */
    private int currentX;

    private int nextX;

    /**
     * The largest allowed offset. It stays at MAX_VALUE, which means unbounded, until the last
     * adapter item has been measured.
     */
    private int maxX = Integer.MAX_VALUE;

    /**
     * The left coordinate of the first child. It is zero or negative, growing as children leave on
     * the left and shrinking as children are added there.
     */
    private int displayOffset = 0;

    private Scroller scroller;

    private GestureDetector gesture;

    /**
     * Detached views are handed back to the adapter as convertView.
     */
    private Queue<View> removedViewQueue = new LinkedList<View>();

    private boolean dataChanged = false;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A content change keeps the scroll position (see onLayout), while an invalidation
            // goes back to the start.
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        initView();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Shares its monitor with onLayout, scrollTo and the gesture updates, so the position fields
     * change under one lock.
     */
    private synchronized void initView() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gesture = new GestureDetector(getContext(), onGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Clears the children and the position, so views from the old adapter are not placed with
        // the new one.
        reset();
    }

    @Override
    public void setSelection(int position) {
    }

    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        requestLayout();
    }

    private void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // A child without params gets its content width and the full height of the list.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Passing true for preventRequestLayout avoids triggering a fresh layout while onLayout is
        // running.
        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // Rebuilds all children but restores the old offset. For example, if old currentX is 300
        // and the width is 1000, then dx is -300, items are added until they cover 1300 px, and
        // the first one is drawn at x = -300.
        if (dataChanged) {
            int oldCurrentX = currentX;
            initView();
            removeAllViewsInLayout();
            nextX = oldCurrentX;
            dataChanged = false;
        }
        // While the Scroller is animating, its current position becomes the target.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // Clamps the target to the range 0 to maxX and stops any animation at either edge.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        // dx is the shift for this pass. If currentX is 100 and nextX is 150, dx is -50 and every
        // child moves 50 px left.
        int dx = currentX - nextX;
        // Off-screen views are removed first, so they are in the recycle queue before the fill
        // asks for views.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;
        // The Scroller only advances when it is asked, so a new layout is posted for each frame
        // until it is finished.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(final int dx) {
        int edge = 0;
        // Edges are still those from the previous layout, so the fill methods add dx to test where
        // they will land.
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);
        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, final int dx) {
        // Keeps adding on the right until the shifted edge reaches the view's width or the adapter
        // runs out.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (rightViewIndex == adapter.getCount() - 1) {
                // maxX is the offset at which the last item's right edge meets the view's right
                // edge. For example, if currentX is 0, the content is 1500 px wide and the view is
                // 1000 px, maxX is 500; it is 0 when the content is narrower than the view.
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            // Moves the first child's coordinate left by the added width, so the existing children
            // keep their places.
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            // Removing a left child moves displayOffset right by its width, so the children that
            // remain do not jump.
            displayOffset += child.getMeasuredWidth();
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            // Lets the removed right item be added again when scrolling back.
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            // Every child is laid out from the first child's new left coordinate, one after
            // another, by measured width.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    public synchronized void scrollTo(int x) {
        // Animates from the current target to x using the Scroller's default duration; onLayout
        // clamps the result to the range 0 to maxX.
        scroller.startScroll(nextX, 0, x - nextX, 0);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the touch first, then the gesture detector sees every event as well; the
        // result is true if either one handled it.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gesture.onTouchEvent(ev);
        return handled;
    }

    private GestureDetector.OnGestureListener onGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling, and returns true so the detector keeps delivering the events
            // that follow.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontalListView.this) {
                // The velocity is negated, because a finger moving left has negative velocityX but
                // must raise the offset; the fling is bounded by 0 and maxX.
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (HorizontalListView.this) {
                // distanceX is positive when the finger moves left, which raises the offset; the
                // next onLayout clamps it.
                nextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                        && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                    // Converts the child index to an adapter position; for example, if
                    // leftViewIndex is 4, the third child (i = 2) is position 7.
                    int position = leftViewIndex + 1 + i;
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(HorizontalListView.this, child, position,
                                adapter.getItemId(position));
                    }
                    // A tap is reported both as an item click and as a selection.
                    if (getOnItemSelectedListener() != null) {
                        getOnItemSelectedListener().onItemSelected(HorizontalListView.this, child, position,
                                adapter.getItemId(position));
                    }
                    break;
                }
            }
            return true;
        }
    };
}
