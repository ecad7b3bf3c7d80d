/*
 * Draws a progress ring. An arc covering ratio of the circle, starting at startAngle, is drawn in
 * the foreground color, and the rest of the circle follows in translucent white. With the fixed
 * ratio 0.3 the foreground spans 108 degrees, from -70 to 38, and the background covers the other
 * 252.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {

    private Context context;
    private int foregroundColor;
    private int backgroundColor;
    private Paint paint = null;
    private double ratio = 0.3;
    private int strokeWidth = 5;
    private int startAngle = -70;

    public RingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both colors are read from resources again on every draw.
        foregroundColor = context.getResources().getColor(R.color.bg_color_photo_blue);
        backgroundColor = context.getResources().getColor(R.color.white);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The rect is inset by the full stroke width on each side. Because the 5 px stroke is
        // centered on the arc, its outer edge sits 2.5 px inside the view.
        RectF rectf = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        float angle = (float) (360 * ratio);
        paint.setColor(foregroundColor);
        canvas.drawArc(rectf, startAngle, angle, false, paint);
        paint.setColor(backgroundColor);
        // setColor also resets alpha on every draw, so only the background arc is drawn at alpha
        // 100 of 255.
        paint.setAlpha(100);
        canvas.drawArc(rectf, startAngle + angle, 360.0f - angle, false, paint);
        super.onDraw(canvas);
    }

}
