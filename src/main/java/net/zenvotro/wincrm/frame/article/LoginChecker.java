/*
 * Decides whether a user is logged in and, in the check-or-navigate variants, opens the
 * FC_2132_Login screen when they are not. Every method asks UserManager, requiring an open-id
 * login only on open-id or consumer channels. The check methods return true when logged in and
 * false after starting the login screen.
 */
package net.zenvotro.wincrm.frame.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;

public class LoginChecker
{

    public static boolean checkLoginOrJump(Activity context)
    {
        boolean r = true;

        boolean isNeedOpenId = false;
        // The same channel test appears in all four methods, so a login counts only if it meets
        // that channel's open-id requirement.
        if (ChannelChecks.isOpenIdChannel() || ChannelChecks.isConsumerChannel())
        {
            isNeedOpenId = true;
        }

        if (!UserManager.getInstance(context).isLoggedIn(isNeedOpenId))
        {
            // The login screen is started for a result with request code 21792, so the calling
            // Activity can match that code when the login screen returns.
            NaviEngine.doJumpForwardWithResult(context, new Intent(context,
                    FC_2132_Login.class), 21792);
            r = false;
        }

        return r;
    }

    public static boolean isLoggedIn(Context context)
    {
        boolean isNeedOpenId = false;
        if (ChannelChecks.isOpenIdChannel() || ChannelChecks.isConsumerChannel())
        {
            isNeedOpenId = true;
        }
        return UserManager.getInstance(context).isLoggedIn(isNeedOpenId);
    }

    public static boolean checkLoginOrNavigate(Activity context)
    {
        boolean r = true;

        boolean isNeedOpenId = false;
        if (ChannelChecks.isOpenIdChannel() || ChannelChecks.isConsumerChannel())
        {
            isNeedOpenId = true;
        }

        if (!UserManager.getInstance(context).isLoggedIn(isNeedOpenId))
        {
            // Unlike checkLoginOrJump, this starts the login screen without expecting a result
            // back.
            NaviEngine.doJumpForward(context, new Intent(context,
                    FC_2132_Login.class));
            r = false;
        }

        return r;
    }

    public static boolean isLoggedIn(Activity context)
    {
        boolean isNeedOpenId = false;
        if (ChannelChecks.isOpenIdChannel() || ChannelChecks.isConsumerChannel())
        {
            isNeedOpenId = true;
        }
        return UserManager.getInstance(context).isLoggedIn(isNeedOpenId);
    }
}
