/*
 * Queries a coupon's status for a web page and replies with a status/count/leftCount object. The
 * cordova entry reads a content id and a token flag from the arguments and defaults both to empty
 * strings. getcouponstatus then either sends a CouponRequest or, when the flag is not "1" and the
 * user is not logged in, opens the login screen instead. On success the three result texts are
 * joined with "@", and onResult splits them back into JSON for mCordovaCallback. Errors only show
 * a toast, so the page gets no reply on those paths.
 */
package net.zenvotro.winwebaction.webaction;

import android.text.TextUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p3xx.CouponRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getCouponStatus extends BaseWebAction {
	private static final String TAG = getCouponStatus.class.getSimpleName();

	private void getCouponStatus(JSONArray jasonarray) throws JSONException {
		String contentid = null;
		String newtoken = null;

		// Both values are read only when at least two elements exist; a single-element array
		// leaves both empty, not just the token.
		if (jasonarray != null && jasonarray.length() > 1) {
			contentid = jasonarray.get(0).toString();
			newtoken = jasonarray.get(1).toString();
		}

		if (null == contentid) {
			contentid = "";
		}

		if (null == newtoken) {
			newtoken = "";
		}
		getcouponstatus(contentid, newtoken);

	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) throws JSONException {
		getCouponStatus(args);
		return true;
	}

	/**
	 * 获取优惠券信息
	 */
	public void getcouponstatus(String urlParm, String newToken) {
		// cus may be null here; the request then carries a null customer id, which happens on the
		// new-token path without a login.
		CustomerInfo cus = UserManager.getInstance(mActivity).getCurrentUser();
		//如果为新token，不用登录也能领取优惠券
		if (TextUtils.equals("1", newToken)
				|| UserManager.getInstance(mActivity).isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {
			// Reached when newToken is exactly "1" or the user is logged in; the login check
			// receives true when the channel is EDP or consumer.
			final CouponRequest couponRequest = new CouponRequest(urlParm, newToken,
					(cus == null) ? null : cus.getCustomerId());
			couponRequest.setListener(new BaseRequest.ProtocolListener() {
				@Override
				public void onProtocolResult(int code, ResponseParser netResult, String rawContent) {

					if (netResult.error == 0) {
						// The three texts travel as one "@"-joined string, e.g. "1@5@3" becomes
						// status 1, count 5 and leftCount 3 in onResult.
						String result = couponRequest.getResult().firstText + "@" + couponRequest.getResult().secondText + "@"
								+ couponRequest.getResult().thirdText;
						onResult(result);
					} else if (netResult.error == -1) {
						ToastHelper.showMessage(mActivity, R.string.load_acvt_no_nw);
					} else {
						String msg = ErrorCodes.getErrorMessage(netResult.error);
						if (!TextUtils.isEmpty(msg)) {
							ToastHelper.showMessage(mActivity, msg);
						}
					}

				}

			});
			couponRequest.send(true);
		} else {
			// Without a login and without a new token no request is sent, and the page receives no
			// callback.
			NaviEngine.doJumpToLogin(mActivity, 0);
		}
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) {
		return false;
	}

	public void onResult(String result) {
		JSONObject obj = new JSONObject();
		try {
			// A limit of -1 keeps trailing empty fields, so "1@@" still yields three elements.
			String[] results = result.split("@", -1);
			obj.put("status", results[0]);
			obj.put("count", results[1]);
			obj.put("leftCount", results[2]);
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		mCordovaCallback.onObjectResult(obj);
	}
}
