/*
 * Shows a logout confirmation dialog as soon as the activity is created; the dialog is its whole
 * UI. Confirming clears the "login"/"settings" PrefStore, forces logout, broadcasts MSG_LOGOUT and
 * replaces this screen with LoginActivity. Cancelling by button or back just finishes the
 * activity.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.storage.PrefStore;
import net.zenvotro.wincrm.R;

public class FC_2240_LogoutActivity extends WinStatBaseActivity {
    /**
     * Opened in onCreate and committed in onDestroy; logout() only clears it, so the clearing is
     * committed when the activity is destroyed.
     */
    private PrefStore prefStore;

    /**
     * Stored login settings are cleared before the session ends, then this screen is finished into
     * LoginActivity.
     */
    private void logout() {
        prefStore.clear();

        UserManager.getInstance(this).forceLogout(this);
        MsgCenter.send(this, MsgType.MSG_LOGOUT);

        NaviEngine.doJumpForwardFinish(this, new Intent(this, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageInfoWithExtra("FC_2240", null, null, getString(R.string.logout));

        prefStore = new PrefStore(this, "login", "settings");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                logout();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Finishing without calling logout leaves the session and stored settings in
                // place.
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                dialog.dismiss();
                finish();
            }
        });

        builder.setMessage(getString(R.string.logout_confirm_msg));
        builder.setTitle(R.string.logout);
        builder.setCancelable(true);
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Commit runs on every close, whether or not logout cleared the store.
        prefStore.commit();
        super.onDestroy();
    }
}
