/*
 * Check-in handler that sends a customer query for the current user's mobile number and reports
 * the outcome in a dialog. execute builds the listener, sends the request and returns true without
 * waiting for it. On error 0 the listener shows a success dialog whose positive button opens the
 * score-query screen; on any other code it shows a one-button failure notice.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.content.Intent;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.CustomerQueryRequest;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2300_QueryScore;

/**
 * 签到
 * 
 */
public class FC_2180 extends LocalFCBase implements LocalFcHandler {

	public FC_2180() {

	}

	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		ProtocolListener protocolListener = new ProtocolListener() {
			@Override
			public void onProtocolResult(int type, ResponseParser resParser,
					String resDescription) {
				// Every non-zero error code, whatever its value, is treated as a failed check-in.
				if (resParser.error == 0) {
					String info = activity.getString(R.string.checkin_success);
					String query = activity.getString(R.string.query);
					MessageOptions options = new MessageOptions();
					options.message = info;
					options.positiveText = query;
					options.positiveCallback = new Runnable() {
						@Override
						public void run() {
							Intent intentScoreQuery = new Intent(activity,
									FC_2300_QueryScore.class);
							// The extra argument 1 is forwarded unchanged to
							// NaviEngine.doJumpForward.
							NaviEngine.doJumpForward(activity, intentScoreQuery,
									1);
						}
					};
					
					DialogFactory.createMessageDialog(activity, options);
				} else {
					OneButtonOptions oneBtnOptions = new OneButtonOptions();
					oneBtnOptions.message = activity
							.getString(R.string.checkin_failed);
					DialogFactory.createOneButtonDialog(activity, oneBtnOptions);
				}
			}
		};
		UserManager um = UserManager.getInstance(activity);
		// Requires a logged-in user, because the result of getCurrentUser is used directly to read
		// the mobile number.
		String mobile = um.getCurrentUser().getMobile();

		CustomerQueryRequest customerRequest = new CustomerQueryRequest(activity, mobile);
		customerRequest.setListener(protocolListener);
		customerRequest.send(true);
		return true;
	}
}
