/*
 * Returns the app's external cache directory, which is the platform's own directory on API 8 and
 * later and otherwise a path built by hand under the external storage root.
 */
package net.zenvotro.winbase.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class CacheDirLocator {

    @SuppressLint("NewApi")
    public static File getCacheDirectory(Context context) {
        File appCacheDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // getExternalCacheDir can return null when external storage is unavailable, and that
            // null is passed straight back to the caller.
            appCacheDir = context.getExternalCacheDir();
        } else {
            String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache/";
            appCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
        }

        return appCacheDir;
    }
}
