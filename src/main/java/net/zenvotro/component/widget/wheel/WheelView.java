/*
 * Draws a vertical picker of adapter texts around a current item and moves it by drag and fling.
 * Touch moves feed doScroll, which keeps a pixel offset and steps currentItem through
 * setCurrentItem each time a whole row passes. Flings run a Scroller that scrollRunnable polls,
 * feeding the same doScroll. Drags and flings end in justify, which snaps to the nearest row,
 * zeroes the offset and tells scroll listeners that scrolling finished. onDraw renders from
 * currentItem and scrollingOffset, with row height taken from the adapter's text size.
 */
package net.zenvotro.component.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import net.zenvotro.component.widget.wheel.adapter.ArrayWheelAdapter;

/**
 * A vertical picker wheel. It shows visibleItems rows of the adapter's texts with the current
 * item in the middle, scrolls by drag and fling, settles on the nearest item, and tells the
 * listeners when the current item changes and when scrolling starts and ends.
 */
public class WheelView extends View {

    private static final int DEF_VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter<?> viewAdapter;

    /**
     * Sets both the measured height and how many rows onDraw paints, so changing it needs a new
     * layout.
     */
    private int visibleItems = DEF_VISIBLE_ITEMS;

    private int currentItem = 0;

    /** Scroll offset in pixels from the current item; positive moves toward earlier items. */
    private int scrollingOffset;

    /**
     * True between the start and finish callbacks, so each scroll reports one start and one finish
     * however many moves or fling steps it has.
     */
    private boolean isScrollingPerformed;

    /**
     * Scroller y already applied during a fling; onFling resets it to 0 because every fling starts
     * at y 0.
     */
    private int lastScrollY;

    /**
     * Only updated when a move yields at least one whole pixel, so slow sub-pixel moves add up
     * instead of being lost.
     */
    private float lastTouchY;

    private Scroller scroller;

