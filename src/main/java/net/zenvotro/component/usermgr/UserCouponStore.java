/*
 * A process-wide singleton that records used coupon codes as one string set in private
 * SharedPreferences. markCouponUsed and isCouponUsed are synchronized on the same instance, so a
 * read never sees half of a write made through this object. Marking the same code twice leaves one
 * entry.
 */
package net.zenvotro.component.usermgr;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 记录已使用的优惠券编码
 */
public class UserCouponStore
{
    private static final String PREF_NAME = "userCoupons";
    private static final String KEY_USED = "used_coupons";

    private static UserCouponStore instance = null;
    private SharedPreferences preferences;

    private UserCouponStore(Context context)
    {
        // The application context is kept, so the singleton does not hold on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserCouponStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new UserCouponStore(context);
        }
        return instance;
    }

    public synchronized void markCouponUsed(String code)
    {
        // The stored set is copied before it is changed, because the set that getStringSet returns
        // must not be modified in place.
        Set<String> used = new HashSet<String>(preferences.getStringSet(KEY_USED, new HashSet<String>()));
        used.add(code);
        // commit writes to disk synchronously on the calling thread before returning.
        preferences.edit().putStringSet(KEY_USED, used).commit();
    }

    public synchronized boolean isCouponUsed(String code)
    {
        return preferences.getStringSet(KEY_USED, new HashSet<String>()).contains(code);
    }
}
