/*
 * Decides whether to send the current user to the activation screen or the baby-info setup screen,
 * and keeps a prompt flag and a counter in the "personalInfo" shared preferences. checkBabyInfo
 * does nothing without a current user. A user with no card number goes to activation. Otherwise,
 * with no due date it checks for registered children, and with a due date it checks whether that
 * date has passed. In both cases the prompt must still be enabled.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.wincrm.R;

public class AysUserGuide {
	
    /**
     * A string resource id reused as the request code for the activation screen result.
     */
    public final static int memberActiveUser 	= R.string.member_active_user;
	
	public static void checkBabyInfo(Activity context) {
		CustomerInfo cinfo = UserManager.getInstance(context).getCurrentUser();
        boolean needInit = false;
        String birthday = null;
        if(cinfo != null) {
            // A user without a card number is sent to activation only; the baby checks are
            // skipped.
            if(TextUtils.isEmpty(cinfo.getCardNo())) { //未激活的正式用户
               jumpToActivate(context);
            } else {
                String child_birthday = cinfo.getPreBirth();
                // With no due date, setup opens only if the account has no children and the prompt
                // is still enabled; birthday stays null, so no extra is added.
                if(TextUtils.isEmpty(child_birthday)) { // 没有预产期，则检查孩子信息
                    needInit = !hasChildren(context) && isInitTipEnabled(context);
                } else {
                    child_birthday = child_birthday.trim();
                    // Keeps just the part before the first space, so a value with a time suffix is
                    // reduced to its date before isPastDate sees it.
                    if(child_birthday.indexOf(" ")!=-1){
                        child_birthday = child_birthday.substring(0,child_birthday.indexOf(" "));
                    }
                    birthday = child_birthday;
                    // A due date that has not passed triggers setup, and that date is passed on to
                    // the setup screen.
                    needInit = !BabyBirthdayUtil.isPastDate(birthday) && isInitTipEnabled(context);
                }

                if(needInit) {
                    jumpSetBabyInfo(context, birthday);
                }
            }
        }
	}
	
    private static void jumpSetBabyInfo(Activity context, String birthday) {
		Intent intent = new Intent(context, FC_AYS_SetBabyInfoActivity.class);
		intent.putExtra("isRegiste", false);
		if(!TextUtils.isEmpty(birthday))
			intent.putExtra("birthday", birthday);
		NaviEngine.doJumpForward(context, intent);
	}

    public static void setInitTipEnabled(Context context, boolean enabled) {
        // commit writes synchronously; the flag reads as true until it is first stored, so the
        // prompt is enabled until turned off.
        context.getSharedPreferences("personalInfo", Context.MODE_PRIVATE).edit().putBoolean("key_tip_ays_user_init", enabled).commit();
    }

    public static boolean isInitTipEnabled(Context context) {
        return  context.getSharedPreferences("personalInfo", Context.MODE_PRIVATE).getBoolean("key_tip_ays_user_init", true);
    }

    private static void jumpToActivate(Activity context) {
        //jump to activate
        Intent intent = new Intent(context, FC_AYS_Activite_Activity.class);
        NaviEngine.doJumpForwardWithResult(context, intent, memberActiveUser);
    }

    public static void increaseInitCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("personalInfo", Context.MODE_PRIVATE);
        // Reads, increments and writes back with no locking; it starts from 0, so the first call
        // stores 1.
        int times = sp.getInt("key_tip_ays_user_init_count", 0);
        sp.edit().putInt("key_tip_ays_user_init_count", ++times).commit();
    }

    public static int getInitCount(Context context) {
        return context.getSharedPreferences("personalInfo", Context.MODE_PRIVATE).getInt("key_tip_ays_user_init_count", 0);
    }

    private static boolean hasChildren(Context context) {
        UserAccount2 account = UserManager.getInstance(context).getUserToken();
        // True only when the token exists and holds at least one child item.
        return account != null && account.getItems() != null && !account.getItems().isEmpty();
    }
}
