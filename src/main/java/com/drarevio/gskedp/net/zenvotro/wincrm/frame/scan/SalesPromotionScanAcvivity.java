/*
 * Entry screen for one sales promotion: it shows the promotion image and the counts of stored
 * scans, opens the camera scanner or the manual-entry screen, and forwards each scan to a result
 * screen. The ProdDetail read from the intent supplies the title, the image URL (its sku), the
 * category used to validate codes, and the activity code used for record counts. onCreate must
 * bind views and read the intent before it sets up the title bar and listeners. onResume re-reads
 * the counts from ScanRecordDao each time. A scan comes back through onActivityResult with request
 * code 100, and a RESULT_OK from the result screen (request 101) starts the scanner again.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winscanner.application.scan.CodeValidator;
import net.zenvotro.winscanner.old.UiThread;

public class SalesPromotionScanAcvivity extends GskCommBaseActivity {

    private ImageView titleImage;
    private ImageView scanButton;
    private ImageView inputImage;
    private ProdDetail acvtData;

    private String imageUrl;

    private TextView scanRecordText;

    private ScanRecordDao recordDb;

    private String titleText;
    private String promotionId;

    private ImageLoader imageLoader;
    private ProgressDialog2 loadingDialog;

    /**
     * Shared by every load that imageLoader makes; it always closes the loading dialog and sets
     * the bitmap only when resultCode is 150.
     */
    private ImageLoader.LoadListener imageLoadListener = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onImageLoaded(int resultCode, String url, Bitmap bmp) {
            dismissLoading();
            if (resultCode == 150) {
                titleImage.setImageBitmap(bmp);
            }
        }
    };

    /**
     * Shows two counts from ScanRecordDao for this activity's code, formatted by
     * scan_qrcard_product: today's count first and the all-time total second.
     */
    private void showScanCounts() {
        int allCount = recordDb.countByActivity(acvtData.getCode());
        int dayCount = recordDb.countTodayByActivity(acvtData.getCode());

        String msg = String.format(getString(R.string.scan_qrcard_product),
                dayCount,
                allCount);
        scanRecordText.setText(msg);
    }

    /**
     * Binds views and reads the intent. It must run before initTitleBar, which needs titleText,
     * and before bindClickListeners, which needs the views. onCreate also uses the hostActivity
     * set here.
     */
    private void initViews() {
        scanRecordText = (TextView) findViewById(R.id.scanRecodeTV);
        titleImage = (ImageView) findViewById(R.id.titleIV);
        scanButton = (ImageView) findViewById(R.id.scanIV);
        inputImage = (ImageView) findViewById(R.id.inputIV);

        hostActivity = this;

        Bundle bundle = getIntent().getBundleExtra("bundledata");
        acvtData = (ProdDetail) bundle.get("acvt");
        titleText = acvtData.getName();
        // The sku field holds the image URL; with no URL, neither an image load nor a loading
        // dialog is started.
        imageUrl = acvtData.getSku();
        promotionId = acvtData.getCategory();
        if (imageUrl != null) {
            loadProductImage();
        }

        setPageDescription(getString(R.string.ScanPromotionClick));

        setPageInfo("SalesPromotionScanAcvivity", null, null);
    }


    private void initTitleBar() {
        // Binds the inherited titleBar field here; the title comes from titleText, so initViews
        // must run first.
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(titleText);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBackground(R.drawable.selector_btn_cyfs);
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button opens the treecode page gskedp_canyufangshiliebiao and logs an
                // event.
                NaviTreecodeJump jump = new NaviTreecodeJump(hostActivity);
                jump.doJump("gskedp_canyufangshiliebiao");

                WinStatUtils.addEvent(hostActivity, "PartInActivityMethod", hostActivity.getString(R.string.PartInActivityMethod));
            }
        });
    }

    private void bindClickListeners() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds fresh scanner settings on every click; appId is read from the title bar's
                // center title, which initTitleBar set to the promotion name.
                AdapterSettings settings = new AdapterSettings();
                settings.appName = hostActivity.getResources().getString(R.string.mmbr_loreal_ba_bind_member_scan_tips);
                settings.debug = false;
                settings.enabled = true;
                settings.logEnabled = true;
                settings.appId = ((TitleBarView) findViewById(R.id.title_bar)).getCenterTitle();
                settings.channels = new ArrayList<String>();
                if (settings.debug) {
                    if (ChannelChecks.isCompactChannel() || ChannelChecks.isLiteChannel()
                            || ChannelChecks.isBasicChannel()) {
                        settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
                    } else {
                        settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
                    }
                }
                if (settings.enabled) {
                    settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
                }

                // Request code 100 is the one onActivityResult checks; if the helper returns no
                // intent, nothing is launched, but the click event is still logged.
                Intent intent = WinScannerHelper.getIntent(hostActivity, settings, 2);
                if (intent != null) {
                    NaviEngine.doJumpForwardWithResult(hostActivity, intent, 100);
                }
                WinStatUtils.addEvent(hostActivity, "ScanPromotionClick", hostActivity.getString(R.string.ScanPromotionClick));
            }
        });
        inputImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the promotion in the layout that SalesPromotionInputQRcode reads: a
                // Bundle under "bundledata" holding the ProdDetail under "acvt".
                Intent intent = new Intent(hostActivity, SalesPromotionInputQRcode.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("acvt", acvtData);
                intent.putExtra("bundledata", bundle);
                NaviEngine.doJumpForward(hostActivity, intent);
                WinStatUtils.addEvent(hostActivity, "SalesPromotionInputQRcode", hostActivity.getString(R.string.SalesPromotionInputQRcode));
            }
        });
    }

    private void onScanCancelled() {
    }

    private void loadProductImage() {
        // Posted through UiThread. The loader is created once and reused with the same listener,
        // and the requested size is the screen width with 0 for the height.
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                showLoading();
                ArrayList<String> imageUrls;
                imageUrls = new ArrayList<String>();
                imageUrls.add(imageUrl);

                if (imageLoader == null) {
                    imageLoader = new ImageLoader(hostActivity);
                    imageLoader.setListener(imageLoadListener);
                }

                imageLoader.loadImages(imageUrls,
                        new ImageSize(ScreenUtils.getScreenWidth(hostActivity), 0), null);
            }
        });
    }

    private void showLoading() {

        // Closing any earlier dialog first keeps at most one loading dialog open if showLoading
        // runs twice.
        dismissLoading();
        loadingDialog = new ProgressDialog2(hostActivity, null, getString(R.string.tag_loading));
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {

            loadingDialog.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the scanner started by scanButton; the FC_ScanResult event is logged
        // whether or not a code came back.
        if (requestCode == 100) {
            WinStatUtils.addEvent(this, "FC_ScanResult", getString(R.string.scan_fc));
            if (resultCode == RESULT_OK) {
                UiThread.post(new Runnable() {

                    @Override
                    public void run() {
                        final String scanResultString = WinScannerHelper.getScanResult(data);

                        ToastHelper.showMessage(hostActivity, R.string.scan_success);

                        Intent intent = new Intent(SalesPromotionScanAcvivity.this,
                                net.zenvotro.winscanner.application.scan.ScanPromotionResultActivity.class);
                        Bundle bundle = new Bundle();
                        // The status from checkCode against promotionId is passed on as it is.
                        // Only status 0 adds a treecode, taken from the first seven characters of
                        // the scanned text, so a 12-character code gives its characters 0 to 6.
                        // The result screen always gets the status, the raw code and the
                        // promotion.
                        int checkCode = CodeValidator.checkCode(promotionId, scanResultString);
                        switch (checkCode) {
                            case 0:
                                bundle.putString("treecode", scanResultString.substring(0, 7));
                                break;
                            default:
                                break;
                        }

                        intent.putExtra("status", checkCode);
                        intent.putExtra("code", scanResultString);
                        bundle.putSerializable("acvt", acvtData);
                        intent.putExtra("bundledata", bundle);
                        NaviEngine.doJumpForwardWithResult(SalesPromotionScanAcvivity.this, intent, 101);
                    }
                });
            } else {
                onScanCancelled();
            }
        }
        // When the result screen returns RESULT_OK, clicking the scan button in code opens the
        // scanner again for the next code.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            scanButton.performClick();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winscanner_acvt_sales_scan_layout);
        initViews();
        initTitleBar();
        bindClickListeners();
        // This relies on hostActivity, which initViews sets earlier in onCreate.
        recordDb = ScanRecordDao.getInstance(hostActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has set recordDb, and again each time the screen returns from the
        // input, scanner or result screens, so the counts are re-read from the store on every
        // return.
        showScanCounts();
    }
}
