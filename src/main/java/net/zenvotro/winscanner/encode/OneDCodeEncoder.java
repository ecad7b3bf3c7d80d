package net.zenvotro.winscanner.encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a CODE_128 barcode. WinScannerHelper.createODBitmap reaches it by reflection.
 */
public final class OneDCodeEncoder {

    private OneDCodeEncoder() {
    }

    /**
     * @param width      bitmap width in pixels
     * @param height     bitmap height in pixels
     * @param foreground colour of the bars; equal colours mean black on white
     * @param background colour between the bars
     * @param withText   the code's text is written under the bars
     * @return the bitmap, or null when the code can't be encoded
     */
    public static Bitmap createODBitmap(String content, int width, int height, int foreground, int background,
            boolean withText) {
        if (foreground == background) {
            foreground = Color.BLACK;
            background = Color.WHITE;
        }
        int textSize = withText ? Math.max(height / 5, 1) : 0;
        int barHeight = Math.max(height - textSize, 1);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, barHeight);
        } catch (WriterException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h + textSize, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                row[x] = matrix.get(x, y) ? foreground : background;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
        if (withText) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(foreground);
            paint.setTextSize(textSize * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            new Canvas(bitmap).drawText(content, w / 2f, h + textSize * 0.8f, paint);
        }
        return bitmap;
    }
}
