/*
 * Starts a mall payment from an H5 page. The Cordova path builds a PaymentHelper from five array
 * elements, sets a success action that calls mCordovaCallback.onStart, starts pay2, then calls
 * call.onFinish at once. A result under request code 10 arrives in onActivityResult. "success"
 * calls onStart and shows the success message; "fail" or "cancel" shows the error message.
 * mallPayManager is shared, so onActivityResult relies on a payment having been started first.
 */
package net.zenvotro.winwebaction.webaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.wincrm.frame.mall.api.PaymentHelper;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class toPay extends BaseWebAction {

    private static final String TAG = toPay.class.getSimpleName();
    private static final int BANK_PAY_REUQEST_CODE = 10;
    /**
     * Set for each payment; onActivityResult uses it later to show messages.
     */
    PaymentHelper mallPayManager;

    /**
     * Parses args and reads its "getInterfaceInfo" array; malformed input throws JSONException.
     */
    private void toPay(String arg, JsBridgeCallback call) throws JSONException {
        JSONObject jsonObject = new JSONObject(arg);
        JSONArray jsonArray = jsonObject.getJSONArray("getInterfaceInfo");

    }

    private void toPay(JSONArray arg, WinCordovaCallback call) throws JSONException {
        // The array needs at least five elements, or arg.get throws JSONException before any
        // payment starts.
        mallPayManager = new PaymentHelper(mActivity,arg.get(0).toString(),arg.get(1).toString(),arg.get(2).toString(),arg.get(3).toString(),arg.get(4).toString());
        mallPayManager.setSuccessAction(mRunCordova);
        mallPayManager.pay2();
        // onFinish is called as soon as pay2 returns, before any payment outcome is known.
        call.onFinish();
    }
    /**
     * The success action sends the page the same onStart signal as the "success" branch in
     * onActivityResult.
     */
    private Runnable mRunCordova = new Runnable() {
        @Override
        public void run() {
            mCordovaCallback.onStart();
        }
    };

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        toPay(arg,call);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) throws JSONException {
        toPay(args,call);
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handle = false;
        String result = "";
        // A result with any other request code or a non-OK result code is not handled, so false is
        // returned.
        if (resultCode == Activity.RESULT_OK && requestCode == BANK_PAY_REUQEST_CODE){
            Bundle bundle = data.getExtras();
            result = bundle.getString("pay_result");

            // Any RESULT_OK result under this code counts as handled, even when pay_result matches
            // none of the three strings.
            if ("success".equals(result)) {
                mCordovaCallback.onStart();
                mallPayManager.showMessage(R.string.mall_pay_success);
            } else if ("fail".equals(result) || "cancel".equals(result)) {
                mallPayManager.showMessage(R.string.mall_pay_error);
            }
            handle = true;
        }
        return handle;
    }

}
