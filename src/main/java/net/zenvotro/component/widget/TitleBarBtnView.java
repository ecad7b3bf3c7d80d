/*
 * Text button for the title bar that resizes its background images to one fixed height before
 * showing them. The height comes from title bar dimension resources and is cached in targetHeight
 * the first time it is needed. Bitmaps go straight through scaleToHeight. Drawables go through
 * fitDrawable, which draws them into a bitmap with toBitmap and then scales that bitmap.
 * Background setters are overridden so that drawables set from outside are fitted as well. The
 * two-icon setters build a combined drawable with TabItemFactory and install it through the base
 * setter.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleBarBtnView extends TextView {
    /**
     * Cached icon height in pixels; 0 means it has not been computed yet, and updateTargetHeight
     * fills it in on first use.
     */
    private int targetHeight = 0;

    public TitleBarBtnView(final Context context) {
        super(context);
    }

    public TitleBarBtnView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap scaleToHeight(Bitmap bitmap) {
        updateTargetHeight();
        // Recycled bitmaps, and bitmaps already at the target height, come back unchanged. The
        // scale is uniform, so the width follows: with a 36 px target, a bitmap 40 wide and 72
        // high becomes 20 by 36.
        if (!bitmap.isRecycled() && bitmap.getHeight() != targetHeight) {
            float scale = targetHeight * 1.0f / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

        }
        return bitmap;
    }

    private Bitmap toBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // Draws the drawable at its intrinsic size into a new ARGB bitmap; fitDrawable filters out
        // drawables that report -1, meaning no intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private void updateTargetHeight() {
        if (targetHeight == 0) {
            // The target is the title bar height minus the top and bottom button margins; for
            // example, a 48 px bar with 6 px margins gives 48 - 12 = 36 px. Because 0 means not
            // computed, a result of 0 is recomputed on every call.
            int paddingTB = getResources().getDimensionPixelSize(R.dimen.default_titlebar_btn_marginTB) * 2;
            targetHeight = getResources().getDimensionPixelSize(R.dimen.default_titlebar_height) - paddingTB;
        }
    }

    private Drawable fitDrawable(Drawable drawable) {
        // Drawables without an intrinsic size, such as plain colours, are returned as they are.
        // When the minimum height differs from the target, the drawable is flattened into a single
        // BitmapDrawable at the target height.
        if (drawable != null && drawable.getIntrinsicHeight() != -1 && drawable.getIntrinsicWidth() != -1) {
            updateTargetHeight();
            int minH = drawable.getMinimumHeight();
            if (minH != targetHeight) {
                Bitmap bitmap = toBitmap(drawable);
                bitmap = scaleToHeight(bitmap);
                drawable = new BitmapDrawable(getResources(), bitmap);
            }
        }
        return drawable;
    }

    public void setButtonBitmaps(String text, Bitmap defaultBitmap,
                                 Bitmap pressedBitmap) {
        Drawable iconDrawable = null;
        Drawable pressedIconDrawable = null;
        if (defaultBitmap != null) {
            defaultBitmap = scaleToHeight(defaultBitmap);
            iconDrawable = new BitmapDrawable(getResources(), defaultBitmap);
        }
        if (pressedBitmap != null) {
            pressedBitmap = scaleToHeight(pressedBitmap);
            pressedIconDrawable = new BitmapDrawable(getResources(), pressedBitmap);
        }
        // An empty label is passed to the factory here, whereas setButtonDrawables passes the
        // text.
        TabItemFactory factory = new TabItemFactory(getContext(), "", iconDrawable, pressedIconDrawable);
        Drawable stateListDrawable = factory.createPressedIconSelector();
        // The base setter is used so that the combined drawable skips this class's
        // setBackgroundDrawable, which would run fitDrawable on it and could flatten it into one
        // static bitmap.
        super.setBackgroundDrawable(stateListDrawable);
        if (text != null) {
            setText(text);
        }
    }

    @Deprecated
    public void setButtonDrawables(String text, Drawable defaultDrawable, Drawable pressDrawable) {
        if (defaultDrawable != null) {
            defaultDrawable = fitDrawable(defaultDrawable);
        }
        if (pressDrawable != null) {
            pressDrawable = fitDrawable(pressDrawable);
        }
        TabItemFactory factory = new TabItemFactory(getContext(), text, defaultDrawable, pressDrawable);
        Drawable stateListDrawable = factory.createPressedIconSelector();
        super.setBackgroundDrawable(stateListDrawable);
        if (text != null) {
            setText(text);
        }
    }


    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Every background set from outside is fitted this way, including the one
        // TitleBarRightView.addButton applies to new buttons.
        if (background != null) {
            background = fitDrawable(background);
        }
        super.setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        Drawable drawable = null;
        // A resource id of 0 clears the background instead of loading a drawable.
        if (resid != 0) {
            drawable = getResources().getDrawable(resid);
            if (drawable != null) {
                drawable = fitDrawable(drawable);
            }
        }
        super.setBackgroundDrawable(drawable);
    }

}
