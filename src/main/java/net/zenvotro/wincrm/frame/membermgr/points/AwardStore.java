/*
 * Saves whether the user has been awarded as "is_awarded" in the private "basic_info" preferences,
 * written synchronously with commit.
 */
package net.zenvotro.wincrm.frame.membermgr.points;

import android.content.Context;
import android.content.SharedPreferences;

public class AwardStore {

    public static void saveAwarded(Context context, boolean isAwarded) {
        SharedPreferences sp = context.getSharedPreferences("basic_info", Context.MODE_PRIVATE);
        sp.edit().putBoolean("is_awarded", isAwarded).commit();
    }
}
