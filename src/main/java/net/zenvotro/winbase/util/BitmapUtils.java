/*
 * Bitmap helpers for Android: a kilobyte-bounded LRU cache, sample-size selection, downscaled
 * decoding of files and streams, circular cropping, and PNG output. The decoders share a two-pass
 * pattern. A bounds-only decode with inJustDecodeBounds fills outWidth and outHeight, a sample
 * size is derived from them, and a second decode produces the pixels. Three of the decoders log
 * failures and return null instead of throwing. Closing streams is left to IoUtils, which ignores
 * null streams.
 */
package net.zenvotro.winbase.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.LruCache;

import net.zenvotro.winbase.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 位图工具方法
 */
public class BitmapUtils { 
    private static final String TAG = BitmapUtils.class.getSimpleName(); 
    /**
     * A bitmap cache whose limit is in kilobytes: each bitmap counts by its size in kilobytes.
     */
    public static LruCache<String, Bitmap> kilobyteCache(int maxKilobytes) {
        // The capacity given to LruCache is measured in the units that sizeOf returns, so
        // maxKilobytes is compared against the summed kilobytes of the cached bitmaps.
        return new LruCache<String, Bitmap>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division truncates, so a bitmap under 1024 bytes counts as 0 and adds
                // nothing toward the limit. Example: 100 rows of 400 bytes gives 40000 / 1024 =
                // 39.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    /**
     * Computes a sample size for a set of image constraints.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int sideLimit, int pixelLimit) { 
        int initialSize = computeSampleRatio(options, sideLimit, pixelLimit); 
        int sampleSize;
        // Ratios up to 8 are rounded up to a power of two, for example 3 becomes 4 and 5 becomes
        // 8. Larger ratios are rounded up to a multiple of 8, for example 13 becomes (13 + 7) / 8
        // * 8 = 16.
        if (initialSize <= 8) { 
            sampleSize = 1;
            while (sampleSize < initialSize) { 
                sampleSize <<= 1;
            }
        } else { 
            sampleSize = (initialSize + 7) / 8 * 8;
        }
        return sampleSize;
    }

