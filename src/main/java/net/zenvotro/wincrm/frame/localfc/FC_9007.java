/*
 * Back handler that finishes the calling activity and returns true, ignoring the tree item.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.localfc.LocalFCBase;

/**
 * 返回
 * 
 *
 */
public class FC_9007 extends LocalFCBase implements LocalFcHandler {

	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		activity.finish();
		return true;
	}
}
