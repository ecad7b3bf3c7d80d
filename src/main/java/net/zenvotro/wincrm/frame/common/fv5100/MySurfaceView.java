/*
 * Shows a list of bitmaps one at a time on a SurfaceView, cut by parallel diagonal edges into
 * three regions: a top-left triangle with the previous bitmap, a middle band with the current one
 * and a bottom-right triangle with the next, plus a row of dot indicators. Horizontal drags shift
 * the region corner points by each move's delta and redraw. On release the view either moves to a
 * neighbouring bitmap or animates back, and a short tap either steps through a corner zone or
 * reports the index on show to SelectListener. The corner points and offset are shared state:
 * drawFrame adds its delta to the points on every call, initDrawing puts them back at rest, and a
 * Timer task steps offset back to zero one frame at a time. Drawing needs at least three bitmaps,
 * and the surface callback registered by initDrawing draws the first frame.
 */
package net.zenvotro.wincrm.frame.common.fv5100;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.wincrm.R;

public class MySurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {

    PaintFlagsDrawFilter drawFilter;
    private int screenWidth, screenHeight;

    private SurfaceHolder holder;
    /**
     * Holds the locked canvas only between lockCanvas and unlockCanvasAndPost in drawFrame; the
     * draw helpers read it from here.
     */
    private Canvas canvas;
    private Paint paint;

    private Point touchPoint;

    private Bitmap currentBitmap;
    private Bitmap nextBitmap;
    private Bitmap previousBitmap;
    private Bitmap tipsBitmap;
    private Bitmap tipsGreyBitmap;

    /**
     * Corners of the top-left triangle, whose slanted edge drops stackFactor pixels for each pixel
     * in x; its bottom corner is recomputed from cardTopRight.x when drawn.
     */
    private Point cardOrigin;
    private Point cardTopRight;
    private Point cardBottomLeft;

    /**
     * Corners of the middle band, whose slanted edges run parallel to the triangles' edges; on a
     * 1080 x 1920 display initDrawing puts them at (270,0), (1290,0), (810,1920) and (-210,1920).
     */
    private Point stackTopLeft;
    private Point stackTopRight;
    private Point stackBottomLeft;
    private Point stackBottomRight;

    /**
     * Corners of the bottom-right triangle; its top point's y is recomputed from nextBottomLeft.x
     * when drawn.
     */
    private Point nextTopRight;
    private Point nextBottomRight;
    private Point nextBottomLeft;

    /**
     * Replaced by screenWidth / 4 in initDrawing, so each triangle is a quarter of the width wide
     * and stackFactor times that tall.
     */
    private int cardWidth = 100;
    private int stackFactor = 4;

    /**
     * Ranges from -1 to bitmaps.size() - 2; the bitmap on show is currentIndex + 1, and its
     * neighbours are at currentIndex and currentIndex + 2.
     */
    private int currentIndex = 0;
    private List<Bitmap> bitmaps;

    /**
     * Stays false until a first frame has been drawn from a bitmap list, so earlier touches are
     * ignored.
     */
    private boolean touchEnabled = false;
    /**
     * Net x displacement of the corners from their rest positions; the animation moves it to zero
     * in steps of screenWidth / 10.
     */
    private float offset;
    /**
     * Change in raw x since the previous move event, applied to the corners as a relative shift.
     */
    float dragDelta = 0;
    private float lastRawX;
    float downRawX = 0;

    private SelectListener selectListener;

    /**
     * Receives the index of the bitmap on show (currentIndex + 1) on a tap in the middle, or on a
     * corner tap when no neighbour exists on that side.
     */
    public interface SelectListener {
        public void onItemSelected(int num);
    }

