/*
 * Horizontal scroll view that records its current x offset and reports edge events to an optional
 * listener. Each onScrollChanged call stores the offset and, when a listener is set, checks it
 * against the left edge and the maximum scroll width. setScrollOffset moves the view, so it goes
 * through the same path when the offset actually changes.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import net.zenvotro.winbase.log.Logger;

public class MyHorizontalScrollView extends HorizontalScrollView {
    private static final String TAG = MyHorizontalScrollView.class.getSimpleName();
    private int distance;

    public interface ScrollStateListener {
        void onLeftEdge();
        void onRightEdge();

        void onLeaveLeftEdge();
        void onLeaveRightEdge();
    }

    private int curPos;   // 当前位置

    public int getCurPos () {
        return curPos;
    }

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        curPos = l;

        if (null != scrollStateListener) {

            // A 5-pixel tolerance counts near-zero offsets as the left edge; the else branch means
            // l > 5, so onLeaveLeftEdge fires on every scroll event past that point, not once.
            if (l <= 5) {
                scrollStateListener.onLeftEdge();
            }
            else if (l > 0) {
                scrollStateListener.onLeaveLeftEdge();
            }

            // Needs a child at index 0; for example a 1500-pixel child in a 1080-pixel view gives
            // maxScroll 420.
            int maxScroll = getChildAt(0).getWidth() - getWidth();
            // Like the left edge, this fires on every event at or past the maximum.
            if (l >= maxScroll) {
                scrollStateListener.onRightEdge();
            }

            // Fires only on the crossing, when the previous offset was at the right edge and the
            // new one is not.
            if (oldl >= maxScroll && l < maxScroll) {
                scrollStateListener.onLeaveRightEdge();
            }
        }

    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setScrollOffset (int scrollPos) {
        Logger.debug(TAG, "setScrollOffset !! pos = " + scrollPos);
        this.scrollTo(scrollPos, 0);
    }

    private MyHorizontalScrollView.ScrollStateListener scrollStateListener;

    /**
     * Passing null turns off every edge callback.
     */
    public void setScrollStateListener(MyHorizontalScrollView.ScrollStateListener stateListener) {
        this.scrollStateListener = stateListener;
    }

}
