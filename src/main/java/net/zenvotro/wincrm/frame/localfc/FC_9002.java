/*
 * Upgrade handler that starts a background upgrade check through UpgradeUtil and returns true
 * immediately, without waiting for the check's result.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.upgrade.UpgradeUtil;
import net.zenvotro.winbase.localfc.LocalFCBase;

/**
 * 系统升级
 * 
 *
 */
public class FC_9002 extends LocalFCBase implements LocalFcHandler {

	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		new UpgradeUtil(activity).checkUpgradeInBg();
		return true;
	}
}
