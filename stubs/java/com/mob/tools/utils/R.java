package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for MobTools' helper (com.mob.tools.utils.R) that ShareSDK ships with: the cache folder
 * it keeps files in, under the app's cache directory, ending with a separator.
 */
public class R {

    public static String getCachePath(Context context, String category) {
        File dir = new File(context.getCacheDir(), category == null ? "ShareSDK" : category);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
