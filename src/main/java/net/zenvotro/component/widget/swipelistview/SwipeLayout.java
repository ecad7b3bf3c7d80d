/*
 * Lets the user drag the last child left by changing its translationX, which uncovers the first
 * child that onLayout pins to the right edge. The drag range is the first child's width, and the
 * surface offset alone decides the status: 0 is closed, minus the full range is open, and anything
 * between is middle. During a drag, touch handling calls setOffset directly; on release it calls
 * open or close, which animate through moveTo. Every path ends in setOffset, which is where
 * listeners hear about movement and status changes. A release with no drag counts as a click
 * instead.
 */
package net.zenvotro.component.widget.swipelistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose top view (the surface, last child) slides left to show the menu under it (the
 * bottom view, first child, aligned right). A tap that is not a drag goes to the
 * OnSwipeClickListeners; opening and closing go to the SwipeListeners.
 */
public class SwipeLayout extends FrameLayout {

    public static final int STATUS_CLOSE = 0;

    public static final int STATUS_OPEN = 1;

    /**
     * The surface is partly pulled out, during a drag or an animation.
     */
    public static final int STATUS_MIDDLE = 2;

    /** Direction passed to onStatusChanged: the surface moves left (opening) or right (closing). */
    public static final int DIRECTION_LEFT = 0;

    public static final int DIRECTION_RIGHT = 1;

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, float leftOffset, float topOffset);

        void onStatusChanged(SwipeLayout layout, int status, int direction);
    }

    public interface OnSwipeClickListener {
        void onSwipeClick(SwipeLayout layout);
    }

    /**
     * Iterated through copies below, so a listener may add or remove listeners from inside a
     * callback.
     */
    private List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();

    private List<OnSwipeClickListener> clickListeners = new ArrayList<OnSwipeClickListener>();

    private int status = STATUS_CLOSE;

    private float downX;

    private float downY;

    /**
     * The surface's translation when the gesture began; drag deltas are added to it, so a drag can
     * start from the open position.
     */
    private float startOffset;

    private boolean dragging;

    private int touchSlop;

    /**
     * The running open or close animation, kept so that a new move can cancel it.
     */
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    public void addOnSwipeClickListener(OnSwipeClickListener listener) {
        clickListeners.add(listener);
    }

    public int getOpenStatus() {
        return status;
    }

    private View getSurfaceView() {
        // In a FrameLayout the last child is drawn on top, so it is the surface; with one child,
        // that child is the surface and nothing lies under it.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        // Needs two children, so the only child of a one-child layout is never treated as both
        // menu and surface.
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        // Zero when there is no menu, which pins the surface at offset 0 so it cannot be dragged
        // open.
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            // the menu sits at the right edge, under the surface
            int w = bottomView.getMeasuredWidth();
            int r = right - left - getPaddingRight();
            // Keeps the vertical placement from FrameLayout and moves the menu only horizontally:
            // in a 400 wide layout with no padding, a 120 wide menu spans 280 to 400.
            bottomView.layout(r - w, bottomView.getTop(), r, bottomView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                View surface = getSurfaceView();
                startOffset = surface == null ? 0 : surface.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Only a mostly horizontal move past the slop is taken from the children, so
                // vertical moves still reach them and the list can scroll.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // Stops the list from taking over the rest of a horizontal swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                startOffset = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    if (status == STATUS_CLOSE && dx < 0) {
                        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                            l.onStartOpen(this);
                        }
                    } else if (status == STATUS_OPEN && dx > 0) {
                        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                            l.onStartClose(this);
                        }
                    }
                    // Example: from open at -120, dragging right by 50 gives -70, a middle status;
                    // setOffset clamps anything past 0 or -120.
                    setOffset(startOffset + dx, dx < 0 ? DIRECTION_LEFT : DIRECTION_RIGHT, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    for (OnSwipeClickListener l : new ArrayList<OnSwipeClickListener>(clickListeners)) {
                        l.onSwipeClick(this);
                    }
                    // performClick runs only when no swipe click listener is registered.
                    if (clickListeners.isEmpty()) {
                        performClick();
                    }
                } else if (-surface.getTranslationX() > getDragDistance() / 2f) {
                    open(true, true);
                } else {
                    close(true, true);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag snaps shut instead of staying half open.
                    close(true, true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** Puts the surface at offset (clamped) and tells the listeners of the move and the status. */
    private void setOffset(float offset, int direction, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int distance = getDragDistance();
        offset = Math.max(-distance, Math.min(0, offset));
        surface.setTranslationX(offset);
        // Exact comparisons work here because the clamp above returns the bounds themselves for
        // any value past them.
        int newStatus = offset == 0 ? STATUS_CLOSE : (offset == -distance ? STATUS_OPEN : STATUS_MIDDLE);
        int old = status;
        status = newStatus;
        // Without notify the status is still tracked; only the listeners stay silent.
        if (!notify) {
            return;
        }
        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
            l.onUpdate(this, offset, 0);
        }
        // onOpen or onClose follows onStatusChanged only when the status actually changes, so
        // frames that stay in the middle send just onUpdate.
        if (old != newStatus) {
            for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                l.onStatusChanged(this, newStatus, direction);
                if (newStatus == STATUS_OPEN) {
                    l.onOpen(this);
                } else if (newStatus == STATUS_CLOSE) {
                    l.onClose(this);
                }
            }
        }
    }

    private void moveTo(final float target, boolean smooth, final boolean notify) {
        final View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (animator != null) {
            // Cancelling first keeps an older animation from writing offsets over the new one.
            animator.cancel();
        }
        // The direction is fixed for the whole animation from where it starts: moving toward 0 is
        // right, toward minus the range is left.
        final int direction = target < surface.getTranslationX() ? DIRECTION_LEFT : DIRECTION_RIGHT;
        if (!smooth) {
            setOffset(target, direction, notify);
            return;
        }
        animator = ValueAnimator.ofFloat(surface.getTranslationX(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setOffset, so listeners see every step of the animation.
                setOffset((Float) animation.getAnimatedValue(), direction, notify);
            }
        });
        animator.start();
    }

    public void open() {
        open(true, true);
    }

    public void open(boolean smooth, boolean notify) {
        // onStartOpen is sent only from a fully closed layout; opening from the middle skips it.
        if (notify && status == STATUS_CLOSE) {
            for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                l.onStartOpen(this);
            }
        }
        moveTo(-getDragDistance(), smooth, notify);
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth, boolean notify) {
        // Likewise, onStartClose is sent only from a fully open layout.
        if (notify && status == STATUS_OPEN) {
            for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                l.onStartClose(this);
            }
        }
        moveTo(0, smooth, notify);
    }
}
