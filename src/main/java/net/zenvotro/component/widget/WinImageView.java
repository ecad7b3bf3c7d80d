/*
 * Image view that catches any exception thrown while drawing, such as one from a recycled bitmap,
 * and logs a warning instead of rethrowing, so that frame is left undrawn.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.zenvotro.winbase.log.Logger;

public class WinImageView extends ImageView {

    public WinImageView(Context context,AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            super.onDraw(canvas);
        } catch (Exception ex) {
            Logger.warn(getClass().getSimpleName(),getClass().getSimpleName() + " ---> " +
                    "onDraw() Canvas: trying to use a recycled bitmap");
        }
    }

}
