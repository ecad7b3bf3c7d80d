/*
 * Replaces a fling with one simulated D-pad key press, so the gallery moves exactly one item
 * however fast the swipe is; a swipe whose end is to the right of its start goes to the previous
 * item.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that moves exactly one item per fling, like a pager.
 */
@SuppressWarnings("deprecation")
public class GalleryForOne extends Gallery {

    public GalleryForOne(Context context) {
        super(context);
    }

    public GalleryForOne(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryForOne(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // If either event is null, the fling counts as leftward and moves to the next item.
        boolean toLeft = e1 != null && e2 != null && e2.getX() > e1.getX();
        onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }
}
