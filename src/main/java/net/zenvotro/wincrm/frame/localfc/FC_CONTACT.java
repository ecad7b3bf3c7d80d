/*
 * Contact handler that reads a phone number from the tree item's config and, on the main thread,
 * shows a list dialog built from R.array.dail_or_sms. Choosing item 0 starts a call to the number,
 * and choosing item 1 opens an SMS to it. The dealer and saler channels get the chat_dail title
 * instead of chat_dail_or_sms, but the list and its actions stay the same.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

/**
 * 联系
 * 
 *
 */
public class FC_CONTACT extends LocalFCBase implements LocalFcHandler {

	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		// Read before posting and held in a final local, so the runnable uses the value from the
		// time execute was called.
		final String phoneStr  = treeItem.getConfig().getPhone();
		UtilsThread.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				String title = activity.getString(R.string.chat_dail_or_sms)
						+ ": " + phoneStr;
				if (ChannelChecks.isDealerChannel()
						|| ChannelChecks.isSalerChannel()) {
					title = activity.getString(R.string.chat_dail) + ": "
							+ phoneStr;
				}

				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setItems(R.array.dail_or_sms,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The indexes match positions in R.array.dail_or_sms, and
										// any other index does nothing; ACTION_CALL dials directly
										// and needs the CALL_PHONE permission.
										if (which == 0) {
											Intent intent = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:"
															+ phoneStr));
											NaviEngine.doJumpForward(activity,
													intent);
										} else if (which == 1) {
											Uri uri = Uri.parse("smsto:"
													+ phoneStr);
											Intent it = new Intent(
													Intent.ACTION_SENDTO, uri);
											NaviEngine.doJumpForward(activity,
													it);
										}
									}
								}).create().show();
			}
		});
		
		return true;
	}
}
