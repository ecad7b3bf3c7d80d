/*
 * Turns touch input into vertical scrolling of the whole content area through View scroll offsets,
 * while subclasses supply content height, visible range and hit testing. A drag past the touch
 * slop moves the content directly. Lifting with enough speed starts an OverScroller fling, which
 * computeScroll advances frame by frame until it stops and the state returns to idle. scrollTo
 * clamps every offset to the content range and reports the visible items after each real change,
 * and a scroll state is reported only when it differs from the current one. A release without a
 * drag counts as a tap on the item under the finger.
 */
package net.zenvotro.component.widget.plalistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A vertically scrolling PLA_AdapterView: drag and fling scroll the content, a tap clicks the
 * item under it, and the OnScrollListener hears the scroll state and the visible items.
 * Subclasses lay out the items and say which are visible.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {

        int SCROLL_STATE_IDLE = 0;

        int SCROLL_STATE_TOUCH_SCROLL = 1;

        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /** OnScrollListener under its longer name. */
    public interface PLA_OnScrollListener extends OnScrollListener {
    }

    private OnScrollListener onScrollListener;

    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private OverScroller scroller;

    private VelocityTracker velocityTracker;

    /**
     * Y of the previous move event, used for the per-event scroll delta.
     */
    private float lastY;

    /**
     * Y of the down event; the slop is measured from here, not from the last move.
     */
    private float downY;

    /**
     * True once the current gesture scrolls; on release it chooses between fling or idle and an
     * item click.
     */
    private boolean dragging;

    private int touchSlop;

    private int minFlingVelocity;

    private int maxFlingVelocity;

    public PLA_AbsListView(Context context) {
        super(context);
        init(context);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        // Slop and fling limits come from the platform, so they scale with screen density.
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        setVerticalScrollBarEnabled(true);
        setWillNotDraw(false);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        // Reports the current visible range right away, so a new listener does not wait for the
        // first scroll.
        invokeOnItemScrollListener();
    }

    /** The height of all the content, for the scroll range. */
    protected abstract int getContentHeight();

    /** The first visible item position, or INVALID_POSITION. */
    protected abstract int getFirstVisiblePosition();

    /** How many items are (at least partly) visible. */
    protected abstract int getVisibleItemCount();

    /** The position of the item view under (x, y) in content coordinates, or INVALID_POSITION. */
    protected abstract int pointToPosition(int x, int y);

    /** The view showing position, or null. */
    protected abstract View getViewAtPosition(int position);

    protected void invokeOnItemScrollListener() {
        if (onScrollListener != null) {
            int first = getFirstVisiblePosition();
            // A negative first position, meaning nothing is visible, is reported as 0.
            onScrollListener.onScroll(this, first < 0 ? 0 : first, getVisibleItemCount(), getCount());
        }
    }

    private void reportScrollStateChange(int newState) {
        if (newState != scrollState) {
            scrollState = newState;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, newState);
            }
        }
    }

    /**
     * Example: content 2000 tall in an 800 tall view gives 1200; content shorter than the view
     * gives 0, so it cannot scroll.
     */
    private int getMaxScrollY() {
        return Math.max(0, getContentHeight() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps to 0..getMaxScrollY and ignores x, so horizontal scrolling is never applied;
        // scrollBy also passes through here.
        y = Math.max(0, Math.min(getMaxScrollY(), y));
        // Only a real change notifies the listener, so repeated clamped scrolls at an edge stay
        // silent.
        if (y != getScrollY()) {
            super.scrollTo(0, y);
            invokeOnItemScrollListener();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Never less than the view height, so short content shows a full-length scroll thumb.
        return Math.max(getContentHeight(), getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves to the scroller's position and asks for the next
        // frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = ev.getY();
                // A touch that lands during a fling is taken at once, so it stops the fling
                // instead of reaching a child.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the gesture is taken from the children; lastY restarts here so the
                // content does not jump by the slop distance.
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Obtained on the first event of a gesture and recycled on up or cancel, so it is never
        // null below.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = ev.getY();
                scroller.forceFinished(true);
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    // Keeps a scrolling parent from taking over the rest of this drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    // A finger moving up 30 pixels (lastY - y = 30) scrolls the content 30 pixels
                    // further down the list.
                    scrollBy(0, (int) (lastY - ev.getY()));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                        // The velocity is negated because a finger moving up, which has negative
                        // velocity, should increase scrollY; the fling is bounded to the same
                        // 0..getMaxScrollY range as scrollTo.
                        scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScrollY());
                        postInvalidate();
                    } else {
                        reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    // Touch Y is converted to content coordinates by adding the scroll offset
                    // before hit testing.
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY() + getScrollY());
                    if (position != INVALID_POSITION) {
                        performItemClick(getViewAtPosition(position), position,
                                getAdapter().getItemId(position));
                    }
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
