/*
 * Holds this app's configuration hooks. Both the login and registration intents open the same
 * login screen, and init registers the "gsk" view configuration XML. mainActivityOnCreate sends a
 * user with no stored session to login, then shows at most one sign-in reminder per day. That
 * reminder is driven by three preference values: the reminder switch, the last sign-in date and
 * the last reminder date.
 */
package com.drarevio.gskedp.net.zenvotro.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.config.BaseConfig;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;

public class WinConfig extends BaseConfig {

    private static final String TAG = WinConfig.class.getSimpleName();
    /**
     * The activity argument is used only as the intent's context; the bundle is ignored.
     */
    public static Intent getLoginIntent(Activity activity, Bundle bundle) {
        return new Intent(activity, FC_2138_GskLoginActivity.class);
    }

    /**
     * Registration opens the login activity too, so both entry points land on the same screen.
     */
    public static Intent getRegistIntent(Activity activity, Bundle bundle) {
        return new Intent(activity, FC_2138_GskLoginActivity.class);
    }

    public static void init() {
        ViewConfigParser.registerResource("gsk", R.xml.configuration_fcfv_gsk);
    }

    public static boolean needCheckActivited() {
        return true;
    }

    public static void mainActivityOnCreate(Activity activity) {
        CustomerInfo info = UserManager.getInstance(activity).getCurrentUser();
        if (info == null) {
            // No return follows, so the reminder check below still runs on the same call even when
            // a login jump was made.
            NaviEngine.doJumpForwardFinish(activity, new Intent(activity, FC_2138_GskLoginActivity.class));
        }

        // 当天未签到且今天还未提醒过时，弹出签到提醒
        if (PreferenceStore.getBooleanOr(activity, "signinreminder", false) && !TimeUtils.getCurrentDate().equals(PreferenceStore.getString(activity, "signindate"))) {

            // The reminder appears only when the "signinreminder" switch is on, "signindate" is
            // not today and "signinreminderdate" is not today. Writing today's date into
            // "signinreminderdate" afterwards keeps later calls on the same day from showing it
            // again.
            if (!TimeUtils.getCurrentDate().equals(PreferenceStore.getString(activity, "signinreminderdate"))) {
                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                options.title = activity.getString(net.zenvotro.wincrm.R.string.gsk_sign_in_reminder);
                options.message = activity.getString(net.zenvotro.wincrm.R.string.gsk_sign_in_today);
                DialogFactory.createOneButtonDialog(activity, options);

                PreferenceStore.putString(activity, "signinreminderdate", TimeUtils.getCurrentDate());
            }
        }
    }

}
