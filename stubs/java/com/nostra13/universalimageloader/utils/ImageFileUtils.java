package com.nostra13.universalimageloader.utils;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Stands in for the file-image helper that the app's build carried beside Universal Image Loader's
 * utils (it is not part of UIL 1.9.5): turns a local path into a URI the loader takes, and works out
 * the size to load a picture at from its bounds. Written from its callers.
 */
public final class ImageFileUtils {

    private static final String FILE_SCHEME = "file://";

    private ImageFileUtils() {
    }

    /** A local path as a file URI; anything that already names a scheme stays as it is. */
    public static String toUri(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return FILE_SCHEME + path;
    }

    /** The picture's own size, or the screen's when its bounds can't be read. */
    public static ImageSize getImageSize(Resources res, String path) {
        int[] bounds = readBounds(path);
        if (bounds == null) {
            DisplayMetrics dm = res.getDisplayMetrics();
            return new ImageSize(dm.widthPixels, dm.heightPixels);
        }
        return new ImageSize(bounds[0], bounds[1]);
    }

    /** The size that shows the picture at the given width, keeping its aspect ratio. */
    public static ImageSize getImageSize(Resources res, int width, String path) {
        if (width <= 0) {
            width = res.getDisplayMetrics().widthPixels;
        }
        int[] bounds = readBounds(path);
        if (bounds == null) {
            return new ImageSize(width, width);
        }
        int height = Math.max(1, Math.round((float) bounds[1] * width / bounds[0]));
        return new ImageSize(width, height);
    }

    private static int[] readBounds(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return new int[] { opts.outWidth, opts.outHeight };
    }
}
