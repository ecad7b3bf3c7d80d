/*
 * Resource-refresh handler. For the patient, medical, Colar or question channels it asks
 * DownloadManagerHelper to connect to the box. For every other channel it reloads resources, but
 * only when the calling activity is a ResourceDownloaderBaseActivity.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.wincrm.frame.downloadui.DownloadManagerHelper;

/**
 * 刷新资源
 * 
 *
 */
public class FC_9000 extends LocalFCBase implements LocalFcHandler {

	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		if (ChannelChecks.isPatientChannel() || ChannelChecks.isMedicalChannel() || ChannelChecks.isColarChannel() || ChannelChecks.isQuestionChannel()) {
			DownloadManagerHelper.getInstance().connectBox();
		} else {
			// 刷新资源
			if (activity instanceof ResourceDownloaderBaseActivity) {
				((ResourceDownloaderBaseActivity)activity).reloadResource();
			}	
		}
		// Returns true even when neither branch did any work.
		return true;
	}
}