    /**
    * 按像素数上限采样解码图片文件，失败时返回null
    */
    public static Bitmap decodeScaledFile(int pixelLimit, String fileName) { 
    	Bitmap result = null;
    	InputStream stream = null;
		try {
			// 调整图片小大
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(fileName, opts);
	
	        Logger.debug("UtilsBitmap", 
	        		opts.outWidth + ", options outHeight=" + opts.outHeight);

	        // Passing a sideLimit of -1 means only the pixel-count limit bounds the sample size.
	        opts.inSampleSize = calculateSampleSize(opts, -1, pixelLimit);

	        opts.inJustDecodeBounds = false;
	        // RGB_565 uses two bytes per pixel and has no alpha channel.
	        opts.inPreferredConfig = Bitmap.Config.RGB_565;
	        // The stream is assigned inside the call so that the finally block can close it. If
	        // the decode returns null, the getWidth call below throws, the exception is caught,
	        // and the method returns null.
	        result = BitmapFactory.decodeStream(stream = new FileInputStream(fileName), null, opts);
	        Logger.debug("UtilsBitmap",
	        		"图片调整后尺寸：bitmap.getWidth=" + result.getWidth() + ", bitmap.getHeight=" + result.getHeight());	        
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} finally {
			IoUtils.closeInputStream(stream);
		}
        
        return result;
    }
    //获取圆角位图的方法 
    public static Bitmap toCircle(Bitmap bitmap) { 
    	// Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so it
    	// shows only where the mask is. For a square input the result is a circle; for a wider
    	// input it is a pill shape.
    	final int color = 0xff424242;
        final Paint paint = new Paint();
        Bitmap output;
        if (bitmap == null) { 
        	output = null;
        } else { 
        	output = Bitmap.createBitmap(
            		bitmap.getWidth(),
            		bitmap.getHeight(), 
            		Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            // This is integer division before the conversion to float, so an odd width of 101
            // gives a radius of 50.
            float roundPx = bitmap.getWidth()/2;

            paint.setAntiAlias(true);
            // Makes every pixel outside the mask fully transparent before anything is drawn.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps source pixels only where the mask drawn earlier has alpha, and takes
            // its alpha from that mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return output;
    }
    
    //获取圆角位图的方法 
    public static Bitmap toCircleOfRadius(Bitmap bitmap, int radius) { 
    	// The output is a square of side 2 * radius. The whole source is scaled into it through
    	// rect2 to rect, so a non-square source is stretched before the circle clips it.
    	final int color = 0xff424242;
        final Paint paint = new Paint();
        Bitmap output;
        if (bitmap == null) { 
        	output = null;
        } else { 
        	output = Bitmap.createBitmap(
            		radius*2,
            		radius*2, 
            		Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Rect rect = new Rect(0, 0, radius*2, radius*2);
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            Rect rect2 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect2, rect, paint);
        }
        return output;
    }

    /**
     * 在指定宽度和高度约束下构造位图
     */
    public static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
        if (file == null || !file.exists()) { 
            return null;
        }
        Bitmap result = null;
        InputStream stream = null;
        try {
            BitmapFactory.Options options = null;
            // Unless both bounds are positive, options stays null and the file is decoded at full
            // size.
            if (reqWidth > 0 && reqHeight > 0) { 
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
    
                BitmapFactory.decodeStream(stream = new FileInputStream(file), null, options);
                // The bounds pass has used up this stream, so it is closed here and a fresh one is
                // opened for the pixel decode.
                IoUtils.closeInputStream(stream);
    
                // The larger of the two scale factors is taken so that both sides fit, then
                // rounded to the nearest integer. Example: 3000x2000 into 800x600 gives max(3.75,
                // 3.33) = 3.75, and floor(4.25) = 4. Rounding down can leave the result larger
                // than requested, and a ratio below 0.5 gives 0, which BitmapFactory treats as 1.
                double ratio = Math.max(options.outWidth * 1.0 / reqWidth, options.outHeight * 1.0 / reqHeight);
    
                options.inJustDecodeBounds = false;
                options.inSampleSize = (int) Math.floor(ratio + 0.5);
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inInputShareable = true;
                options.inPurgeable = true;
            }
            result = BitmapFactory.decodeStream(stream = new FileInputStream(file), null, options);
        } catch (Exception e) { 
			Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
        	IoUtils.closeInputStream(stream);
        }
        return result;
    }
    /**
     * 在指定宽度和高度约束下构造位图
     */
    public static Bitmap decodeSampledStream(InputStream stream, int reqWidth, int reqHeight) {
        Bitmap result = null;
        try { 
            BitmapFactory.Options options = null;
            if (reqWidth > 0 && reqHeight > 0) { 
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
    
                // the bounds pass reads the stream's head: mark it, and read it again from there
                stream = new BufferedInputStream(stream);
                // Marking with Integer.MAX_VALUE lets the BufferedInputStream keep every byte the
                // bounds pass reads, so that reset can always return to the start.
                stream.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(stream, null, options);
                stream.reset();
    
                double ratio = Math.max(options.outWidth * 1.0 / reqWidth, options.outHeight * 1.0 / reqHeight);
    
                options.inJustDecodeBounds = false;
                options.inSampleSize = (int) Math.floor(ratio + 0.5);
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inInputShareable = true;
                options.inPurgeable = true;
            }
            // Without positive bounds the caller's stream is decoded as given. The finally block
            // closes whichever stream the variable now refers to, and closing the buffered wrapper
            // also closes the caller's stream.
            result = BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) { 
			Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
        	IoUtils.closeInputStream(stream);
        }
        return result;
    }
    

    /**
     * Chooses the sample size from the width alone, and exceptions are not caught here. Below
     * bounds, or with bounds 0, the image is decoded at full size.
     */
    public static Bitmap decodeFileBounded(String filePath, int bounds) { 
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        int width = opts.outWidth;
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        if (width < bounds || bounds == 0) { 
            return BitmapFactory.decodeFile(filePath, opts);
        } else { 
            // Example: width 1000 and bounds 300. 600 is not above 1000, but 1200 is, so the
            // sample size is 2. A width of 1200 or more gives 3.
            if ((bounds << 1) > width) { 
                opts.inSampleSize = 1;
            } else if ((bounds << 2) > width) { 
                opts.inSampleSize = 2;
            } else { 
                opts.inSampleSize = 3;
            }
            return BitmapFactory.decodeFile(filePath, opts);
        }
    }

    /**
     * Creates the folder if it is missing, then writes the PNG only if no file of that name
     * exists. An existing file is left untouched, and nothing is reported to the caller. PNG is
     * lossless, so the quality argument has no effect.
     */
    public static void saveBitmapAsPng(Bitmap bit, String path, String fileName) { 
    	File fileFolder = new File(path);
    	if (!fileFolder.exists()) { 
    		fileFolder.mkdirs();
    		fileFolder.setLastModified(System.currentTimeMillis());
    	}

        File file = new File(path, fileName);
        if (!file.exists()) { 
            FileOutputStream fOut = null;
    		try {
				fOut = new FileOutputStream(file);
				bit.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			} catch (FileNotFoundException e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			} catch (IOException e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			} finally {
				IoUtils.closeOutputStream(fOut);
			}
        }
    }

    /**
     * 根据像素数上限和边长上限计算初始采样比
     */
    private static int computeSampleRatio(BitmapFactory.Options options, int sideLimit, int pixelLimit) { 
        // A limit of -1 disables it. lower_bound is the smallest ratio whose square brings the
        // pixel count within pixelLimit. upper_bound is the largest ratio that keeps both sides at
        // least sideLimit. Example: 4000x3000 with pixelLimit 1,000,000 and no side limit gives
        // ceil(sqrt(12)) = 4 and an upper bound of 128, so the result is 4.
        int initialSize;
        double sourceWidth = options.outWidth;
        double sourceHeight = options.outHeight;

        int lower_bound = (pixelLimit == -1) ? 1 :
            (int)Math.ceil(Math.sqrt(sourceWidth * sourceHeight / pixelLimit));
        int upper_bound = (sideLimit == -1) ? 128 :
            (int)Math.min(Math.floor(sourceWidth / sideLimit), Math.floor(sourceHeight /
                    sideLimit));
        // When the two bounds conflict, the pixel limit wins. Otherwise the side limit is used if
        // one is given.
        if (upper_bound < lower_bound) { 
            initialSize = lower_bound;
        } else { 
            if (pixelLimit == -1 && sideLimit == -1) { 
                initialSize = 1;
            } else if (sideLimit == -1) { 
                initialSize = lower_bound;
            } else { 
                initialSize = upper_bound;
            }
        }
        return initialSize;
    }
    
	/**
	 * bitmap 转换为png图片，并返回图片字节数组.
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
		if (null == bitmap) {
			return null;
		} else {
			// 计算尺寸
			int srcBitmapSize = bitmap.getWidth() * bitmap.getHeight() * 4;
			ByteArrayOutputStream rawBitmapBuffer = new ByteArrayOutputStream(
					srcBitmapSize);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, rawBitmapBuffer);
			return rawBitmapBuffer.toByteArray();
		}
	}
}
