/*
 * Subclass of FC_2160_ModifyPassword that keeps its validation and result handling but changes the
 * layout, the change request and the logout route.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.content.Intent;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.wincrm.R;

public class FC_2161_ModifyPasswordEnt extends FC_2160_ModifyPassword{

    @Override
    protected int getLayoutId() {
        return R.layout.wincrm_acvt_mmbr_modify_pwd_layout_dihonet;
    }

    @Override
    protected void modifyPassword(String oldPwd, String newPwd, UserCallback resultListener) {
        // Sends the passwords unhashed through requestChangeAccount, skipping the base colar-mode
        // and hashing routes; replies still reach handleModifyResult.
        userManager.requestChangeAccount(oldPwd, newPwd, this.resultListener);
    }

    /**
     * Skips the base channel routing and always opens LoginActivity after logging out.
     */
    @Override
    protected void logoutAndExit() {
        UserManager.getInstance(this).forceLogout(this);
        MsgCenter.send(this, MsgType.MSG_LOGOUT);
        NaviEngine.doJumpForwardFinish(this, new Intent(this, LoginActivity.class));
    }

}
