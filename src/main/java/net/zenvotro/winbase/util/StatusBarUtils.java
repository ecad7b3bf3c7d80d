/*
 * Finds the status bar height in pixels by reading the platform's internal status_bar_height dimen
 * id through reflection.
 */
package net.zenvotro.winbase.util;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;

import java.lang.reflect.Field;

public class StatusBarUtils {

    public static int getStatusBarHeight(Context context) {

        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, sbar = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The field holds a resource id; any failure along the way is logged and the method
            // returns 0.
            x = Integer.parseInt(field.get(obj).toString());
            sbar = context.getResources().getDimensionPixelSize(x);

        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return sbar;
    }
}
