/*
 * Lets the user type a promotion code by hand instead of scanning it. The code is checked against
 * the promotion's rule through CodeValidator and then passed on to ScanPromotionResultActivity.
 * The promotion ProdDetail arrives in the intent's bundledata bundle under acvt, and its category
 * serves as the rule id for both checks.
 */
package net.zenvotro.winscanner.application.scan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winscanner.R;

/**
 * 输入二维码
 */
public class SalesPromotionInputQRcode extends ResourceDownloaderBaseActivity{
    private Button okBT;
    private EditText inputQrET;
    private String ruleId;
    private ProdDetail detail;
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
        okBT = (Button) findViewById(R.id.okBT);
        inputQrET = (EditText) findViewById(R.id.inputQrET);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed first, so input made only of spaces gets the not-empty
                // toast.
                String qr = inputQrET.getText().toString().trim();
                if(TextUtils.isEmpty(qr)) {
                    ToastHelper.showMessage(SalesPromotionInputQRcode.this, R.string.scan_qrcard_notempty);
                }else {
                    // Only state 0 opens the result page and clears the field. Any other state
                    // shows the wrong-code toast and keeps the text for editing.
                    int state = CodeValidator.checkCode(ruleId, qr);
                    switch (state)
                    {
                        case 0:
                            openResult(qr);
                            inputQrET.getEditableText().clear();
                            break;
                        default:
                            ToastHelper.showMessage(SalesPromotionInputQRcode.this, R.string.scan_qrcard_wrong);
                            break;
                    }
                }
            }
        });

        // A missing bundledata extra makes this line throw, so callers must pass the promotion
        // under acvt.
        detail =(ProdDetail)getIntent().getBundleExtra("bundledata").get("acvt");
        ruleId = detail.getCategory();

        autoLoad = false;
        initTitleBar();
    }

    private void openResult(String qrcode) {

        ToastHelper.showMessage(SalesPromotionInputQRcode.this, R.string.scan_success);
        Intent i = new Intent(this, ScanPromotionResultActivity.class);
        Bundle b = new Bundle();
        // The code is checked again here. The result page gets the state as status and the full
        // code as code; on state 0 it also gets the first seven characters as treecode, which
        // needs at least seven characters or substring throws.
        int state = CodeValidator.checkCode(ruleId, qrcode);
        switch (state){
            case 0:
                b.putString("treecode", qrcode.substring(0,7));
                break;
            default:
                break;
        }
        i.putExtra("status", state);
        i.putExtra("code", qrcode);
        b.putSerializable("acvt", detail);
        i.putExtra("bundledata", b);
        NaviEngine.doJumpForward(SalesPromotionInputQRcode.this, i);
    }

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.scan_qrcard_hand));
        titleBar.setBackTitle(getString(R.string.back));
        // The argument 0 is the value of View.VISIBLE.
        titleBar.setBackBtnVisiable(0);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(SalesPromotionInputQRcode.this);
            }

        });
    }
}
