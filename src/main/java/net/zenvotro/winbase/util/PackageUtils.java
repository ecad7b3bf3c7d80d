/*
 * Looks up the APK path of an installed package through PackageManager.
 */
package net.zenvotro.winbase.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageUtils {
    public static String getSourcePath(Context context, String pkg) {
        String sourcePath = null;
        // A null or empty pkg skips the lookup, and an unknown package prints its stack trace;
        // both return null, otherwise the result is ApplicationInfo.sourceDir.
        if(!TextUtils.isEmpty(pkg)  ){
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                sourcePath = applicationInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return sourcePath;
    }
}
