/*
 * Launches the external scanner as soon as the screen is created and turns a scanned product QR
 * code into a jump to matching local content. onActivityResult posts the scan text to the main
 * thread, where handleScanResult strips any "?i=" prefix and decodes it, first with the
 * group-specific scheme id and then with the plain one. The decoded company and type form a
 * product code that is matched against the config of every stored tree code. On a match the
 * activity jumps there and finishes, and a user point is sent; otherwise a toast names the
 * unsupported product code.
 */
package net.zenvotro.winscanner.application.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.DetailHolder;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winscanner.R;

import org.json.JSONException;

/**
 * @Description: 扫描二维码界面
 */
public class FCX005ScanQRcode extends ResourceDownloaderBaseActivity {
    /**
     * Used as the first argument of the trace logs written when a tree code cannot be loaded.
     */
    private static final String TAG = FCX005ScanQRcode.class.getSimpleName();

    private void handleScanResult(String result) {
        boolean isNewSpec = false;
        // 处理扫码结果
        if (null != result) {
            final String flag = "?i=";
            int index = result.indexOf(flag);
            if (index >= 0) {
                result = result.substring(index + flag.length());
                isNewSpec = true;
            }
        }
        // The success text is set and its view hidden before decoding, so a decode failure only
        // adds a toast and a scan_failed text on the hidden view.
        showScanMessage(R.string.scan_success);
        setVisibilityById(R.id.scan_text, View.GONE);
        // The group-specific scheme is tried first. Plain "zenvotro" at the fallback below is
        // used only when this one fails to decode.
        final String customSchemeId = getString(ResourceIds.getStringId("group_name")) + "zenvotro";
        CodeDecoder.CodeHeader decodeResult = CodeDecoder.decode(result, customSchemeId, isNewSpec);

        if (null == decodeResult) {
            decodeResult = CodeDecoder.decode(result, "zenvotro", isNewSpec);
            if (null == decodeResult) {
                ToastHelper.showMessage(FCX005ScanQRcode.this, R.string.decode_failed);
                showScanFailed();
                return;
            }
        }

        showWaitingDialog();
        // The casts make company and type print as decimal numbers: company 3 and type 12 give
        // "3_12", which is also the statistics value and the key matched against getProdCode.
        final String productCode = (int) decodeResult.company + "_" + (int) decodeResult.type;
        WinStatUtils.addEvent(FCX005ScanQRcode.this, "FC-X005-PRODUCT", productCode);

        // 查询这个产品码对应的treecode
        List<String> allTreeCodes = new ContentDao().getAllTreecodes();

        // 这个 variable 是 null 或者找到的 treeCode
        String hasProductTreeCode = null;
        for (String treeCode : allTreeCodes) {
            try {
                TreeItem treeItem = TreeItem.getOrLoad(treeCode);
                ResourceNode config = treeItem.getConfig();
                if (TextUtils.equals(productCode, config.getProdCode())) {
                    hasProductTreeCode = treeCode;
                    break;
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            }
        }

        // isEmpty covers both null (no match) and an empty tree code.
        if (!TextUtils.isEmpty(hasProductTreeCode)) {
            NaviTreecodeJump jump = new NaviTreecodeJump(this);
            // The jump finishes this activity; the point request below is still built and sent
            // afterwards.
            jump.doJumpAndFinish(this, hasProductTreeCode);

            final String codeResult = result;
            // Example: company 3, type 12, serial 7 and payload "ABC" give "3_12_7_ABC". Here
            // result is the payload after stripping, not the raw scan.
            final String retPoint = (int) decodeResult.company + "_" + (int) decodeResult.type + "_" + decodeResult.serial + "_" + result;
            UserManager um = UserManager.getInstance(AppContext.getContext());
            CustomerInfo customer = um.getCurrentUser();
            // With no current user the point is still sent, with an empty customer id.
            String customerId = "";
            if (null != customer) {
                customerId = customer.getCustomerId();
            }

            final M429UserPoint point = new M429UserPoint("1", retPoint, "", customerId);
            final UserPointRequest request = new UserPointRequest();
            request.addPoint(point);
            // If the response carries no detail, the same point object is passed to
            // UserPointSync.addPoint. That is why the point is final and captured by the listener.
            request.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int code, ResponseParser parser, String body) {
                    DetailHolder detail = request.getPointsData();
                    Logger.debug("upload scan result ", codeResult + detail.hasDetail);
                    if (!detail.hasDetail) {
                        UserPointSync.addPoint(point);
                    }
                }
            });
            request.send(true);
        } else {
            // Closes the loading UI before the toast, because this branch neither jumps nor
            // finishes the activity.
            dismissLoading();
            ToastHelper.showMessage(getApplicationContext(),
                "not support online mode for this product:" + productCode);
        }
    }

    private void showScanFailed() {
        showScanMessage(R.string.scan_failed);
    }

    private void showScanMessage(int messageId) {
        setTextFromResource(R.id.scan_text, messageId);
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // 100 is the request code used when the scanner is launched in onCreate.
        if (requestCode == 100) {
            // The event is logged for every return from the scanner, whether or not it succeeded.
            WinStatUtils.addEvent(FCX005ScanQRcode.this, "FC_X005-Scan", getString(R.string.scan_fc));

            if (resultCode == Activity.RESULT_OK) {

                // Handling is posted to the main thread queue, so it runs after this callback
                // returns. data is final so the runnable can read it.
                ThreadUtils.postMain(new Runnable() {
                    @Override
                    public void run() {
                        String result =
                                WinScannerHelper.getScanResult(data);
                        Logger.debug("scan code", result);

                        if (TextUtils.isEmpty(result)) {
                            showScanFailed();
                        } else {
                            handleScanResult(result);
                        }
                    }

                });
            } else {
                showScanFailed();
            }
        }

        // The base class gets every result, including this one, after the handling above is
        // scheduled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.winscanner_acvt_scan_begin);

        // The scan is started without any user action, so this start message is what shows behind
        // the scanner.
        showScanMessage(R.string.scan_start);

        WinStatUtils.addEvent(FCX005ScanQRcode.this, "FC_X005-Scan", getString(R.string.scan_fc));
        // With debug false and enabled true, the channel list ends up holding only the QR code
        // types.
        AdapterSettings settings = new AdapterSettings();
        settings.enabled = true;
        settings.debug = false;
        settings.appName = "";
        settings.logEnabled = false;
        // The scanner's app id is taken from this screen's title bar text.
        String appId = titleBar.getCenterTitle();
        settings.appId = appId;
        settings.sandbox = true;
        settings.channels = new ArrayList<>();

        if (settings.debug) {
            if (ChannelChecks.isFenviTra() || ChannelChecks.isWinRetailDealer() || ChannelChecks.isAiyingshi()) {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
            } else {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
            }
        }

        if (settings.enabled) {
            settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
        }

        Intent intent = WinScannerHelper.getIntent(this, settings, 2);
        // If no intent is returned, nothing is launched and the screen stays on the start message.
        if (null != intent) {
            NaviEngine.doJumpForwardWithResult(FCX005ScanQRcode.this, intent, 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any loading UI still open from handleScanResult before the activity is torn down.
        dismissLoading();
        super.onDestroy();
    }
}
