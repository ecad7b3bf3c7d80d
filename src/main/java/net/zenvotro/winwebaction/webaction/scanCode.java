/*
 * Handles a Cordova call that scans a barcode or QR code and reports the lookup result back to the
 * page. The entry first requires a logged-in user; if there is none, it opens the login screen and
 * stops. Otherwise it stores the first array element as the task id, shows a progress dialog and
 * launches the scanner for a result. When the scanner returns, onActivityResult passes the scanned
 * text to onResult. onResult sends a BarcodeRequest with the customer id, the code and the stored
 * task id, then gives mCordovaCallback a JSON object with an error code and an optional name.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p3xx.BarcodeRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login_FragmentActivity;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class scanCode extends BaseWebAction {

    private static final String TAG = scanCode.class.getSimpleName();
    /**
     * Request code that links the scanner launch in openQRScanner to its result in
     * onActivityResult; both places must use the same value.
     */
    private static final int OPEN_QR_SCANNER_RESULT_CODE = 1003;
    /**
     * Set in scanCode before the scanner opens and read later in onResult, so the same instance
     * must handle both steps; each new call overwrites it.
     */
    private String taskid;

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) throws JSONException {
        // Returns true even when scanCode stops at the login screen, so the call counts as handled
        // either way unless parsing throws.
        scanCode(array);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo,
                            JsBridgeCallback bridgeCallback) {
        // Returns false for every jsbridge call; only the Cordova entry is implemented in this
        // action.
        return false;
    }

    /**
     * 进行扫码
     */

    private void scanCode(JSONArray array) throws JSONException {


        UserManager um = UserManager.getInstance(mActivity);
        // The login check gets true when the EDP or consumer channel is active. If the user is not
        // logged in, the login activity starts and no scan, dialog or callback follows.
        if (!um.isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {
            Intent intent = new Intent(mActivity, FC_2132_Login_FragmentActivity.class);
            mActivity.startActivity(intent);
            return;
        }
        // array.get(0) throws JSONException if the array is empty; the same element is also passed
        // to the scanner as its app name below.
        taskid = array.get(0).toString();

        // The dialog shown here is hidden in onResult, on an empty scan, or in openQRScanner when
        // no scanner intent is available.
        showProgressDialog();
        openQRScanner(array.getString(0), true);


    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        boolean processRet = false;

        do {
            // Only the scanner's request code is consumed; other codes return false. resultCode is
            // not checked, so onResult runs with whatever getScanResult returns.
            if (requestCode == OPEN_QR_SCANNER_RESULT_CODE) {

                String result = WinScannerHelper.getScanResult(data);

                onResult(result);

                processRet = true;
                break;
            }

        } while (false);

        return processRet;
    }

    public void onResult(String result) {

        // A null or empty scan result only hides the dialog; no request is sent and the page gets
        // no object result.
        if (TextUtils.isEmpty(result)) {

            hideProgressDialog();
            return;
        }

        // getCurrentUser() is used directly here; scanCode only reaches the scanner after its
        // login check.
        String customerId = UserManager.getInstance(mActivity)
                .getCurrentUser().getCustomerId();
        String qrcode = result;
        BarcodeRequest request = new BarcodeRequest(mActivity,
                customerId, qrcode, taskid);
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int requestId, ResponseParser parser, String errorMsg) {
                hideProgressDialog();
                JSONObject jsonObject = new JSONObject();
                try {
                    // Error 0 copies the optional name field from the response content, -1 shows
                    // the no-network string, and any other code shows the ErrorCodes message.
                    // errorcode is added in all three cases, e.g. {"errorcode":-1} when offline.
                    if (parser.error == 0) {

                        JSONObject item = new JSONObject(parser.content);

                        if (item.has(NAME)) {
                            jsonObject.put("name",item.getString(NAME));
                        }

                    } else if (parser.error == -1) {
// 错误时，弹出提示语
                        ToastHelper.showMessage(mActivity, R.string.load_acvt_no_nw);
                    } else {
// 错误时，弹出提示语
                        String msg = ErrorCodes.getErrorMessage(parser.error);
                        ToastHelper.showMessage(mActivity, msg);
                    }
                    jsonObject.put("errorcode", parser.error);
                } catch (Exception e) {
                    // A JSON failure is only logged; the callback below still fires with whatever
                    // keys were added before the failure, possibly none.
                    Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                }

                mCordovaCallback.onObjectResult(jsonObject);

            }
        });

        request.send(true);
    }

    /**
     * Key read from the response content; the result is written back under the same literal name.
     */
    private String NAME = "name";

    public void openQRScanner(String appName, boolean debug) {
        // The contenttitle property becomes the scanner's appId; when it is absent, the
        // article_detail string is used.
        String contentTitle = ConfigProperties.getInstance().getProperty("contenttitle");
        if (contentTitle == null) {
            contentTitle = mActivity.getString(R.string.article_detail);
        }
        AdapterSettings settings = new AdapterSettings();
        settings.appName = appName;
        settings.debug = debug;
        settings.enabled = true;
        settings.sandbox = true;
        settings.logEnabled = false;
        settings.appId = contentTitle;


        settings.channels  = new ArrayList<>();
        // With debug on, 1D code types are added: the simple list for the retail saler, retail
        // dealer and SHA-1 password channels, and the full list otherwise. scanCode passes true
        // for debug. QR types are always appended next because enabled was just set true.
        if (settings.debug) {
            if(ChannelChecks.isRetailSalerChannel() || ChannelChecks.isRetailDealerChannel() || ChannelChecks.isSha1PasswordChannel()) {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
            } else {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
            }
        }
        if (settings.enabled) {
            settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
        }
        // A null intent means no scanner can be opened, so the dialog is hidden and the callback
        // finished without any result.
        Intent intent = WinScannerHelper.getIntent(mActivity, settings, 2);
        if (intent == null) {
            hideProgressDialog();
            mCordovaCallback.onFinish();
            return;
        }
        NaviEngine.doJumpForwardWithResult(mActivity, intent,
                OPEN_QR_SCANNER_RESULT_CODE);
        // onFinish runs right after launching, before any scan result arrives; the object result
        // comes later from onResult.
        mCordovaCallback.onFinish();
    }


}
