/*
 * Shows the result of a promotion scan and submits the scanned code for user points. onCreate
 * reads a status from the intent: status 0 stores the code and the ProdDetail from the
 * "bundledata" bundle, while 1 and 2 show an error. Once a resource is present, onContentReady
 * fills in the name and spec, submits the points request and starts rendering; onSuccess then
 * shows the product image. The error path and onSuccess both schedule a return to the previous
 * screen two seconds later, through a weakly held runnable.
 */
package net.zenvotro.winscanner.application.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.DetailHolder;
import net.zenvotro.component.protocol.datamodle.ItemDetail;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winscanner.R;

/**
 * 
 * 扫码结果显示
 * 
 */
public class ScanPromotionResultActivity extends ResourceDownloaderBaseActivity {
    private String code;

    private ImageView briefImage;

    private ImageView productImage;

    private TextView nameText;

    private TextView modelText;

    private TextView errorText;

    private LinearLayout statusLayout;

    private ProdDetail product;

    /**
     * Local record store, used to skip codes that were already submitted and to save the outcome
     * of each submission.
     */
    private ScanRecordDao resultHelper;

    /**
     * Always this activity; jumpBack navigates back from it.
     */
    private Activity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winscanner_acvt_sales_scan_result_layout);

        this.briefImage = (ImageView) this.findViewById(R.id.product_briefIV);
        this.productImage = (ImageView) this.findViewById(R.id.productIV);
        this.nameText = (TextView) this.findViewById(R.id.productNameTV);
        this.modelText = (TextView) this.findViewById(R.id.productModeTV);
        this.errorText = (TextView) this.findViewById(R.id.scanErrorTV);
        this.statusLayout = (LinearLayout) this.findViewById(R.id.statusLL);

        this.hostActivity = this;
        this.resultHelper = ScanRecordDao.getInstance(this.hostActivity);

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing status defaults to 2, so an intent without one is treated as an error.
            // Values other than 0, 1 and 2 leave the screen unchanged.
            int status = intent.getIntExtra("status", 2);
            switch (status) {
                case 0: {
                    this.code = intent.getStringExtra("code");
                    Bundle bundle = intent
                            .getBundleExtra("bundledata");
                    if (bundle != null) {
                        this.product = (ProdDetail) bundle
                                .getSerializable("");
                    }
                    break;
                }

                case 1:
                case 2: {
                    this.showError(R.string.acvt_product_errors1);
                    break;
                }
            }
        }
        // The result is RESULT_OK on every path, including the error ones.
        this.setResult(RESULT_OK);
    }

    /**
     * 到后台进行积分处理
     * 
     * @param inputCode
     *            : 扫码二维码
     */
    private void submitUserPoint(final String inputCode) {
        // A code already in the record store is not sent again; the user gets error 3 and the
        // screen returns after the delay. Requires product to be set, since its code and category
        // fill both the request and the saved record.
        if (!this.resultHelper.existsByCode(inputCode)) {
            final UserPointRequest request = new UserPointRequest();
            final M429UserPoint point = new M429UserPoint("1", inputCode,
                    "", this.product.getCode());
            request.addPoint(point);
            request.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int status, ResponseParser response,
                        String errorMsg) {
                    // The outcome is taken only from the returned point data. With no detail, the
                    // record is saved with "-1" and the point is handed to UserPointSync.addPoint;
                    // otherwise the first detail's title is saved as the value.
                    DetailHolder holder = request.getPointsData();
                    ItemDetail detail = holder.getFirstDetail();
                    if (detail == null || !holder.hasDetail) {
                        ScanPromotionResultActivity.this.resultHelper.saveRecord(
                                ScanPromotionResultActivity.this.product.getCode(),
                                ScanPromotionResultActivity.this.product.getCategory(),
                                inputCode,
                                "-1");

                        // 添加积分
                        UserPointSync.addPoint(point);
                    } else{
                        String value = detail.title;
                        ScanPromotionResultActivity.this.resultHelper.saveRecord(ScanPromotionResultActivity.this.product.getCode(),
                                ScanPromotionResultActivity.this.product.getCategory(),
                                inputCode, value);
                    }
                }
            });

            request.send(true);
        } else {
            this.showError(R.string.acvt_product_errors3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.initTitleBar();
    }

    private void initTitleBar() {
        // Rebound on every resume; the back button leaves through NaviEngine.
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(ScanPromotionResultActivity.this);
            }
        });
    }

    private void scheduleJumpBack() {
        ScanPromotionResultActivity.JumpBackRunnable runable = new ScanPromotionResultActivity.JumpBackRunnable(
                this);
        // Returns 2000 ms after the image or the error is shown.
        ThreadUtils.getMainHandler().postDelayed(runable, 2000);
    }

    /**
     * Holds the activity weakly, so a pending post does not keep a finished activity alive; if the
     * activity has been collected, the run does nothing.
     */
    static class JumpBackRunnable implements Runnable {

        private WeakReference<ScanPromotionResultActivity> activityRef;

        public JumpBackRunnable(ScanPromotionResultActivity activity) {
            this.activityRef = new WeakReference<ScanPromotionResultActivity>(activity);
        }

        @Override
        public void run() {
            ScanPromotionResultActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.jumpBack();
            }
        }
    }

    private void jumpBack() {
        NaviEngine.doJumpBack(this.hostActivity);
    }

    private void showError(int errorTips) {
        // Clears autoLoad, hides the status area and swaps the brief image for the failure
        // drawable before the error text appears.
        this.autoLoad = false;
        statusLayout.setVisibility(View.GONE);
        this.briefImage.setImageResource(R.drawable.winscanner_img_fhealty_contract_fail);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorTips);

        this.scheduleJumpBack();
    }

    /**
     * 二唯码扫描判断图片下载后对产品图
     */
    @Override
    public void onSuccess() {
        // Closes the waiting dialog opened in onContentReady, shows the rendered resource image
        // and schedules the return.
        dismissLoading();
        productImage.setImageBitmap(this.getActionBitmap(this.currentResource,
                this.getResourceType()));
        this.scheduleJumpBack();
    }

    @Override
    protected void onContentReady() {
        // Nothing is shown until a resource exists. The submission uses the code stored by
        // onCreate, which is set only for status 0.
        if (this.currentResource != null) {
            this.briefImage.setImageResource(R.drawable.winscanner_icon_data_select);
            this.submitUserPoint(this.code);
            this.setResourceType(ResourcePaths.ResourceType.res);
            String name = this.currentResource.getConfig()
                    .getName();
            String model = this.currentResource.getConfig()
                    .getSpec();
            nameText.setText(name);
            modelText.setText(model);

            showWaitingDialog();
            this.renderNormalAsync();
        }
    }
}
