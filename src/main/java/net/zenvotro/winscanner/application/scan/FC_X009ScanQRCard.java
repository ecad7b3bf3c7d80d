/*
 * Opens a scanner as soon as the activity is created and sends the scanned text as a point claim
 * through UserPointRequest. It then shows either a success panel with earned points, total points
 * and coupon rows, or an error panel. Control runs from startScan to onActivityResult with request
 * code 100600, then to handleResult, whose listener fills mScore, mTotalScore and mCoupons before
 * it calls showState. showState is the only place the two panels change visibility, and it reads
 * those fields, so they must be set before SUC is shown. The error panel's button restarts the
 * scan, and the success panel's button jumps to the page's tree code and finishes.
 */
package net.zenvotro.winscanner.application.scan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.DetailHolder;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.Base64Utils;
import net.zenvotro.winscanner.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_X009ScanQRCard extends ResourceDownloaderBaseActivity {
    private static final String TAG = FC_X009ScanQRCard.class.getSimpleName();
    /**
     * Kept as a field because the listener reads getPointsData from this same request after the
     * response arrives.
     */
    private UserPointRequest mRequest;//用于提交获取积分的request
    private TextView mScoreText;
    private TextView mTotalScoreText;
    private RelativeLayout mSuccessTipsLayout;
    private RelativeLayout mErrorTipsLayout;
    private Button mSuccessConfirmBtn;
    private Button mFailedConfirmBtn;
    /**
     * Set from the first response detail just before showState(SUC) reads them for display.
     */
    private String mScore;
    private String mTotalScore;
    private TextView mCouponTopTipText;
    private TextView mCouponTipText;
    private LinearLayout mCouponListLayout;
    //优惠券列表
    private JSONArray mCoupons;
    private M429UserPoint mPoint;
    /**
     * Static switch read by handleResult to decide whether the scanned text is decoded before it
     * is sent.
     */
    private static boolean ENCODING = false;

    //handle qrcode result
    private void handleResult(String result) {
        try {
            // The customer id is optional: with no current user, an empty string is sent in its
            // place.
            CustomerInfo cw = UserManager.getInstance(AppContext.getContext())
                    .getCurrentUser();
            // With ENCODING set, the scanned text is first replaced by its Base64-decoded string.
            // Otherwise the raw text is used, and both branches build the same M429UserPoint with
            // a fixed first argument of "1".
            if(ENCODING)
            {
                result = Base64Utils.decodeBase64ToString(result.getBytes());
                mPoint = new M429UserPoint("1", result, "", cw != null ? cw.getCustomerId() : "");
            }
            else
            {
                mPoint = new M429UserPoint("1", result, "", cw != null ? cw.getCustomerId() : "");
            }

            mRequest = new UserPointRequest();
            // Each request carries one point entry. send(true) at the end starts the call, and the
            // listener below handles the reply.
            mRequest.addPoint(mPoint);
            mRequest
                    .setListener(new BaseRequest.ProtocolListener() {
                        @Override
                        public void onProtocolResult(
                                int protocolType,
                                ResponseParser response, String result) {
                            // A null response returns without changing state, so the layouts stay
                            // hidden as startScan left them.
                            if (response == null) {
                                return;
                            }
                            DetailHolder detailHolder = mRequest
                                    .getPointsData();
                            int error = response.error;
                            // Success needs error 0 and at least one detail. Error 0 with no
                            // details still shows the error panel.
                            if (error == 0) {
                                //成功返回，解析积分
                                if (detailHolder.hasDetail
                                        && detailHolder.details != null && detailHolder.details.size() > 0) {
                                    // Only the first detail is read. For example, points "20" and
                                    // totalPoints "150" are later shown as "20积分" and "150积分".
                                    mScore = detailHolder.details.get(0).points;
                                    mTotalScore = detailHolder.details.get(0).totalPoints;
                                    //解析优惠券
                                    try {
                                        // Coupons come from the raw response body rather than the
                                        // parsed detail, at content.items[0].couponDetail. If
                                        // items is present but empty, items.get(0) throws a
                                        // JSONException, which is caught below.
                                        JSONObject jo = new JSONObject(response.content);
                                        if (jo.has("items")) {
                                            JSONArray items = (JSONArray) jo.get("items");
                                            jo = (JSONObject) items.get(0);
                                            if(jo.has("couponDetail")){
                                                mCoupons = jo.getJSONArray("couponDetail");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A malformed coupon section does not spoil the points:
                                        // the coupons are dropped and the success panel is still
                                        // shown without them.
                                        Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                                        mCoupons = null;
                                    }
                                    showState(ScanState.SUC);
                                } else {
                                    showState(ScanState.ERR);
                                }
                            } else {
                                // A non-zero error is looked up in ErrorCodes, falling back to the
                                // callback's result string. Either way the error panel is shown
                                // and the message itself is not put on screen here.
                                String errMesg = ErrorCodes.getErrorMessage(FC_X009ScanQRCard.this, error);
                                if (TextUtils.isEmpty(errMesg))
                                {
                                    errMesg = result;
                                }
                                if (!TextUtils.isEmpty(errMesg)) {
                                    showState(ScanState.ERR);
                                } else {
                                    showState(ScanState.ERR);
                                }
                            }
                        }
                    });
            mRequest.send(true);
        } catch (Exception e) {
            Logger.timeTraceError(e);
            showState(ScanState.ERR);
        }
    }

    //页面切换
    private void showState(final ScanState state) {
        // runOnUiThread lets both the request listener and lifecycle code call this method; when
        // already on the UI thread, the block runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    // CLEAR hides both panels while the scanner is open or a retry begins.
                    case CLEAR:
                        mErrorTipsLayout.setVisibility(View.GONE);
                        mSuccessTipsLayout.setVisibility(View.GONE);
                        break;
                    case SUC:
                        mErrorTipsLayout.setVisibility(View.GONE);
                        mSuccessTipsLayout.setVisibility(View.VISIBLE);
                        mScoreText.setText(mScore + "积分");
                        mTotalScoreText.setText(mTotalScore + "积分");
                        //如果优惠券缺失或者为空，默认隐藏
                        if (addCouponViews()) {
                            mCouponListLayout.setVisibility(View.VISIBLE);
                            mCouponTopTipText.setVisibility(View.VISIBLE);
                            mCouponTipText.setVisibility(View.VISIBLE);
                        } else {
                            mCouponListLayout.setVisibility(View.GONE);
                            mCouponTopTipText.setVisibility(View.GONE);
                            mCouponTipText.setVisibility(View.GONE);
                        }
                        break;
                    case ERR:
                        mErrorTipsLayout.setVisibility(View.VISIBLE);
                        mSuccessTipsLayout.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void applyPage(PageLayout pageLayout) {
        super.applyPage(pageLayout);
    }

    @Override
    protected void onContentReady() {
        // When the content is ready, the only step here is to end the loading indicator.
        dismissLoading();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Must match the request code passed to doJumpForwardWithResult in startScan.
            case 100600:
                // A cancelled or failed scan leaves the page through doJumpBack instead of showing
                // the error panel, while an empty result counts as an error.
                if (resultCode == RESULT_OK) {
                    String result = WinScannerHelper.getScanResult(data);
                    if (TextUtils.isEmpty(result)) {
                        showState(ScanState.ERR);
                    } else {
                        handleResult(result);
                    }
                } else {
                    NaviEngine.doJumpBack(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winscanner_acvt_scan_fc_x009_layout);
        mScoreText = (TextView) findViewById(R.id.scan_x009_score);
        mTotalScoreText = (TextView) findViewById(R.id.scan_x009_totalscore);
        mCouponTopTipText = (TextView) findViewById(R.id.acvt_scan_x009_coupon_toptip);
        mCouponTipText = (TextView) findViewById(R.id.acvt_scan_x009_coupon_tip);
        mSuccessConfirmBtn = (Button) findViewById(R.id.acvt_scan_x009_success_confirmbtn);
        mFailedConfirmBtn = (Button) findViewById(R.id.acvt_scan_x009_failed_confirmbtn);
        mSuccessTipsLayout = (RelativeLayout) findViewById(R.id.acvt_scan_x009_succcess_tips);
        mErrorTipsLayout = (RelativeLayout) findViewById(R.id.acvt_scan_x009_err_tips);
        mCouponListLayout = (LinearLayout) findViewById(R.id.acvt_scan_x009_coupon_list);
        // The success confirm button jumps to the tree code in the current resource config, then
        // finishes so this page does not stay behind.
        mSuccessConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //成功页面确认点击，跳转到返回页面对应的treecode
                new NaviTreecodeJump(FC_X009ScanQRCard.this).doJump(currentResource.getConfig().getTreeCode());
                finish();
            }
        });

        mFailedConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //失败重新扫描
                startScan();
            }
        });
        // The scanner opens straight away, so every view must be bound above first, because
        // showState inside startScan touches them.
        startScan();
    }

    /***
     * 跳转扫码页面，并隐藏结果提示
     */
    private void startScan() {
        // Records a stat event on every scan attempt, including retries from the error panel.
        WinStatUtils.addEvent(this, "FC_X009-Scan", getString(R.string.scan_qrcard));
        AdapterSettings settings = new AdapterSettings();
        settings.enabled = true;
        settings.debug = false;
        settings.appName = "";
        settings.logEnabled = false;
        // The scanner's appId is taken from the title bar's centre title.
        settings.appId = titleBar.getCenterTitle();
        settings.sandbox = true;
        settings.channels = new ArrayList<>();
        // debug is false here, so the one-dimensional code types are skipped. Because enabled is
        // true, the channel list then holds only QR_CODE_TYPES.
        if (settings.debug) {
            if (ChannelChecks.isFenviTra()
                    || ChannelChecks.isWinRetailDealer()
                    || ChannelChecks.isAiyingshi()) {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
            } else {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
            }
        }
        if (settings.enabled) {
            settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
        }
        Intent intent = WinScannerHelper.getIntent(this,
                settings, 2);
        // If the helper returns no intent, the scanner does not open and the page shows neither
        // panel.
        if (intent != null) {
            NaviEngine.doJumpForwardWithResult(this, intent, 100600);
        }
        // Runs after the launch and hides the previous result, so a retry starts from a blank
        // page.
        showState(ScanState.CLEAR);
    }

    /**
     * Each value maps to one visibility state in showState.
     */
    enum ScanState {
        CLEAR, SUC, ERR
    }

    /***
     * 添加优惠券
     */
    private boolean addCouponViews() {
        // With no parsed coupon section, it returns false, which hides the whole coupon area.
        if (mCoupons == null) return false;
        int count = 0;
        for (int i = 0; i < mCoupons.length(); i++) {
            try {
                JSONObject jo = mCoupons.getJSONObject(i);
                // getString throws when a key is missing. That entry is logged and skipped, and
                // the loop goes on with the next one.
                String name = jo.getString("couponName");
                String value = jo.getString("couponValue");
                // Entries with an empty name or value are skipped and not counted.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                    continue;
                }

                View inflate = LayoutInflater.from(this).inflate(
                        R.layout.winscanner_acvt_scan_fc_x009_couponitem_layout, null);

                TextView name_view = (TextView) inflate.findViewById(R.id.acvt_scan_x009_couponitem_name);
                TextView value_view = (TextView) inflate.findViewById(R.id.acvt_scan_x009_couponitem_value);
                name_view.setText(name);
                // The value is shown as a multiplier; for example, couponValue "2" appears as
                // "x2".
                value_view.setText("x" + value);
                // Each row is appended to the list layout, and the number of appended rows decides
                // the return value.
                mCouponListLayout.addView(inflate);
                count++;
            } catch (JSONException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            }
        }
        return count > 0 ? true : false;
    }
}
