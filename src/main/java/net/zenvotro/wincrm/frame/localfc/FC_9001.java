/*
 * Share handler that opens ShareListActivity for content sharing. When the tree item's fc code is
 * FC_SNAPSHOT, it first saves a screenshot through TitleBarView.saveScreenshot to print_screen.png
 * in the images directory and passes that path. For any other item it passes the item's configured
 * description as the share text.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;

/**
 * 分享
 * 
 *
 */
public class FC_9001 extends LocalFCBase implements LocalFcHandler {
	
	private File getPrintScreenFile() {
		return new File(StoragePaths.imagesDir, "print_screen.png");
	}

	@Override
	public boolean execute(final Activity activity, final TreeItem treeItem) {
		Intent mIntent = new Intent(activity, ShareListActivity.class);
		mIntent.putExtra("isRequest392", false);
		mIntent.putExtra("sharetype", "content");
		if ("FC_SNAPSHOT".equals(treeItem.getFcCode())) {
			// findViewById returns null when the current layout has no title_bar view.
			TitleBarView titleBar = (TitleBarView) activity
					.findViewById(R.id.title_bar);
			TitleBarView.saveScreenshot(activity, titleBar, getPrintScreenFile());
			mIntent.putExtra("imgPath", StoragePaths.imagesDir + "print_screen.png");
		} else {
			// Requires the tree item to carry a config, whose description becomes the text to
			// share.
			mIntent.putExtra("sharecontent", treeItem.getConfig()
					.getDesc());
		}
		NaviEngine.doJumpForward(activity, mIntent);
		return true;
	}
}
