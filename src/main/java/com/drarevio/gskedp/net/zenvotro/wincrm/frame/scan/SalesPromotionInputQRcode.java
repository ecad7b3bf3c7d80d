/*
 * Lets the user type a product QR code by hand for the sales activity passed in the launching
 * intent. The code is checked locally with CodeValidator against the activity's category. If it
 * passes and ScanRecordDao does not already hold it, it is sent to the server through
 * CrmProtocolManager.queryUserPoint. The server reply decides which dialog appears and whether a
 * scan record is stored; a failed delivery stores the code with status -1 and queues it with
 * UserPointSync. Every result goes through showResultDialog, which posts to the main thread and
 * closes the loading indicator that the confirm button opens first.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.CrmProtocolManager;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.winscanner.application.scan.CodeValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品二维码-手动输入
 */
public class SalesPromotionInputQRcode extends ResourceDownloaderBaseActivity {

    private Button confirmButton;
    private EditText qrInput;

    private ProdDetail acvtData;
    private String activityCode;

    private ScanRecordDao scanRecordStore;

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winscanner_acvt_scan_input_layout);

        confirmButton = (Button) findViewById(R.id.okBT);
        qrInput = (EditText) findViewById(R.id.inputQrET);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WinStatUtils.addEvent(activity, "FC_SalesActivitiesInputConfirmClick", activity.getString(R.string.ok));

                // The loading indicator is shown before validation; every outcome below, including
                // empty input, reaches showResultDialog, which dismisses it.
                showLoadingById(R.string.scan_sucess_checking);
                String qrcode = qrInput.getText().toString().trim();
                if (TextUtils.isEmpty(qrcode)) {
                    showResourceMessage(R.string.scan_qrcard_notempty, true);
                } else {
                    // A return of 0 means the code fits activityCode; any other value shows
                    // scan_fail_msg without a network request or a local record.
                    switch (CodeValidator.checkCode(activityCode, qrcode)) {
                        case 0:
                            submitCode(qrcode);
                            // Clearing the field right after submitCode does not affect the
                            // request, because submitCode already holds the code string.
                            qrInput.getEditableText().clear();
                            break;
                        default:
                            showResourceMessage(R.string.scan_fail_msg, true);
                    }
                }
            }
        });

        // Expects a Bundle under "bundledata" with the ProdDetail under "acvt", the layout
        // SalesPromotionScanAcvivity builds; its category becomes activityCode, which every manual
        // entry is validated against.
        acvtData = (ProdDetail) getIntent().getBundleExtra("bundledata").get("acvt");
        activityCode = acvtData.getCategory();

        autoLoad = false;
        scanRecordStore = ScanRecordDao.getInstance(activity);
        setPageInfoWithExtra("FC_SalesActivitiesInput",
                null, null, getString(R.string.userbehavior_saleprominputqr));
    }

    /**
     * Looks up the string resource and shows it; toMsgDetail true gives the single-button dialog,
     * false gives the dialog with a button to the record details.
     */
    private void showResourceMessage(int rid, boolean toMsgDetail) {
        showResultDialog(getString(rid), toMsgDetail);
    }

    private void submitCode(final String code) {
        // A code already stored locally is reported as scan_sucess_already_exist and no request is
        // sent.
        if (!scanRecordStore.existsByCode(code)) {
            //本地符合条件则走网络验证
            String uid = "";
            String phone = "";

            // If the current user cannot be read, the exception is logged, uid and phone stay
            // empty strings, and the request is still sent. The phone falls back to getMobile when
            // getPhone is empty.
            try {
                uid = UserManager.getInstance(activity).getCurrentUser().getUserId();
                phone = UserManager.getInstance(activity).getCurrentUser().getPhone();
                phone = TextUtils.isEmpty(phone) ? UserManager.getInstance(activity).getCurrentUser().getMobile() : phone;
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }
            final M429UserPoint param = new M429UserPoint("1", code, acvtData.getName(), uid, phone, acvtData.getCode(), acvtData.getTag());
            CrmProtocolManager.getInstance(activity).queryUserPoint(param, new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int result, ResponseParser response, String cookie) {
                    if (response.error == 0) {
                        // -100 marks a reply that could not be parsed; it matches none of the
                        // handled statuses, so it falls through to scan_bad_fail_msg and no record
                        // is saved.
                        int status = -100;
                        String bonus = getString(R.string.default_null_content);
                        try {
                            JSONObject object = new JSONObject(response.content);
                            JSONArray out = object.getJSONArray("items");
                            // Only the last entry of items is read. For items
                            // [{status:1},{status:0,standard:"10"}] status becomes 0 and bonus
                            // becomes "10". An empty array gives index -1, getJSONObject throws,
                            // and the defaults stay.
                            status = out.getJSONObject(out.length() - 1).optInt("status");
                            bonus = out.getJSONObject(out.length() - 1).optString("standard");
                        } catch (Exception e) {
                            Logger.timeTraceError(e);
                        }

                        if (status == 0) {
                            showResultDialog(String.format(getString(R.string.scan_success_with_spec),
                                    bonus), false);
                        } else if (status == 3) {
                            showResourceMessage(R.string.scan_sucess_already_exist, true);
                        } else if (status == 5) {
                            showResourceMessage(R.string.scan_fail_msg, true);
                        } else {
                            showResourceMessage(R.string.scan_bad_fail_msg, false);
                        }
                        // Only statuses 0 and 3 are stored, with the status as text; 5 and every
                        // other value show a message but leave no record.
                        if (status == 0 || status == 3) {
                            scanRecordStore.saveRecord(acvtData.getCode(), acvtData.getCategory(), code, String.valueOf(status));
                        }

                    } else if (response.error == 42902 ||
                            response.error == 42903 ||
                            response.error == 42904 ||
                            response.error == 42905 ||
                            response.error == 42906) {
                        // These five server error codes show scan_bad_fail_msg and, unlike other
                        // failures, neither save a record nor queue the point.
                        showResourceMessage(R.string.scan_bad_fail_msg, false);
                    } else {

                        // Any other non-zero error is treated as a failed delivery: the code is
                        // saved with status -1 and the request parameters are handed to
                        // UserPointSync.addPoint.
                        showResourceMessage(R.string.scan_net_error, false);
                        scanRecordStore.saveRecord(acvtData.getCode(), acvtData.getCategory(), code, String.valueOf(-1));
                        UserPointSync.addPoint(param);
                    }
                }
            });
        } else {
            showResourceMessage(R.string.scan_sucess_already_exist, true);
        }
    }

    /**
     * Posts to the main handler so it can be called from the protocol callback as well as from a
     * click; empty content only dismisses the loading indicator. With canLoadActionDetail true it
     * shows a one-button scrollable dialog and returns. Otherwise it shows a non-cancelable dialog
     * whose negative button opens FC_ScanRecordDetailsActivity for this activity's code and name,
     * with request code 2013.
     */
    private void showResultDialog(final String content, final boolean canLoadActionDetail) {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                if (!TextUtils.isEmpty(content)) {
                    if (canLoadActionDetail) {
                        final DialogFactory.OneButtonOptions dlgOpt = new DialogFactory.OneButtonOptions();
                        dlgOpt.title = getString(R.string.gsk_tishi);
                        dlgOpt.style = DialogFactory.OneButtonStyle.SCROLLABLE_MSG;
                        dlgOpt.message = content;
                        dlgOpt.cancelOnTouchOutside = false;
                        DialogFactory.createOneButtonDialog(activity, dlgOpt);
                        return ;
                    }
                    DialogFactory.MessageOptions messageOptions = new DialogFactory.MessageOptions();

                    messageOptions.title = getString(R.string.alert_title);
                    messageOptions.message = content;
                    messageOptions.positiveText = getString(R.string.scan_sucess_contine);
                    messageOptions.negativeText = getString(R.string.scan_sucess_see);
                    messageOptions.cancelable = false;
                    messageOptions.negativeCallback = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, FC_ScanRecordDetailsActivity.class);
                            intent.putExtra("key", acvtData.getCode());
                            intent.putExtra("value", acvtData.getName());
                            NaviEngine.doJumpForwardWithResult(activity, intent, 2013);
                        }
                    };
                    DialogFactory.buildMessageDialog(activity, messageOptions);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        initTitleBar();
    }

    /**
     * Runs from onResume, so the title bar is set again each time the screen comes back to the
     * front; back goes through NaviEngine.doJumpBack.
     */
    private void initTitleBar() {
        titleBar.setTitle(getString(R.string.scan_qrcard_hand));
        titleBar.setBackTitle(getString(R.string.back));
        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(SalesPromotionInputQRcode.this);
            }
        });
    }
}
