/*
 * Reacts to two app broadcasts. "user_state_change" clears the stored user info, forces a logout
 * and opens the login screen with extra "user_state" set to "0". "user_identity_change" copies the
 * "identity" extra onto the current user and stores that user again as JSON.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.component.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.log.Logger;

public class UsBroadcaseReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("user_state_change".equals(action)) {
            // Stored user info is overwritten with an empty string before forceLogout runs.
            UserInfoStore.storeUserInfo(context, "");
            UserManager.getInstance(context).forceLogout(context);
            try {

                // The login class is looked up by name; if it cannot be found, the error is logged
                // and no screen opens.
                Intent loginIntent = new Intent(context, Class.forName("com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity"));
                loginIntent.putExtra("user_state", "0");
                // NEW_TASK is required because a receiver's context is not an Activity.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(loginIntent);

            } catch (ClassNotFoundException e) {
                Logger.timeTraceError(e);
            }
        } else if ("user_identity_change".equals(action)) {
            String identity =  intent.getStringExtra("identity");
            CustomerInfo oldInfo = UserManager.getInstance(context).getCurrentUser();
            // With no logged-in user there is nothing to update, so the identity change is
            // dropped.
            if (oldInfo == null) {
                return;
            }
            oldInfo.setIdentity(identity);
            UserInfoStore.storeUserInfo(context, CustomerInfo.toJsonArray(oldInfo).toString());
        }

    }
}
