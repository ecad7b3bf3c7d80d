package net.zenvotro.winbase.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class ScreenshotUtil {

    /**
     * Draws the view as it is shown now into a bitmap of its size, without the status bar area
     * when the view is the window's decor view.
     */
    public static Bitmap captureView(Activity activity, View view) {
        Bitmap full = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(full));
        if (view != activity.getWindow().getDecorView()) {
            return full;
        }
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int top = Math.max(0, Math.min(frame.top, full.getHeight() - 1));
        Bitmap result = Bitmap.createBitmap(full, 0, top, full.getWidth(), full.getHeight() - top);
        if (result != full) {
            full.recycle();
        }
        return result;
    }
}
