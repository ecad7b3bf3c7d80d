/*
 * Handler that opens FC_2240_LogoutActivity through NaviEngine and returns true; it ignores the
 * tree item and leaves the logout itself to that activity.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.content.Intent;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2240_LogoutActivity;

/**
 * 退出
 *
 */
public class FC_2240 extends LocalFCBase implements LocalFcHandler {

    public FC_2240() {
    }

    @Override
    public boolean execute(final Activity activity, TreeItem treeItem) {

        Intent intent = new Intent(activity, FC_2240_LogoutActivity.class);
        NaviEngine.doJumpForward(activity, intent);
        return true;
    }
}
