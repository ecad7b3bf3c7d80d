package net.zenvotro.component.widget.guestureimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that an AnimationThread animates: the thread asks for a redraw after each frame
 * update and waits until the view has drawn it.
 */
public class GestureImageView extends ImageView {

    private final Object drawLock = new Object();

    private boolean drawn = false;

    public GestureImageView(Context context) {
        super(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Asks for a redraw from any thread. */
    public void requestRedraw() {
        synchronized (drawLock) {
            drawn = false;
        }
        postInvalidate();
    }

    /**
     * Waits at most timeout ms for the redraw asked by requestRedraw; true once it has been drawn.
     */
    public boolean waitForDraw(long timeout) throws InterruptedException {
        synchronized (drawLock) {
            if (!drawn) {
                drawLock.wait(timeout);
            }
            return drawn;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (drawLock) {
            drawn = true;
            drawLock.notifyAll();
        }
    }
}
