/*
 * Entry page of a sales promotion: it shows the promotion's image and title, today's and total
 * scan counts from ScanRecordDao, and two ways to submit a code, the camera scanner or
 * SalesPromotionInputQRcode. A scanned code is checked with the promotion's category as rule id
 * and sent to ScanPromotionResultActivity under request code 101. When that page returns
 * RESULT_OK, the scan button is clicked again so the user can keep scanning. The counts refresh on
 * every onResume, and a loading dialog stays open during the image download until the image
 * listener closes it.
 */
package net.zenvotro.winscanner.application.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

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
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winscanner.R;

public class SalesPromotionScanAcvivity extends WinStatBaseActivity {
    /**
     * Scan record DAO used only for the counts. It is set at the end of onCreate, before onResume
     * first reads it.
     */
    private ScanRecordDao resourceLoader;

    private ImageView titleImageView;
    private ImageView scanImageView;
    private ImageView inputImageView;
    private TextView scanRecordText;
    /**
     * Kept so the anonymous listeners and posted runnables can reach this activity.
     */
    private Activity activity;
    private ProdDetail promotionData;
    private String title;
    private String ruleId;
    private String treecode;
    private ImageLoader imageDownloader;
    private ProgressDialog2 loadingDialog;
    /**
     * Every callback closes the loading dialog, but only status 150 puts the bitmap on the title
     * image; any other status leaves the image unchanged.
     */
    private ImageLoader.LoadListener downloadListener = new ImageLoader.LoadListener() {
        @Override
        public void onImageLoaded(int status, String url, Bitmap bitmap) {
            dismissLoading();
            if (status == 150) {
                titleImageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onStateChanged(int state) {

        }
    };

    // 显示今日与累计的扫码次数
    private void updateScanRecord() {
        // Both counts are keyed by the promotion's code. The format string gets today first, then
        // total, for example 3 today out of 12 overall.
        int total = resourceLoader.countByActivity(promotionData.getCode());
        int today = resourceLoader.countTodayByActivity(promotionData.getCode());
        String tip = String.format(getString(R.string.scan_qrcard_product), today, total);
        scanRecordText.setText(tip);
    }

    private void initViews() {
        scanRecordText = (TextView) findViewById(R.id.scanRecodeTV);
        titleImageView = (ImageView) findViewById(R.id.titleIV);
        scanImageView = (ImageView) findViewById(R.id.scanIV);
        inputImageView = (ImageView) findViewById(R.id.inputIV);
        activity = this;
        // The promotion must come under acvt in bundledata. Its sku is the image key and its
        // category is the rule id for validation.
        promotionData =(ProdDetail)getIntent().getBundleExtra("bundledata").get("acvt");
        title = promotionData.getName();
        treecode = promotionData.getSku();
        ruleId = promotionData.getCategory();
        // Without a sku, no image is requested and no loading dialog appears.
        if(treecode != null){
            loadImage();
        }
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(title);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(SalesPromotionScanAcvivity.this);
            }

        });
        // The right title button jumps to a fixed tree code.
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBackground(R.drawable.winscanner_selector_btn_cyfs);
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //跳转参与方式
                new NaviTreecodeJump(activity).doJump("gskedp_canyufangshiliebiao");
            }
        });
    }

    private void initButtons() {
        scanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterSettings settings = new AdapterSettings();
                settings.enabled = true;
                // Unlike FC_X009ScanQRCard, debug is true here, so one-dimensional types are added
                // first: the short list when any of the three channel checks matches, the full
                // list otherwise. QR types are then added because enabled is true.
                settings.debug = true;
                settings.appName = activity.getResources().getString(R.string.mmbr_loreal_ba_bind_member_scan_tips);
                settings.logEnabled = false;
                settings.appId = title;
                settings.sandbox = true;
                settings.channels = new ArrayList<>();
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
                Intent intent = WinScannerHelper.getIntent(activity,
                        settings, 2);
                if (intent != null) {
                    // Request code 100 sends the scanner's answer to the first branch of
                    // onActivityResult.
                    NaviEngine.doJumpForwardWithResult(activity, intent, 100);
                }
            }
        });


        inputImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual page gets the same promotion object, so it validates with the same
                // rule id.
                Intent i = new Intent(activity, SalesPromotionInputQRcode.class);
                Bundle b = new Bundle();
                b.putSerializable("acvt", promotionData);
                i.putExtra("bundledata", b);
                NaviEngine.doJumpForward(activity, i);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100) {
            // The stat event is recorded on every return from the scanner, including cancels.
            WinStatUtils.addEvent(this, "FC_ScanResult", getString(R.string.scan_fc));
            if (resultCode == RESULT_OK) {
                // Handling is posted to the main thread; data is declared final so the runnable
                // can read it.
                ThreadUtils.postMain(new Runnable() {
                @Override
                public void run() {
                    String result = WinScannerHelper.getScanResult(data);
                    ToastHelper.showMessage(SalesPromotionScanAcvivity.this, R.string.scan_success);
                    Intent i = new Intent(SalesPromotionScanAcvivity.this, ScanPromotionResultActivity.class);
                    Bundle b = new Bundle();

                    // Same rule as the manual page: state 0 adds the first seven characters as
                    // treecode, which needs a code of at least seven characters. Every state still
                    // opens the result page with its status and code.
                    int state = CodeValidator.checkCode(ruleId, result);
                    switch (state)
                    {
                        case 0:
                            b.putString("treecode", result.substring(0,7));
                            break;
                        default:
                            break;
                    }
                    i.putExtra("status", state);
                    i.putExtra("code", result);
                    b.putSerializable("acvt", promotionData);
                    i.putExtra("bundledata", b);
                    NaviEngine.doJumpForwardWithResult(SalesPromotionScanAcvivity.this, i, 101);
                }
            });
            } else {
                onScanCancelled();
            }
        } else if(requestCode == 101) {
            if(resultCode == RESULT_OK)
            {
                scanImageView.performClick();
            }
        }
    }

    private void onScanCancelled() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winscanner_acvt_sales_scan_layout);
        // Order matters: initViews sets activity, the views and the promotion data. The
        // title bar needs the title, the listeners use activity, and ScanRecordDao is built from
        // activity.
        initViews();
        initTitleBar();
        initButtons();
        resourceLoader = ScanRecordDao.getInstance(activity);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to this page, so the counts include scans
        // recorded while other pages were open.
        updateScanRecord();
    }

    private void loadImage(){
        // Posted to the main thread because it shows a dialog and creates the loader. The loader
        // is built once and reused with the same listener.
        ThreadUtils.postMain(new Runnable() {
            @Override
            public void run() {
                showLoading();
                ArrayList<String> skuids = new ArrayList<String>();
                skuids.add(treecode);
                if (imageDownloader == null) {
                    imageDownloader = new ImageLoader(activity);
                    imageDownloader.setListener(downloadListener);
                }
                // A single sku is requested, sized to the screen width with a height of 0.
                imageDownloader.loadImages(skuids,
                        new ImageSize(
                                ScreenUtils.getScreenWidth(activity), 0),
                        null);
            }
        });
    }

    private void showLoading() {
        // Closes any earlier dialog first, so at most one loading dialog is shown at a time.
        dismissLoading();
        loadingDialog = new ProgressDialog2(activity, null, getString(R.string.tag_loading));
        loadingDialog.show();
    }

    private void dismissLoading() {
        // Does nothing when no dialog exists or the dialog is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }
}
