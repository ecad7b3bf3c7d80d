package net.zenvotro.component.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片处理
 */
public class ImageUtils {

    /**
     * 按照指定大小对Bitmap进行伸缩; a zero size or a null bitmap returns the input unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        if (width == 0 || height == 0 || bitmap == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) (width / w), (float) (height / h));
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }
}
