/*
 * Opens an order detail screen for an order id passed from the page. Both entries take the id from
 * the first element of an array: Cordova passes the array directly, and jsbridge passes a JSON
 * string whose "getInterfaceInfo" key holds it. Each then shows a waiting dialog and asks MallApi
 * for M731 responses for the current customer. The shared callback moves to the foreground and
 * hides the dialog. On success it starts a channel-specific order activity with the first
 * response; on error it toasts the server message or a fallback string.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.M731Response;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getOrderInfo extends BaseWebAction {
	private static final String TAG = getOrderInfo.class.getSimpleName();

	private static final String EXTRA_ORDER_INFO = "extra_order_info";

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) throws JSONException {
		getOrderInfo(args);
		return true;
	}

	public void getOrderInfo(JSONArray jasonarray) throws JSONException {
		// A null or empty array does nothing: no dialog and no request.
		if (null != jasonarray && jasonarray.length() >= 1) {
			showProgressDialog();
			// The current user is dereferenced without a check, so this path needs a logged-in
			// user.
			CustomerInfo user = UserManager.getInstance(mActivity).getCurrentUser();
			// The values 7, 1 and 5 are fixed here; the order id is the only query argument taken
			// from the page.
			MallApi.queryM731Responses(mActivity, user.getCustomerId(), 7, 1, 5, jasonarray.getString(0), mProdListCallback);
		}
	}

	public void getOrderInfo(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// The action string must be JSON with a "getInterfaceInfo" array, otherwise JSONException
		// is thrown out of jsbridge.
		JSONArray jasonarray = obj.getJSONArray("getInterfaceInfo");

		if (null != jasonarray && jasonarray.length() >= 1) {
			((ResourceDownloaderBaseActivity) mActivity).showWaitingDialog();

			CustomerInfo user = UserManager.getInstance(mActivity).getCurrentUser();

			MallApi.queryM731Responses(mActivity, user.getCustomerId(), 7, 1, 5, jasonarray.getString(0), mProdListCallback);
		}
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) throws JSONException {
		getOrderInfo(action);
		return true;
	}

	private ResultCallback<List<M731Response>> mProdListCallback = new ResultCallback<List<M731Response>>() {
		@Override
		public void onSuccess(List<M731Response> result, String rawContent) {
			final List<M731Response> products = result;
			new ForegroundTask() {
				@Override
				public void onForeground() {
					hideProgressDialog();
					// A null or empty list only hides the dialog and opens nothing.
					if (null != products && products.size() > 0) {
						M731Response product = products.get(0);
						Intent intent = null;
						try {
							// The activity class is looked up by name at runtime; a missing class
							// is logged and nothing opens.
							if (ChannelChecks.isRetailSaler()) {
								intent = new Intent(mActivity, Class.forName("fenvitra.net.zenvotro.wincrm.frame.fenvitra.activity.RetailDealerOrderInfoActivity"));
							} else if (ChannelChecks.isRetailDealer()) {
								intent = new Intent(mActivity, Class.forName("winretaildealer.net.zenvotro.wincrm.frame.activity.RetailDealerOrderInfoActivity"));
							}
						} catch (ClassNotFoundException e) {
							Logger.timeTraceError(e);
							return;
						}
						// When neither retail channel matches, no screen is opened.
						if (null == intent) {
							return;
						}
						intent.putExtra(EXTRA_ORDER_INFO, product);
						NaviEngine.doJumpForwardWithResult(mActivity, intent, 8215);
					}
				}
			}.start();
		}

		@Override
		public void onError(final int code, final String message, String rawContent) {
			new ForegroundTask() {
				@Override
				public void onForeground() {
					hideProgressDialog();
					// For code 70103 the fallback text is mall_not_conformed, for any other code
					// it is mall_request_error; a non-empty server message is shown instead in
					// both cases.
					if (code == 70103) {
						if (!TextUtils.isEmpty(message)) {
							ToastHelper.showMessage(mActivity, message);
						} else {
							ToastHelper.showMessage(mActivity, R.string.mall_not_conformed);
						}
					} else {
						if (!TextUtils.isEmpty(message)) {
							ToastHelper.showMessage(mActivity, message);
						} else {
							ToastHelper.showMessage(mActivity, R.string.mall_request_error);
						}
					}
				}
			}.start();
		}
	};
}
