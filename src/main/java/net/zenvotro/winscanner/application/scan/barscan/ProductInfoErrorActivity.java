/*
 * Shows a not-found or network-error message for a barcode. A non-empty "msg" extra replaces the
 * layout's message text, and a non-empty "code" extra is passed to setPageName. The title bar's
 * back control and the back button both call NaviEngine.doJumpBack.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winscanner.R;

public class ProductInfoErrorActivity extends WinStatBaseActivity {

    private TitleBarView titleBar;
    private TextView messageText;
    private Button backButton;

    /**
     * Acts only for back_btn, the one view this listener is attached to.
     */
    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.back_btn) {
                NaviEngine.doJumpBack(ProductInfoErrorActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setPageId("FC_X002_ERROR");
        setContentView(R.layout.winscanner_acvt_prod_fcx002_notfound_layout);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        messageText = (TextView) findViewById(R.id.message_txt);
        backButton = (Button) findViewById(R.id.back_btn);

        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(ProductInfoErrorActivity.this);
            }
        });

        backButton.setOnClickListener(backClickListener);
        titleBar.setTitle(getString(R.string.winscanner_result));

        Intent intent = getIntent();
        // A missing intent or empty extras leave the layout's message text and the page name as
        // they are.
        if (intent != null) {
            String msg = intent.getStringExtra("msg");
            if (!TextUtils.isEmpty(msg)) {
                messageText.setText(msg);
            }

            String barcode = intent.getStringExtra("code");
            if (!TextUtils.isEmpty(barcode)) {
                setPageName(barcode);
            }
        }
    }
}
