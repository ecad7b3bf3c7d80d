/*
 * Static getters and setters over the private SharedPreferences file "download_shared" for the
 * keys truncate, version, upgrade, force, forcever and alert. Each call looks up the preferences
 * again, and each setter writes with commit(), which blocks until the value is on disk and ignores
 * the returned success flag.
 */
package net.zenvotro.winbase.download;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadPrefs {

    /**
     * Returns 0 when no truncate value has been stored.
     */
    public static long getTruncate(Context context) {
        SharedPreferences sp;
        long ret = 0;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        ret = sp.getLong("truncate", 0);

        return ret;
    }

    public static void setVersion(Context context, int version) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        sp.edit().putInt("version", version).commit();
    }

    public static void setTruncate(Context context, long value) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        sp.edit().putLong("truncate", value).commit();
    }

    public static void setUpgrade(Context context, String value) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        sp.edit().putString("upgrade", value).commit();
    }

    /**
     * Returns 0 when no version has been stored.
     */
    public static int getVersion(Context context) {
        SharedPreferences sp;
        int value;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        value = sp.getInt("version", 0);

        return value;
    }

    /**
     * force and forcever have setters here but no getters in this class.
     */
    public static void setForce(Context context, String value) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        sp.edit().putString("force", value).commit();
    }

    /**
     * Returns null when no upgrade value has been stored; getAlert does the same for alert.
     */
    public static String getUpgrade(Context context) {
        SharedPreferences sp;
        String value;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        value = sp.getString("upgrade", null);

        return value;
    }

    public static void setForceVersion(Context context, String value) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        sp.edit().putString("forcever", value).commit();
    }

    public static String getAlert(Context context) {
        SharedPreferences sp;
        String value;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        value = sp.getString("alert", null);

        return value;
    }

    public static void setAlert(Context context, String value) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("download_shared", Context.MODE_PRIVATE);
        sp.edit().putString("alert", value).commit();
    }
}
