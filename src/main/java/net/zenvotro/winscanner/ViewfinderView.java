/*
 * Draws the scan overlay. The area outside the framing rectangle, taken from a ScanFrameProvider,
 * is dimmed. Inside the rectangle it shows either a translucent result bitmap or a pulsing
 * one-pixel laser line, whose height is driven by an infinite ObjectAnimator, together with dots
 * for candidate barcode points scaled from preview coordinates. Points arrive through
 * addPossibleResultPoint under a lock. Each draw swaps in a fresh list, so a batch is drawn large
 * once and then small and faint once. Nothing is drawn until setCameraManager supplies a provider.
 * While no result bitmap is set, each draw schedules the next one over the frame area.
 */
package net.zenvotro.winscanner;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winscanner.camera.ScanFrameProvider;

public final class ViewfinderView extends View {
    private static final String TAG = ViewfinderView.class.getSimpleName();
    
    /**
     * postInvalidateDelayed takes this value as milliseconds, so the overlay redraws about every
     * 80 ms.
     */
    private static final long CAMERA_REFRESH_SEC = 80L;

    /**
     * One step is used per draw, so the laser's alpha ramps up to 255 and back down. At 80 ms per
     * draw, a full cycle of eight steps takes 640 ms.
     */
    private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
    
    private ObjectAnimator scannerAnimator = null;
    /**
     * Y coordinate of the laser in view pixels, written by the animator and swept between the
     * frame's top and bottom.
     */
    private int linePosition = 0;
    
    
    private final Paint paint;
    
    private final int maskColor;
    private final int resultColor;
    private final int laserColor;
    private final int resultPointColor;
    private int alphaIndex;
    
    private ScanFrameProvider framingProvider;
    
