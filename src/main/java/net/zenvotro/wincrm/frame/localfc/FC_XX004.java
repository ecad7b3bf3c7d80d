/*
 * Handler that checks the rfshxl_show_question preference before acting. When the preference is
 * not false, it sends a DeviceInfoRequest and, on success, jumps to the tree code named in the
 * response. When the preference is false, it shows a one-button repeat_commit notice instead.
 * Request errors become toasts, and the progress helpers act on mAcvt's UI thread with one static
 * LoadingDialog.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.text.TextUtils;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.common.DeviceInfoRequest;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.dialog.LoadingDialog;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_XX004 extends LocalFCBase implements LocalFcHandler {

	private String treeCode;
	private Activity mAcvt;
	/**
	 * Static, so every instance of this class shares the one loading dialog.
	 */
	private static LoadingDialog mProgressDialog;

	@Override
	public boolean execute(final Activity activity, TreeItem treeItem) {
		
		// The default is true, so a missing preference sends the request.
		boolean isShowDialog = Preferences.getBoolean(activity,
				"rfshxl_show_question", true);
		if (!isShowDialog) {
			OneButtonOptions option = new OneButtonOptions();
			option.title = activity.getString(R.string.notice);
			option.message = activity.getString(R.string.repeat_commit);
			option.buttonText = activity.getString(R.string.confirm);

			DialogFactory.createOneButtonDialog(activity, option);
			Logger.timeTraceInMain(new String[0]);
		} else { // 如果从来没有被回答过

			DeviceInfoRequest req = new DeviceInfoRequest(
					activity, "userid");
			ProtocolListener listener = new ProtocolListener() {

				@Override
				public void onProtocolResult(int type, ResponseParser resParser,
						String resDescription) {
					if (resParser.error == 0) {
						try {
							JSONObject obj = new JSONObject(resParser.content);
							// getString throws JSONException when treeCode is absent, and the
							// catch prints the trace and stops there. An empty value skips the
							// jump.
							treeCode = obj.getString("treeCode");
							if (!"".equals(treeCode)) {
								new NaviTreecodeJump(activity).doJump(treeCode);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (resParser.error == -1) {
						
						// Error -1 is reported with the load_acvt_no_nw text.
						ToastHelper.showMessage(activity, R.string.load_acvt_no_nw);
					} else {
						String msg = ErrorCodes
								.getErrorMessage(resParser.error);
						// Falls back to mall_request_error when the code maps to no message.
						if (TextUtils.isEmpty(msg)) {
							ToastHelper.showMessage(activity, R.string.mall_request_error);
						} else {
							ToastHelper.showMessage(activity, msg);
						}
					}
				}
			};

			req.setListener(listener);
			req.send(true);
		}

		return true;
	}

	public void hideProgressDialog() {
		mAcvt.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Skips dismissal once the activity is finishing; the reference is cleared only
				// when a showing dialog was actually dismissed.
				if (mAcvt != null && !mAcvt.isFinishing()) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			}
		});
	}

	public void showProgressDialog() {
		mAcvt.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog == null) {
					Activity parent = mAcvt;
					// Walks up to the top-most parent activity so the dialog attaches to the
					// outermost window rather than to an embedded child activity.
					while (parent.getParent() != null) {
						parent = parent.getParent();
					}
					int start_activity_waiting = ResourceIds
							.getStringId("start_activity_waiting");
					// A string id of 0 is treated as missing, and the dialog is then built with
					// empty title and message strings.
					if (start_activity_waiting != 0) {
						mProgressDialog = new LoadingDialog(parent, 0,
								start_activity_waiting);
					} else {
						mProgressDialog = new LoadingDialog(parent, "", "");
					}

				}

				if (!mProgressDialog.isShowing()) {
					// Any exception from show is logged and otherwise ignored.
					try {
						mProgressDialog.show();
					} catch (Exception e) {
						Logger.timeTraceArgs(new String[] { e.getMessage() });
					}
				}
			}
		});
	}
}