    public MySurfaceView(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public MySurfaceView(Context context, List<Bitmap> list) {
        super(context);
        initResources(context);
        bitmaps = list;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no bitmaps nothing is drawn and touch stays disabled.
        if (bitmaps == null || bitmaps.size() == 0) {
            return;
        }

        updateVisibleBitmaps(bitmaps);
        drawFrame(dragDelta, currentIndex + 1);
        touchEnabled = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Unlike setList, restarts at currentIndex 0, puts the corners back at rest and draws at once.
     */
    public void setBitmapsAndReset(List<Bitmap> list) {
        bitmaps = list;
        currentIndex = 0;
        initDrawing();
        updateVisibleBitmaps(bitmaps);

        drawFrame(0, currentIndex + 1);
        touchEnabled = true;
    }

    public void updateVisibleBitmaps(List<Bitmap> list) {
        // With fewer than three bitmaps the three references keep their old values.
        if (list.size() < 3) {
            return;
        }

        // At -1 there is no previous bitmap and at size - 2 no next one; the draw helpers then
        // fill that triangle with the current bitmap.
        if (currentIndex == -1) {
            previousBitmap = null;
        } else {
            previousBitmap = list.get(currentIndex);
        }

        currentBitmap = list.get(currentIndex + 1);

        if (currentIndex == list.size() - 2) {
            nextBitmap = null;
        } else {
            nextBitmap = list.get(currentIndex + 2);
        }
    }

    // 1: top left corner, 3: bottom right corner, 2: anywhere else
    private int getTouchZone(Point p) {
        // Compares raw screen coordinates; on a 1080 x 1920 display cardWidth is 270, so zone 1 is
        // x < 270 and y < 1080, and zone 3 is x > 810 and y > 840.
        if (p.x < cardWidth && p.y < cardWidth * stackFactor) {
            return 1;
        } else if (p.x > screenWidth - cardWidth
                && p.y > screenHeight - cardWidth * stackFactor) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Decodes as RGB_565, which uses 16 bits per pixel and has no alpha channel.
     */
    private Bitmap loadBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(this.getResources(), resId, options);
    }

    /**
     * Puts every corner at its rest position for the current screen size and clears offset; the
     * animation calls it again once offset reaches zero, because draw calls only ever add deltas
     * to the points.
     */
    private void initDrawing() {
        touchPoint = new Point();

        holder = this.getHolder();
        holder.addCallback(this);

        cardWidth = screenWidth / 4;

        cardOrigin = new Point(0, 0);
        cardTopRight = new Point(cardWidth, 0);
        cardBottomLeft = new Point(0, cardWidth * stackFactor);

        stackTopLeft = new Point(cardWidth, 0);
        // (screenHeight - cardWidth * stackFactor) / stackFactor is how far a slanted edge moves
        // in x over the height below the triangle, which keeps the band's edges parallel to the
        // triangles'.
        stackTopRight = new Point(screenWidth
                + (screenHeight - cardWidth * stackFactor) / stackFactor, 0);
        stackBottomRight = new Point(screenWidth - cardWidth, screenHeight);
        stackBottomLeft = new Point(-(screenHeight - cardWidth * stackFactor)
                / stackFactor, screenHeight);

        nextTopRight = new Point(screenWidth, screenHeight - cardWidth
                * stackFactor);
        nextBottomRight = new Point(screenWidth, screenHeight);
        nextBottomLeft = new Point(screenWidth - cardWidth, screenHeight);

        offset = 0;
    }

    /**
     * Draws nothing when no canvas can be locked on the surface. With fewer than three
     * bitmaps, only the grey background is posted.
     */
    private void drawFrame(float delta, int index) {
        // Every call shifts the corners by delta before drawing, so delta is relative to the
        // previous frame, not to rest.
        canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.setDrawFilter(drawFilter);
        canvas.drawColor(0xffaaaaaa);

        if (bitmaps.size() < 3) {
            holder.unlockCanvasAndPost(canvas);
            return;
        }

        // The indicators are drawn last so they sit on top of all three regions.
        drawCurrentCard(delta);
        drawStackedCards(delta);
        drawUpcomingCard(delta);
        drawIndicators(bitmaps, index);
        holder.unlockCanvasAndPost(canvas);
    }

    private void drawCurrentCard(float delta) {
        Path p = new Path();
        // cardTopRight is an int point, so the float delta is truncated when added.
        cardTopRight.x += delta;

        p.moveTo(cardOrigin.x, cardOrigin.y);
        p.lineTo(cardTopRight.x, cardTopRight.y);
        // The bottom corner's y is stackFactor times the moved top corner's x, keeping the edge's
        // slope; with x at 270 it is 1080.
        p.lineTo(cardBottomLeft.x, cardTopRight.x * stackFactor);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.setDrawFilter(drawFilter);
        canvas.save();
        canvas.clipPath(p);

        if (previousBitmap != null) {
            // Each bitmap is scaled to the full screen and clipped to its region, so a region
            // shows the matching part of the picture.
            Rect info = new Rect(0, 0, previousBitmap.getWidth(), previousBitmap
                    .getHeight());
            RectF frame = new RectF(0, 0, screenWidth, screenHeight);
            canvas.drawBitmap(previousBitmap, info, frame, paint);
        } else {
            Rect info = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap
                    .getHeight());
            RectF frame = new RectF(0, 0, screenWidth, screenHeight);
            canvas.drawBitmap(currentBitmap, info, frame, paint);
        }

        canvas.restore();
    }

    private void drawStackedCards(float delta) {
        Path p = new Path();

        stackTopLeft.x += delta;
        stackTopRight.x += delta;
        stackBottomRight.x += delta;
        stackBottomLeft.x += delta;

        p.moveTo(stackTopLeft.x, stackTopLeft.y);
        p.lineTo(stackTopRight.x, stackTopRight.y);
        p.lineTo(stackBottomRight.x, stackBottomRight.y);
        p.lineTo(stackBottomLeft.x, stackBottomLeft.y);

        canvas.save();
        canvas.clipPath(p);

        Rect info = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap
                .getHeight());
        RectF frame = new RectF(0, 0, screenWidth, screenHeight);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(currentBitmap, info, frame, paint);

        canvas.restore();
    }