    private Bitmap resultBitmap;
    /**
     * Points gathered since the last draw; onDraw replaces this list rather than clearing it.
     */
    private List<ResultPoint> possibleResultPoints;
    /**
     * The batch drawn by the previous draw, shown faded; null when the previous draw had no new
     * points.
     */
    private List<ResultPoint> lastResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every
        // time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        resultPointColor = resources.getColor(R.color.possible_result_points);
        alphaIndex = 0;
        possibleResultPoints = new ArrayList<ResultPoint>(5);
        lastResultPoints = null;
    }

	@SuppressLint("NewApi")
	private void startLaserAnimation(Rect rect) {
		// The animator is built once, so its range is fixed by the first frame rectangle. If rect
		// is null, reading rect.top throws, the exception is logged and scannerAnimator stays
		// null, so the next draw tries again.
		if (scannerAnimator == null) {
			try {
				// The animated value reaches the private setPosition through the update listener
				// below, since a reflective lookup by name cannot reach a private setter.
				scannerAnimator = ObjectAnimator.ofInt(this, "position",
						rect.top, rect.bottom);
				scannerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						setPosition((Integer) animation.getAnimatedValue());
					}
				});
				// Each sweep takes 2000 ms, and REVERSE mode makes the line go down and then back
				// up indefinitely.
				scannerAnimator.setDuration(2000);
				scannerAnimator.setRepeatCount(ValueAnimator.INFINITE);
				scannerAnimator.setRepeatMode(ValueAnimator.REVERSE);
				scannerAnimator.start();
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}

	// Called by the "position" animator.
	private void setPosition(int pos) {
		// No invalidate happens here; the new position shows up at the next periodic redraw
		// scheduled by onDraw.
		linePosition = pos;
	}
    
    /**
     * Reset
     */
    public void clearResultBitmap() {
        Bitmap bitmap = resultBitmap;
        // The field is cleared before the bitmap is recycled, so later draws never use the
        // recycled bitmap. The invalidate then draws the mask colour again and restarts the laser
        // redraw loop.
        resultBitmap = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        invalidate();
    }

    /**
     * The result bitmap.
     * 
     * @param barcode Bitmap
     */
    public void setResultBitmap(Bitmap barcode) {
        this.resultBitmap = barcode;
        // Once this is set, onDraw draws the bitmap and stops scheduling the periodic laser
        // redraws.
        invalidate();
    }

    /**
     * A point
     * @param point s
     */
    public void addPossibleResultPoint(ResultPoint point) {
        List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(point);
            int size = points.size();
            // When the list grows past 20, the oldest entries are dropped so that 10 remain. For
            // example, on the 21st add, subList(0, 11) is cleared and the 10 newest points are
            // kept.
            if (size > 20) {
                // trim it
                points.subList(0, size - 10).clear();
            }
        }
    }
    
    @SuppressLint("DrawAllocation")
	@Override
    public void onDraw(Canvas canvas) {
        if (framingProvider == null) {
            return;
        }
        
        Rect frame = framingProvider.getFramingRect();
        // ObjectAnimator needs API 11. On older versions the animator never starts, and the laser
        // stays at y 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    startLaserAnimation(frame);
		}
        Rect previewFrame = framingProvider.getFramingRectInPreview();
        if (frame == null || previewFrame == null) {
            return;
        }
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        // The four rectangles below cover everything outside the frame. The frame's right and
        // bottom edges are treated as inclusive, so the mask starts one pixel past them.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // mask top
        canvas.drawRect(0, 0, width, frame.top, paint);
        // mask left
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        // mask right
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        // mask bottom
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // draw the result bitmap
            paint.setAlpha(160);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
			// Draw a "laser scanner" line at the animated position to show decoding is active
            paint.setColor(laserColor);
            // The alpha advances one step per draw and wraps around with the modulo.
            paint.setAlpha(SCANNER_ALPHA[alphaIndex]);
            alphaIndex = (alphaIndex + 1) % SCANNER_ALPHA.length;
			canvas.drawRect(frame.left + 2, linePosition - 1, frame.right - 1, linePosition, paint);
			
            // These factors map preview coordinates onto the on-screen frame. For example, a
            // 600-pixel-wide frame over a 300-pixel-wide preview frame gives scaleX 2.0, so a
            // point at x 100 is drawn at frame.left + 200.
            float scaleX = frame.width() / (float) previewFrame.width();
            float scaleY = frame.height() / (float) previewFrame.height();

            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastResultPoints;
            int frameLeft = frame.left;
            int frameTop = frame.top;
            
            // Both lists were captured in locals beforehand, so a batch that stops arriving is
            // still drawn faded on this pass and disappears on the next one.
            if (currentPossible.isEmpty()) {
                lastResultPoints = null;
            } else {
                // New points go to a fresh list, and the current batch becomes the faded batch for
                // the next draw.
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastResultPoints = currentPossible;
                paint.setAlpha(160);
                paint.setColor(resultPointColor);
                // The lock is still needed because a caller of addPossibleResultPoint may have
                // read the old list reference before the swap and may still be appending to it.
                synchronized (currentPossible) {
                    for (ResultPoint point: currentPossible) {
                        canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                                frameTop + (int) (point.getY() * scaleY),
                                6.0f, paint);
                    }
                }
            }
            if (currentLast != null) {
                paint.setAlpha(80);
                paint.setColor(resultPointColor);
                synchronized (currentLast) {
                    for (ResultPoint point: currentLast) {
                        canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                                frameTop + (int) (point.getY() * scaleY),
                                3.0f, paint);
                    }
                }
            }

            // Request another update at the animation interval, but only
            // repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(CAMERA_REFRESH_SEC, frame.left - 6, frame.top - 6,
                    frame.right + 6, frame.bottom + 6);
        }
    }
    
    /**
     * Frame provide
     * @param camera FrameProvider
     */
    public void setCameraManager(ScanFrameProvider camera) {
        // This does not invalidate; drawing starts with the next draw of the view.
        this.framingProvider = camera;
    }
}