    private GestureDetector gestureDetector;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * A list, so a listener added twice is called twice, and remove drops one occurrence.
     */
    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is needed for the detector to go on and report a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // Integer.MAX_VALUE bounds leave the fling unclamped; scrollRunnable enforces the
                // wheel's ends instead.
                int max = 0x7FFFFFFF;
                // Positive velocityY (finger moving down) gives rising currY and positive deltas,
                // which move toward earlier items.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
                startScrolling();
                // Runs the first fling step; the runnable reposts itself until the fling ends.
                post(scrollRunnable);
                return true;
            }
        });
    }

    public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
        this.viewAdapter = viewAdapter;
        // The old index is clamped into the new adapter's range without telling change listeners;
        // an empty adapter gives 0.
        if (currentItem >= getItemsCount()) {
            currentItem = Math.max(0, getItemsCount() - 1);
        }
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public ArrayWheelAdapter<?> getViewAdapter() {
        return viewAdapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Clamps out-of-range indexes, e.g. 12 with 10 items becomes 9; an empty adapter or an
        // unchanged index notifies no one.
        index = Math.max(0, Math.min(count - 1, index));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Zeroing here is why doScroll saves the offset before calling this.
            scrollingOffset = 0;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    /**
     * Also runs during drags, once per row passed; a listener must not add or remove listeners
     * here, or the LinkedList iterator throws ConcurrentModificationException.
     */
    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private float getTextSizePx() {
        int sp = viewAdapter == null ? ArrayWheelAdapter.DEFAULT_TEXT_SIZE : viewAdapter.getTextSize();
        // The sp size is scaled by the display's font scale as well as its density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private int getItemHeight() {
        // Row height is 2.2 times the text size in pixels, truncated; 18sp on a scale of 2 gives
        // 36 px text and 79 px rows.
        return (int) (getTextSizePx() * 2.2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is whatever the parent offers; height is visibleItems rows plus vertical padding,
        // fitted to the parent's height spec by resolveSize.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        int centerY = getHeight() / 2;
        paint.setTextSize(getTextSizePx());
        int count = getItemsCount();
        // One extra row on each side draws rows partly scrolled into view; 5 visible items give i
        // from -3 to 3.
        int half = visibleItems / 2 + 1;
        // the band of the current item
        paint.setColor(0x22000000);
        canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            // Rows sit one row height apart around the centre and all shift by the offset, so a
            // positive offset slides earlier items down.
            float y = centerY + i * itemHeight + scrollingOffset;
            CharSequence text = viewAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            // The centre item is black only at rest; while moving it takes the adapter colour like
            // the others.
            paint.setColor(i == 0 && scrollingOffset == 0 ? Color.BLACK : viewAdapter.getTextColor());
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent plus descent (ascent is negative) puts the text's
            // vertical middle on y.
            canvas.drawText(text.toString(), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when ignoring input, so the view keeps receiving the gesture.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling and drops its pending step, so the finger
                // takes over at the current offset.
                scroller.forceFinished(true);
                removeCallbacks(scrollRunnable);
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    lastTouchY = event.getY();
                    startScrolling();
                    doScroll(delta);
                }
                break;
            default:
                break;
        }
        // The detector is always called first, so on ACTION_UP a fling starts the scroller before
        // the check below; the scroller is then unfinished and justify is left to scrollRunnable.
        if (!gestureDetector.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    && scroller.isFinished()) {
                justify();
            }
        }
        return true;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        // Redraws even when no scroll was running, so the centre row is repainted black at rest.
        invalidate();
    }

    /** Moves the wheel by delta pixels, stepping the current item for each whole row passed. */
    private void doScroll(int delta) {
        // Example with 50 px rows: currentItem 5, offset 0, delta 120 gives offset 120, count 2,
        // pos 3; currentItem becomes 3 and the offset 120 - 100 = 20. Division truncates toward
        // zero, so -70 gives count -1.
        scrollingOffset += delta;
        int itemHeight = getItemHeight();
        int count = scrollingOffset / itemHeight;
        int pos = currentItem - count;
        int itemsCount = getItemsCount();
        // Only currentItem rows can be stepped back: currentItem 1 with offset 120 steps one row
        // to item 0, leaving 70.
        if (pos < 0) {
            count = currentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            // Count becomes the negative number of rows to the last item: 10 items, currentItem 8,
            // offset -120 gives count -1, pos 9, offset -70.
            count = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        // setCurrentItem zeroes scrollingOffset, so the value is kept here and reduced by the rows
        // stepped afterwards.
        int offset = scrollingOffset;
        if (pos != currentItem) {
            setCurrentItem(pos);
        }
        scrollingOffset = offset - count * itemHeight;
        // no pulling past either end by more than one row
        if (scrollingOffset > itemHeight && currentItem == 0) {
            // The leftover 70 at item 0 from the example above is cut to 50.
            scrollingOffset = itemHeight;
        } else if (scrollingOffset < -itemHeight && currentItem == itemsCount - 1) {
            scrollingOffset = -itemHeight;
        }
        invalidate();
    }

    /** Snaps to the nearest item and ends the scroll. */
    private void justify() {
        int itemHeight = getItemHeight();
        // Past half a row, move one item toward the offset's side: with 50 px rows, 30 moves to
        // currentItem - 1 and -20 stays. At an end the target is out of range, so the wheel just
        // springs back.
        if (Math.abs(scrollingOffset) > itemHeight / 2) {
            int step = scrollingOffset > 0 ? 1 : -1;
            int target = currentItem - step;
            if (target >= 0 && target < getItemsCount()) {
                setCurrentItem(target);
            }
        }
        scrollingOffset = 0;
        finishScrolling();
    }

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Advances the fling and returns false once it has ended.
            boolean more = scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if ((currentItem == 0 && scrollingOffset > 0)
                    || (currentItem == getItemsCount() - 1 && scrollingOffset < 0)) {
                // A fling that carries the wheel past either end is stopped and snapped back
                // instead of resting at the overshoot.
                scroller.forceFinished(true);
                more = false;
            }
            if (more) {
                post(this);
            } else {
                justify();
            }
        }
    };
}