    private void drawUpcomingCard(float delta) {
        Path p = new Path();
        nextBottomLeft.x += delta;

        // The top point's y follows from the moved bottom-left x; on the 1080 x 1920 display at
        // rest it is 1920 - 4 * (1080 - 810) = 840.
        p.moveTo(nextTopRight.x, screenHeight - stackFactor
                * (screenWidth - nextBottomLeft.x));
        p.lineTo(nextBottomRight.x, nextBottomRight.y);
        p.lineTo(nextBottomLeft.x, nextBottomLeft.y);

        canvas.save();
        canvas.clipPath(p);

        if (nextBitmap != null) {
            Rect info = new Rect(0, 0, nextBitmap.getWidth(), nextBitmap
                    .getHeight());
            RectF frame = new RectF(0, 0, screenWidth, screenHeight);
            canvas.drawBitmap(nextBitmap, info, frame, paint);
        } else {
            Rect info = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap
                    .getHeight());
            RectF frame = new RectF(0, 0, screenWidth, screenHeight);
            canvas.drawBitmap(currentBitmap, info, frame, paint);
        }

        canvas.restore();
    }

    private void drawIndicators(List<Bitmap> list, int index) {
        for (int i = 0; i < list.size(); i++) {
            if (index == i) {
                // Dots are spaced screenWidth / 20 apart, with dot size / 2 at the screen centre;
                // for five bitmaps on a 1080-wide screen the left edges are 432, 486, 540, 594 and
                // 648, all at 80 % of the height.
                canvas.drawBitmap(tipsBitmap, screenWidth / 20
                                * (i + 10 - list.size() / 2), screenHeight * 8 / 10, null
                );
            } else {
                canvas.drawBitmap(tipsGreyBitmap, screenWidth / 20
                                * (i + 10 - list.size() / 2), screenHeight * 8 / 10, null
                );
            }
        }
    }

    private boolean canSwipe(float delta, int index) {
        // A positive delta drags right toward the previous bitmap, refused at -1; a negative one
        // drags toward the next, refused at the last index.
        if ((delta > 0 && index == -1)
                || (delta < 0 && index == bitmaps.size() - 2)) {
            return false;
        }
        return true;
    }

    private void showPrevious(float delta) {
        currentIndex--;
        updateVisibleBitmaps(bitmaps);

        // The jump is screenHeight / 2 + screenWidth - cardWidth * stackFactor, 960 on a 1080 x
        // 1920 display; shifting left by it after a drag of +400 leaves the corners 560 left of
        // rest, so offset becomes -560 and the animation slides the new current bitmap back into
        // place.
        offset = (screenHeight / 2 + screenWidth - cardWidth * stackFactor);
        drawFrame(-offset, currentIndex + 1);
        offset = -(screenHeight / 2 + screenWidth - cardWidth * stackFactor
                - delta);

        startAnimation();
        drawIndicators(bitmaps, currentIndex + 1);
    }

    private void showNext(float delta) {
        currentIndex++;
        updateVisibleBitmaps(bitmaps);

        // Mirrors showPrevious: after a drag of -400 on the same display the corners end 560 right
        // of rest and offset is 560.
        offset = (screenHeight / 2 + screenWidth - cardWidth * stackFactor);
        drawFrame(offset, currentIndex + 1);
        offset = (screenHeight / 2 + screenWidth - cardWidth * stackFactor)
                + delta;

        startAnimation();
        drawIndicators(bitmaps, currentIndex + 1);
    }

    /**
     * Runs for taps only; a corner tap steps to the neighbour when one exists, otherwise the
     * listener gets the index on show.
     */
    private void onSwipeAction(int touchZone, float delta) {
        switch (touchZone) {
            case 1:
                if (currentIndex == -1) {
                    if (selectListener != null) {
                        selectListener.onItemSelected(currentIndex + 1);
                    }
                } else {
                    showPrevious(delta);
                }
                break;
            case 3:
                if (currentIndex == bitmaps.size() - 2) {
                    if (selectListener != null) {
                        selectListener.onItemSelected(currentIndex + 1);
                    }
                } else {
                    showNext(delta);
                }
                break;
            case 2:
                if (selectListener != null) {
                    selectListener.onItemSelected(currentIndex + 1);
                }
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void initResources(Context context) {
        // The context must be an Activity, and the full display size, not the view's size, sets
        // every coordinate.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        tipsBitmap = loadBitmap(R.drawable.wincrm_ic_cont_fc_4280_child_tips);
        tipsGreyBitmap = loadBitmap(R.drawable.wincrm_ic_cont_fc_4280_child_tips_grey);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Adds anti-aliasing and bitmap filtering to every canvas draw.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        paint.setStrokeWidth(300);

        initDrawing();
    }

    private void startAnimation() {
        final Timer timer = new Timer();

        // Each tick, on the Timer's own thread, draws one frame moved screenWidth / 10 toward rest
        // and reduces offset by the same amount; a remainder smaller than one step is set to zero,
        // and the next tick resets the corners, draws the rest frame and cancels the timer. With
        // offset 560 on a 1080-wide screen, five frames of 108 leave 20, which is cleared.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (Math.abs(offset) > 0) {
                    if (offset > 0) {
                        if (offset < screenWidth / 10) {
                            offset = 0;
                        } else {
                            drawFrame(-screenWidth / 10, currentIndex + 1);
                            offset -= screenWidth / 10;

                            if (offset <= 0) {
                                offset = 0;
                            }
                        }
                    } else if (offset < 0) {
                        if (offset > -screenWidth / 10) {
                            offset = 0;
                        } else {
                            drawFrame(screenWidth / 10, currentIndex + 1);
                            offset += screenWidth / 10;

                            if (offset >= 0) {
                                offset = 0;
                            }
                        }
                    }
                } else {
                    initDrawing();
                    drawFrame(0, currentIndex + 1);
                    cancel();
                    timer.cancel();
                }
            }
        };

        // Starts at once with a 1 ms period, so ticks follow each other as fast as the timer
        // allows.
        timer.schedule(timerTask, 0, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmaps == null || bitmaps.size() < 3) {
            return true;
        }

        if (touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are kept so the touch point matches getTouchZone's
                    // screen-size bounds.
                    lastRawX = event.getRawX();
                    downRawX = event.getRawX();
                    touchPoint.set((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // lastRawX moves on every event, even when canSwipe refuses the move, so a
                    // refused drag does not build up.
                    dragDelta = event.getRawX() - lastRawX;
                    lastRawX = event.getRawX();

                    if (canSwipe(dragDelta, currentIndex)) {
                        // Truncated to whole pixels to match the int corner points.
                        dragDelta = (int) dragDelta;
                        drawFrame(dragDelta, currentIndex + 1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // How far the top-left triangle's corner has moved is the total drag of all
                    // corners.
                    offset = cardTopRight.x - cardWidth;
                    float tempOffset = offset;

                    // A page change needs more than a third of the width, 360 px on a 1080-wide
                    // screen; a release under screenWidth / 100, 10 px there, counts as a tap,
                    // which may step through a corner zone before the snap-back starts.
                    if (Math.abs(offset) > screenWidth / 3) {
                        if (offset > 0 && currentIndex > -1) {
                            showPrevious(tempOffset);
                        } else if (offset < 0 && currentIndex < bitmaps.size() - 2) {
                            showNext(tempOffset);
                        } else {
                            startAnimation();
                        }
                    } else {
                        if (Math.abs(tempOffset) < screenWidth / 100) {
                            onSwipeAction(getTouchZone(touchPoint), tempOffset);
                        }
                        startAnimation();
                    }

                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public List<Bitmap> getList() {
        return bitmaps;
    }

    public void setList(List<Bitmap> list) {
        bitmaps = list;
    }

    public SelectListener getSelect() {
        return selectListener;
    }

    public void setSelect(SelectListener select) {
        selectListener = select;
    }
}
