/*
 * Shows a drawable through an image matrix that the view itself owns, so zoom and pan are edits to
 * that matrix. Each new drawable or size change runs fitImage, which resets the matrix to a
 * centred fit and the zoom level to 1. Touches go first to a ScaleGestureDetector for pinch zoom,
 * and to a GestureDetector for pan, double tap, long press and fling only when no pinch is in
 * progress. Zoom changes go through postScale, which keeps the tracked scale between 1 and 4. Pans
 * and zooms both end with fixTranslation, which pulls the image back so no gap opens at an edge.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and pans with one. A long press goes to the
 * OnLongPressListener; a horizontal fling while not zoomed goes to the OnHorFlingListener.
 */
public class TouchImageView extends ImageView {

    public interface OnLongPressListener {
        void onLongPress();
    }

    /**
     * Turns gestures into pan, double-tap zoom, long press and horizontal fling.
     */
    public class FlingHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * The return value is handed back from onFling as whether the fling was consumed.
         */
        public interface OnHorFlingListener {
            boolean onHorFling(MotionEvent e1, MotionEvent e2, float velocityX);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressListener != null) {
                longPressListener.onLongPress();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between fit and double size. At scale 3 the target is 1, so postScale gets
            // 1/3 and the image returns to its fitted size; at scale 1 the factor is 2, zooming
            // around the tapped point.
            float target = scale > MIN_SCALE ? MIN_SCALE : 2.0f;
            postScale(target / scale, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At fit scale one-finger drags are not consumed, so the image does not move when it
            // is not zoomed.
            if (scale > MIN_SCALE) {
                // distanceX and distanceY are the previous position minus the current one, the
                // opposite of the finger's movement, hence the negation.
                matrix.postTranslate(-distanceX, -distanceY);
                // Clamps before the matrix is applied, so an over-drag never shows past an edge.
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only unzoomed, mostly horizontal flings are passed on; e1 is checked before it is
            // handed to the listener.
            if (scale <= MIN_SCALE && horFlingListener != null && e1 != null
                    && Math.abs(velocityX) > Math.abs(velocityY)) {
                return horFlingListener.onHorFling(e1, e2, velocityX);
            }
            return false;
        }
    }

    /**
     * Scale is tracked relative to the fitted size: 1 means the whole image fits and 4 means four
     * times that.
     */
    private static final float MIN_SCALE = 1.0f;

    private static final float MAX_SCALE = 4.0f;

    /**
     * The one matrix that every gesture edits; it is pushed to the view with setImageMatrix after
     * each change.
     */
    private Matrix matrix = new Matrix();

    /**
     * Zoom relative to the fit; postScale keeps it in step with matrix and fitImage resets it to
     * 1.
     */
    private float scale = MIN_SCALE;

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;

    private OnLongPressListener longPressListener;

    private FlingHandler.OnHorFlingListener horFlingListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes the view draw through setImageMatrix instead of fitting the
        // drawable itself.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new FlingHandler());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                postScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setLongPressListener(OnLongPressListener listener) {
        this.longPressListener = listener;
    }

    public void setHorFlingListener(FlingHandler.OnHorFlingListener listener) {
        this.horFlingListener = listener;
    }

    /**
     * Shows the drawable fitted to the view; the description becomes the content description.
     */
    public void setImage(Drawable drawable, String description) {
        setImageDrawable(drawable);
        setContentDescription(description);
    }

    /**
     * Drops the image so that its bitmap can be freed.
     */
    public void release() {
        setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can recognise a second finger; the gesture
        // detector is skipped mid-pinch so that a pinch does not also pan or fling.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Centres the image inside the view at scale 1. */
    private void fitImage() {
        Drawable d = getDrawable();
        // The ImageView constructor can call the overridden setImageDrawable before this class's
        // field initialisers have run, while matrix is still null.
        if (matrix == null) {
            return;
        }
        matrix.reset();
        scale = MIN_SCALE;
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Leaves an identity matrix when there is nothing to fit: no drawable, a view not laid out
        // yet, or a drawable without an intrinsic size.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER keeps the aspect ratio and centres the image: a 1000x500 image in a 400x400
            // area becomes 400x200, with 100 pixels above and below.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void postScale(float factor, float px, float py) {
        // Clamps the resulting scale, then recomputes the factor actually applied: at scale 3 a
        // pinch factor of 2 gives target 4 and an applied factor of 4/3.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, px, py);
        fixTranslation();
        setImageMatrix(matrix);
    }

    /** Keeps the image edges from leaving the view when zoomed, and centres it when smaller. */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Maps the drawable's bounds through the matrix to find where the image currently sits in
        // view pixels.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        // Width example: in a 400 wide view, an 800 wide image with left at 50 leaves a gap on the
        // left, so dx is -50; a 300 wide image is centred wherever it is, with dx = 50 - left.
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        // This only edits the matrix; callers push it to the view afterwards.
        matrix.postTranslate(dx, dy);
    }
}
