/*
 * Result screen for one scanned promotion code. It reads the validation status, the code and the
 * ProdDetail from the launching intent and shows an error at once for status 1 or 2. For status 0
 * it waits for the inherited resource loading to call onContentReady. That method fills in the
 * product name and spec, starts rendering the product image, and submits the code through
 * UserPointRequest unless ScanRecordDao already holds it. A successful reply is saved locally with
 * its status; a failed one is saved with status -1, queued with UserPointSync and shown as an
 * error.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.UserPointSync;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanPromotionResultActivity extends ResourceDownloaderBaseActivity {

    private ProdDetail acvtData;
    private ImageView briefImage;
    private ImageView productImage;
    private TextView productNameText;
    private TextView productModeText;
    private TextView errorText;
    private LinearLayout statusLayout;

    private ScanRecordDao scanRecordStore;
    private Activity ownerActivity;

    private String scanCode;

    private void submitScanCode(final String code) {
        // A code already stored locally skips the request and shows acvt_product_errors3.
        if(!scanRecordStore.existsByCode(code)){
            //本地符合条件则走网络验证
            final UserPointRequest request = new UserPointRequest();
            String uid = "";
            String phone = "";
            // Missing user data is logged and leaves uid and phone as empty strings; the phone
            // falls back to getMobile when getPhone is empty.
            try{
                uid = UserManager.getInstance(ownerActivity).getCurrentUser().getUserId();
                phone = UserManager.getInstance(ownerActivity).getCurrentUser().getPhone();
                phone = TextUtils.isEmpty(phone) ? UserManager.getInstance(ownerActivity).getCurrentUser().getMobile() : phone;
            }catch (Exception e){
                Logger.timeTraceError(e);
            }
            final M429UserPoint param = new M429UserPoint("1", code, acvtData.getName(), uid, phone,acvtData.getCode(), acvtData.getTag());
            request.setPoint(param);
            request.setListener(new BaseRequest.ProtocolListener(){
                @Override
                public void onProtocolResult(int result, ResponseParser response, String cookie) {
                    if (response.error == 0) {
                        int status = -100;
                        try {
                            JSONObject object = new JSONObject(response.content);
                            JSONArray out = object.getJSONArray("items");
                            // Reads status from the last entry of items; if parsing fails or items
                            // is empty, it stays -100, and that value is still saved.
                            status = out.getJSONObject(out.length() - 1).optInt("status");
                        } catch (Exception e) {
                            Logger.timeTraceError(e);
                        }
                        // A successful reply is always recorded, whatever its status, and nothing
                        // is shown to the user.
                        scanRecordStore.saveRecord(acvtData.getCode(), acvtData.getCategory(), code, status + "");
                    } else {
                        // Any non-zero error saves the code with status -1, queues the parameters
                        // with UserPointSync.addPoint, and posts showError to the main handler so
                        // the views are changed there.
                        scanRecordStore.saveRecord(acvtData.getCode(), acvtData.getCategory(), code, String.valueOf(-1));
                        UserPointSync.addPoint(param);
                        UtilsThread.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showError(R.string.acvt_product_errors4);
                            }
                        });
                    }
                }
            });
            request.send(true);
        }else {
            showError(R.string.acvt_product_errors3);
        }
    }

    private void initTitleBar() {

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(ScanPromotionResultActivity.this);
            }
        });
    }

    /**
     * Switches the screen to its error state; the views must already be bound, which is why
     * onCreate binds them before it reads the status.
     */
    private void showError(int msg){
        autoLoad = false;
        statusLayout.setVisibility(View.GONE);
        briefImage.setImageResource(R.drawable.winscanner_img_fhealty_contract_fail);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    @Override
    public void onSuccess() {
        productImage.setImageBitmap(getActionBitmap(currentResource, getResourceType()));
    }

    @Override
    protected void onContentReady() {
        // Submission waits until the inherited currentResource is set, so the code is sent only
        // for a screen that has loaded a product.
        if (currentResource != null) {
            briefImage.setImageResource(R.drawable.winscanner_icon_data_select);
            submitScanCode(scanCode);
            setResourceType(ResourcePaths.ResourceType.res);
            productNameText.setText(currentResource.getDetail().getName());
            productModeText.setText(currentResource.getDetail().getSpec());
            renderNormalAsync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winscanner_acvt_sales_scan_result_layout);

        briefImage = (ImageView)findViewById(R.id.product_briefIV);
        productImage = (ImageView)findViewById(R.id.productIV);
        productNameText = (TextView)findViewById(R.id.productNameTV);
        productModeText = (TextView)findViewById(R.id.productModeTV);
        errorText = (TextView)findViewById(R.id.scanErrorTV);
        statusLayout = (LinearLayout)findViewById(R.id.statusLL);
        ownerActivity = this;
        scanRecordStore = ScanRecordDao.getInstance(ownerActivity);

        Intent intent = getIntent();
        if(intent != null){
            // A missing status defaults to 2, an error. Status 0 keeps the code and the promotion
            // for onContentReady, 1 and 2 show acvt_product_errors1, and any other value changes
            // nothing.
            int status = intent.getIntExtra("status", 2);
            switch (status){
                case 0:
                    scanCode = intent.getStringExtra("code");
                    Bundle bundle = intent.getBundleExtra("bundledata");
                    if(bundle != null){
                        acvtData = (ProdDetail)bundle.getSerializable("acvt");
                    }
                    break;
                case 1:
                case 2:
                    showError(R.string.acvt_product_errors1);
                    break;
            }

        }

        // Set on every path through onCreate, so the caller receives RESULT_OK whatever the status
        // was.
        setResult(RESULT_OK);
    }



    @Override
    protected void onResume() {
        super.onResume();

        initTitleBar();
    }

}
