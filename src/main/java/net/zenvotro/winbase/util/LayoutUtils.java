package net.zenvotro.winbase.util;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {

    /**
     * Gives the view this width and height in px. A view without layout params gets new ones.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}
