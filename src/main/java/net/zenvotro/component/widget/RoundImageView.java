/*
 * Shows the image clipped to a circle with an optional ring border, painting it through a
 * BitmapShader instead of letting ImageView draw. Every image setter turns its input into a Bitmap
 * and calls updateShader. That method rebuilds the shader and border paint, computes the radii
 * from the view size, and calls updateMatrix to scale the bitmap so it covers the inner square and
 * is centered. The scale type is locked to CENTER_CROP. Updates requested while the superclass
 * constructor is still running are held back through pendingUpdate and replayed at the end of this
 * constructor.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.zenvotro.winbase.log.Logger;

public class RoundImageView extends ImageView {
    /**
     * =======================================================================
     * Static members
     * =======================================================================
     */

    private static final ScaleType fixedScaleType = ScaleType.CENTER_CROP;
    /**
     * ARGB_8888 keeps an alpha channel, so transparent parts of converted drawables stay
     * transparent.
     */
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * =======================================================================
     * Fields
     * =======================================================================
     */

    private Bitmap bitmap;
    private BitmapShader shader;

    /**
     * Copied from the bitmap by updateShader for use in updateMatrix.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * For a 100 x 100 view with a 4 px border, outerRadius is (100 - 4) / 2 = 48, so the centered
     * stroke spans 46 to 50. innerRadius is 92 / 2 = 46, which meets the stroke's inner edge.
     */
    private float innerRadius;
    private float outerRadius;

    private final RectF innerBounds = new RectF();
    private final RectF viewBounds = new RectF();

    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();

    // customize attrs
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;

    /**
     * Neither flag has an initializer, so a true written to pendingUpdate from inside the
     * superclass constructor survives. An initializer would run after super() returns and reset
     * it.
     */
    private boolean initialized;
    private boolean pendingUpdate;

    /**
     * =========================================================================
     * Constructors
     * =========================================================================
     */

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The setScaleType override below only validates and never passes the value on, so the
        // superclass is given the fixed type directly.
        super.setScaleType(fixedScaleType);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyle, 0);

        borderWidth = a.getDimensionPixelSize(R.styleable.RoundImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.RoundImageView_border_color, Color.BLACK);

        a.recycle();

        initialized = true;

        // The superclass constructor can set an image before this class's fields and paints are
        // assigned. That update was postponed and runs here, now that border width and color are
        // loaded.
        if (pendingUpdate) {
            updateShader();

            pendingUpdate = false;
        }
    }

    /**
     * =========================================================================
     * Inherited methods
     * =========================================================================
     */

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable nothing is drawn, not even the border.
        if (getDrawable() == null) {
            return;
        }

        // 画出图片圆形
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, imagePaint);

        // 画出图片边框
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, outerRadius, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radii and the shader offset depend on the view size, so they are recomputed whenever
        // it changes; before the first layout the size is 0.
        super.onSizeChanged(w, h, oldw, oldh);

        updateShader();
    }

    /**
     * =========================================================================
     * Public API
     * =========================================================================
     */

    /**
     * Get currently set border color.
     * 
     * @return border color
     */
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Get currently set border width.
     * 
     * @return border width in pixels
     */
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Get currently set scale type, which is always ScaleType.CENTER_CROP.
     */
    @Override
    public ScaleType getScaleType() {
        return fixedScaleType;
    }

    /**
     * Set border color.
     * 
     * @param borderColor
     *          color to be set.
     */
    public void setBorderColor(final int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        // A color change alone leaves the geometry as it is, so the paint is updated in place
        // without rebuilding the shader.
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    /**
     * Set border width.
     * 
     * @param borderWidth
     *          border width in pixels to be set.
     */
    public void setBorderWidth(final int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        // Width affects both radii and the inner bounds, so the whole shader is rebuilt.
        updateShader();
    }

    /**
     * It is similar to original setImageBitmap(), but its scaleType is fixed.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        updateShader();
    }

    /**
     * It is similar to original setImageDrawable(), but its scaleType is fixed.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A drawable that is not a BitmapDrawable is rendered into a new bitmap; see
        // drawableToBitmap.
        this.bitmap = drawableToBitmap(drawable);
        updateShader();
    }

    /**
     * It is similar to original setImageResource(), but its scaleType is fixed.
     */
    @Override
    public void setImageResource(int resourceId) {
        super.setImageResource(resourceId);
        // Reads back the drawable the superclass resolved from the id.
        this.bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    /**
     * It will throw IllegalArgumentException if you try to pass other ScaleType
     * but CENTER_CROP.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // CENTER_CROP is accepted but not passed on, since the superclass already holds it.
        if (scaleType != fixedScaleType) {
            throw new IllegalArgumentException(String.
                    format("ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * =========================================================================
     * Private methods
     * =========================================================================
     */

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // if drawable is actually a bitmap, we could simply use it
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap without drawing into a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        try {
            // A color drawable, or any drawable without a positive intrinsic size, is drawn into a
            // 1 x 1 bitmap. updateMatrix then scales that single pixel to fill the circle.
            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                // set size 1 * 1 , reduce memory usage.
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            }
            else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        bitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        catch (OutOfMemoryError e) {
            // Running out of memory is logged and yields null, and updateShader then returns
            // without touching the current paints.
            Logger.timeTraceArgs(e.getMessage());
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Rebuild the BitmapShader, paints and radii. Deferred until the
     * constructor has finished; does nothing without a bitmap.
     */
    private void updateShader() {
        // Until the constructor finishes, fields such as the paints and bounds are not yet
        // assigned, so the work is postponed.
        if (!initialized) {
            pendingUpdate = true;

            return;
        }

        // A null bitmap leaves the shader, paints and radii as they were.
        if (bitmap == null) {
            return;
        }

        // CLAMP repeats edge pixels past the bitmap, though the cover scaling keeps the bitmap
        // over the whole inner square.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewBounds.set(0, 0, getWidth(), getHeight());

        // 边框圆的半径
        outerRadius = Math.min((viewBounds.height() - borderWidth) / 2, (viewBounds.width() - borderWidth) / 2);

        // 获取内部区域
        innerBounds.set(borderWidth, borderWidth, viewBounds.width() - borderWidth, viewBounds.height()
                - borderWidth);
        innerRadius = Math.min(innerBounds.height() / 2, innerBounds.width() / 2);

        updateMatrix();
        invalidate();
    }

    /**
     * Called by updateShader(). Scales the bitmap to cover the inner bounds
     * and centers it.
     */
    private void updateMatrix() {
        float dx = 0;
        float dy = 0;
        float scale;
        shaderMatrix.set(null);

        // 图片居中显示并缩放
        if (bitmapWidth * innerBounds.height() > innerBounds.width() * bitmapHeight) {
            // When the bitmap is relatively wider than the inner area, the height is matched and
            // the bitmap is centered horizontally. For example, for a 200 x 100 bitmap in a 92 x
            // 92 area, 200*92 > 92*100, so scale = 0.92, the width becomes 184 and dx = (92 - 184)
            // / 2 = -46.
            scale = innerBounds.height() / (float) bitmapHeight;
            dx = (innerBounds.width() - bitmapWidth * scale) * 0.5f;
        }
        else {
            // Otherwise the width is matched and the bitmap is centered vertically; a square
            // bitmap lands here with dy = 0.
            scale = innerBounds.width() / (float)bitmapWidth;
            dy = (innerBounds.height() - bitmapHeight * scale) * 0.5f;
        }

        //设置缩放矩阵
        shaderMatrix.setScale(scale, scale);

        //设置图片位置
        shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);

        // The matrix maps bitmap pixels into view coordinates, so the offset adds borderWidth to
        // place the bitmap over innerBounds. In the example above, dx becomes (int)(-45.5) = -45,
        // and adding a 4 px border gives -41.
        shader.setLocalMatrix(shaderMatrix);
    }

}
