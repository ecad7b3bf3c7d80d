/*
 * Draws a gauge on a SurfaceView: a dial bitmap stretched to the screen width, a hub bitmap
 * centred on the dial's bottom edge, two label lines with their index values, and a needle rotated
 * by an angle. getParamFromIcon derives one scale factor, screen width over dial width, and every
 * drawn size uses it. startAnimation runs a Timer that redraws the whole frame as the needle moves
 * from animationProgress toward route, surfaceCreated draws the first frame and surfaceDestroyed
 * stops the timer. Set route and both index strings before calling startAnimation, because the
 * setters do not redraw.
 */
package net.zenvotro.wincrm.frame.common.fv5100;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.wincrm.R;

/**
 * 仪表显示控件
 */
public class IndexPanel extends SurfaceView implements
        SurfaceHolder.Callback {

    /**
     * Decoded once in init and reused for every frame.
     */
    private Bitmap panBitmap;
    private Bitmap lineBitmap;
    private Bitmap roundBitmap;

    private Canvas canvas;
    private Paint paint;
    PaintFlagsDrawFilter drawFilter;
    private SurfaceHolder holder;

    /**
     * Target needle angle in degrees, passed to Canvas.rotate; positive values turn clockwise
     * about the hub centre.
     */
    private int route;
    private String thinIndex;
    private String healthyIndex;

    private float scale, panWidth, panHeight, roundWidth, roundHeight, lineWidth, lineHeight;
    private float panScaledWidth, panScaledHeight;
    private float roundScaledWidth, roundScaledHeight, lineScaledWidth, lineScaledHeight;
    /**
     * Width of the default display, which is used as the drawn dial width instead of this view's
     * own width.
     */
    private float screenWidth;

    /**
     * Angle the animation has reached. It is never reset, so a restarted animation continues from
     * the last frame instead of from 0.
     */
    private int animationProgress = 0;
    private Context context;
    private Timer timer;

    public IndexPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 转int型
     */
    private int toInt(float f) {
        return (int) f;
    }

    private void drawFrame(int route) {
        if (panBitmap == null && roundBitmap == null) {
            return;
        }
        // lockCanvas returns null while no surface exists, so Timer ticks before creation or after
        // destruction draw nothing.
        canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }

        PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(drawFilter);
        //清屏
        canvas.drawColor(Color.WHITE);
        // Drawing order matters: dial, hub, text, then the needle last so it sits on top.
        drawPan();
        drawRound();
        drawText();
        drawLine(route);//最后画指针
        holder.unlockCanvasAndPost(canvas);
    }

    private void init(Context context) {
        this.context = context;

        // The context must be an Activity, because the display width is read from its window
        // manager.
        screenWidth = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();

        holder = getHolder();
        holder.addCallback(this);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        // 初始化图片
        panBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wincrm_ic_fashion_healthy_pan);
        lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wincrm_ic_fashion_healthy_line);
        roundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wincrm_ic_fashion_healthy_round);

        getParamFromIcon();
        if (route != 0) {
            startAnimation();
        }
    }

    /**
     * 画仪表盘
     */
    private void drawPan() {
        // Stretches the whole dial to screenWidth by panScaledHeight, e.g. a 600x300 dial on a
        // 1080-pixel screen gives scale 1.8 and a 1080x540 target.
        Rect rectSrc = new Rect(0, 0, panBitmap.getWidth(), panBitmap
                .getHeight());
        Rect rectDest = new Rect(0, 0, toInt(screenWidth),
                toInt(panScaledHeight));
        canvas.drawBitmap(panBitmap, rectSrc, rectDest, paint);
    }

    /**
     * 画仪表盘指针
     * @param route 指针旋转角度
     */
    private void drawLine(int route) {
        // 设置画布旋转中心和旋转角度
        canvas.save();
        // The pivot is the dial's bottom centre, where drawRound centres the hub, so the needle
        // swings around the hub. The translate then puts the needle bitmap's corner at one eighth
        // of the dial width and 5 px above the bottom, e.g. (135, 535) in the 1080x540 example.
        canvas.rotate(route, screenWidth / 2, panScaledHeight);

        canvas.translate(panScaledWidth / 8, panScaledHeight - 5);
        Rect rectSrc = new Rect(0, 0, toInt(lineWidth), toInt(lineHeight));
        Rect rectDest = new Rect(0, 0, toInt(lineScaledWidth),
                toInt(lineScaledHeight));
        canvas.drawBitmap(lineBitmap, rectSrc, rectDest, paint);
        canvas.restore();// 恢复画布
    }

    /**
     * 画仪表盘指数文字
     */
    private void drawText() {
        paint.setAntiAlias(true);
        paint.setTextSize(screenWidth / 20);

        paint.setColor(Color.BLACK);
        // Labels start a fifth of a hub width left of centre at 70% of the dial height. The second
        // label sits two tenths of the screen width lower, which leaves a row between them for the
        // thin index value.
        int x = toInt((screenWidth / 2) - roundScaledWidth / 5);
        int y = toInt((panScaledHeight * 7) / 10);

        // 画提示文字
        canvas.drawText(context.getString(R.string.thin_index), x, y, paint);
        canvas.drawText(context.getString(R.string.healthy_index), x, y + (screenWidth / 10) + (screenWidth / 10),
                paint);

        paint.setTextSize(screenWidth / 10);
        if (!TextUtils.isEmpty(thinIndex)) {
            // Values are drawn at a tenth of the screen width and moved left by a 35th of the
            // width per character to roughly centre them, e.g. "23" on a 1080-pixel screen starts
            // at 540 - 2 × 30.9 ≈ 478.
            float indexX = (screenWidth / 2) - ((screenWidth / 35) * thinIndex
                    .length());//需要设置文字的居中x值
            canvas.drawText(thinIndex, indexX, y + (screenWidth / 10), paint);

        }

        if (!TextUtils.isEmpty(healthyIndex)) {
            float indexX = (screenWidth / 2) - ((screenWidth / 35) * healthyIndex
                    .length());//需要设置文字的居中x值
            canvas.drawText(healthyIndex, indexX, y + (screenWidth / 5) + (screenWidth / 10), paint);
        }

    }

    private void drawRound() {
        canvas.save();
        // panHeight * scale equals panScaledHeight, so subtracting half the hub height puts the
        // hub's centre on the dial's bottom edge. A 100x100 hub at scale 1.8 becomes 180x180 with
        // its corner at (450, 450).
        canvas.translate(toInt((screenWidth / 2) - roundScaledWidth / 2),
                toInt(panHeight * scale - roundScaledHeight / 2));
        Rect rectSource = new Rect(0, 0, toInt(roundWidth), toInt(roundHeight));
        Rect rectTarget = new Rect(0, 0, toInt(roundScaledWidth),
                toInt(roundScaledHeight));
        canvas.drawBitmap(roundBitmap, rectSource, rectTarget, paint);
        canvas.restore();// 恢复画布
    }

    /**
     * 获取Icon图片各种值、宽高参数，并按屏幕宽度计算缩放比例。
     */
    private void getParamFromIcon() {
        // If the dial or hub failed to decode, every size stays at 0.
        if (panBitmap == null || roundBitmap == null) {
            return;
        }

        panWidth = panBitmap.getWidth();
        panHeight = panBitmap.getHeight();

        roundWidth = roundBitmap.getWidth();
        roundHeight = roundBitmap.getHeight();

        lineWidth = lineBitmap.getWidth();
        lineHeight = lineBitmap.getHeight();

        // 缩放比例
        scale = screenWidth / panWidth;
        // panScaledWidth therefore equals screenWidth, and the hub and needle use the same factor,
        // so they keep their proportions to the dial.
        panScaledWidth = panWidth * scale;
        panScaledHeight = panHeight * scale;

        roundScaledWidth = roundWidth * scale;
        roundScaledHeight = roundHeight * scale;

        lineScaledWidth = lineWidth * scale;
        lineScaledHeight = lineHeight * scale;
    }

    public void startAnimation() {
        // With neither bitmap only a white background is set, and a route of 0 starts nothing.
        if (panBitmap == null && roundBitmap == null) {
            setBackgroundColor(Color.WHITE);
        } else if (route != 0) {
            // The old Timer is cancelled so only one animation runs. The task captures its own
            // Timer, so it cancels that one and never a newer Timer stored in timer.
            if (timer != null) {
                timer.cancel();
            }
            final Timer current = new Timer();
            timer = current;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // After a 1 s delay each 10 ms tick adds 2 degrees, e.g. route 90 draws 2, 4 …
                    // 90 over 45 ticks, then one more tick draws 90 again and stops. A negative
                    // route is drawn at once on the first tick. Frames are drawn on the Timer's
                    // thread.
                    if (animationProgress < route) {
                        animationProgress += 2;
                        drawFrame(animationProgress);
                    } else {
                        drawFrame(route);
                        current.cancel();
                    }
                }
            };
            current.schedule(task, 1000, 10);
        }
    }

    public String getHealty_index() {
        return healthyIndex;
    }

    public int getRoute() {
        return route;
    }

    public String getThin_index() {
        return thinIndex;
    }

    /**
     * Plain setters: the new value appears only with the next drawn frame.
     */
    public void setHealty_index(String healty_index) {
        this.healthyIndex = healty_index;
    }

    public void setRoute(int route) {
        this.route = route;
    }

    public void setThin_index(String thin_index) {
        this.thinIndex = thin_index;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // First frame, with the pointer at 0, or where the animation had reached.
        if (timer == null) {
            drawFrame(0);
            return;
        }
        drawFrame(Math.min(animationProgress, route));
        // An unfinished animation is restarted on the new surface and continues from
        // animationProgress.
        if (animationProgress < route) {
            startAnimation();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops ticks while there is no surface; surfaceCreated restarts an unfinished animation.
        if (timer != null) {
            timer.cancel();
        }
    }
}
