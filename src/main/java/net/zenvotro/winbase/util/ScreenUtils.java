/*
 * Screen measurements and unit conversions. Width, height and the width-height pair are measured
 * once from the default display and cached in static fields. The Context and Activity overloads
 * share the width and height caches, so whichever runs first fixes the value for both, and later
 * changes such as rotation are not seen. The conversions read the density from the given context
 * on every call.
 */
package net.zenvotro.winbase.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * Zero means not measured yet; a display that reported 0 would be measured again on every
     * call.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Cached separately from screenWidth and screenHeight, so it can hold values from a different
     * moment than they do.
     */
    private static Pair<Integer, Integer> screenSize;
    /**
     * 获得屏幕的宽度(Context版本)
     */
    public static synchronized int getScreenWidth(Context context) {
        // synchronized on the class makes concurrent first calls wait, so only one of them
        // measures.
        if (screenWidth == 0) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
        }
        return screenWidth;
    }

    /**
     * 获得屏幕的高度
     */
    public static synchronized int getScreenHeight(Context context) {
        if (screenHeight == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            screenHeight = outMetrics.heightPixels;
        }
        return screenHeight;
    }

    /**
     * 获得屏幕的宽度
     */
    public static synchronized int getScreenWidth(Activity activity) {
        if (screenWidth == 0) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
        }
        return screenWidth;
    }

    /**
     * 获得屏幕的高度
     */
    public static synchronized int getScreenHeight(Activity activity) {
        if (screenHeight == 0) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screenHeight = outMetrics.heightPixels;
        }
        return screenHeight;
    }

    /**
     * 根据手机的分辨率从 dp单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to nearest, e.g. 10dp at density 2.75
        // is 27.5 + 0.5, giving 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 100px at density 2.75 is about 36.4, giving 36.
        return (int) (px / scale + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        // scaledDensity includes the user's font size setting, so sp values grow with it.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    public static int dpToPxTruncated(Context context, float dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity, or the cast throws ClassCastException; the result is
        // truncated, so 10dp at 2.75 gives 27, not 28.
        Activity ctx = (Activity) context;
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) (dp * metrics.density);
    }

    /**
     * 获取屏幕尺寸，pair(width, height)
     */
    public static synchronized Pair<Integer, Integer> getScreenSize(Context context) {
        if (null == screenSize) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            screenSize = Pair.create(outMetrics.widthPixels, outMetrics.heightPixels);
        }
        return screenSize;
    }

}
