/*
 * Looks up a barcode taken from the first script argument and reports the matching name back to
 * the Cordova page. The cordova entry shows a progress dialog, sends a BarcodeRequest and returns
 * true at once. The listener later hides the dialog. It copies the "name" field on success, or
 * toasts a network or coded error otherwise, and then hands a JSON object to mCordovaCallback;
 * that object is empty when no name was read.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.p3xx.BarcodeRequest;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fetchScanInfo extends BaseWebAction {
	private static final String TAG = fetchScanInfo.class.getSimpleName();

	private String NAME = "name";

	private void fetchScanInfo(JSONArray jasonarray) throws JSONException {
		showProgressDialog();
		// Only index 0 is read; an empty array makes get throw JSONException out of cordova.
		String barcode = jasonarray.get(0).toString();
		BarcodeRequest barcodeRequest = new BarcodeRequest(mActivity, "", "", barcode);
		barcodeRequest.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(int code, ResponseParser result, String reserved) {
				hideProgressDialog();
				JSONObject obj = new JSONObject();
				try {
					// Error 0 is success and content holds a JSON document; -1 is handled as no
					// network, and any other code is turned into a message by ErrorCodes.
					if (result.error == 0) {
						JSONObject object = new JSONObject(result.content);
						if (object.has(NAME)) {
							obj.put("name", object.getString(NAME));
						}
					} else if (result.error == -1) {
						ToastHelper.showMessage(mActivity, R.string.load_acvt_no_nw);
					} else {
						String msg = ErrorCodes.getErrorMessage(result.error);
						ToastHelper.showMessage(mActivity, msg);
					}
				} catch (Exception e) {
					// A content parse failure is only logged, so the page still receives whatever
					// the object holds so far.
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				// Reached on every path through the listener, e.g. the page gets {} on a network
				// error or {"name": "..."} on a hit.
				mCordovaCallback.onObjectResult(obj);
			}
		});
		barcodeRequest.send(true);
		return;
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) throws JSONException {
		fetchScanInfo(args);
		return true;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) {
		// This action only handles Cordova calls; the jsbridge entry reports false.
		return false;
	}
}
