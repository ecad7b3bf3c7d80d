package net.zenvotro.wincrm.frame.mall.activity;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;
import java.util.Locale;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.callback2.ResultCallback;

public class FC_ML_103_Activity extends ResourceDownloaderBaseActivity implements OnClickListener {

    private static final String TAG = FC_ML_103_Activity.class.getSimpleName();

    class ScanResultReceiver extends BroadcastReceiver {

        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the scan result action is handled, which is the same action as the filter
            // registered in onCreate.
            if ("net.zenvotro.scan.result".equals(intent.getAction())) {
                String content = intent.getStringExtra("content");
                if (TextUtils.isEmpty(content)) {
                    showPromptDialog(R.string.mall_prod_unfound);
                }
                else if (content.toLowerCase(Locale.getDefault()).startsWith("http://")) {
                    Class<?> activityClazz = WinCordovaHelper.getWebContentActivity();
                    // When no web content activity class is available, the scan is dropped and no
                    // prompt is shown.
                    if (activityClazz != null) {
                        final Intent i = new Intent(FC_ML_103_Activity.this, activityClazz);
                        final Bundle b = new Bundle();
                        b.putBoolean("islocal", false);
                        b.putString("contentdir", content);
                        i.putExtras(b);
                        NaviEngine.doJumpForward(FC_ML_103_Activity.this, i);
                    }
                }
                else {
                    queryProduct(content);
                }
            }
        }
    }

    private LinearLayout contentView;
    private LocalActivityManager activityManager;
    private ScanResultReceiver resultReceiver;

    private ResultCallback<String> productCallback = new ResultCallback<String>() {

        @Override
        public void onError(final int errorCode, String msg, String jsonResult) {
            new ForegroundTask() {

                @Override
                public void onForeground() {
                    dismissLoading();
                    // Error code 753002 shows the not-found text; every other error shows the
                    // generic request error.
                    int resId = (errorCode == 753002) ? R.string.mall_prod_unfound
                            : R.string.mall_request_error;
                    showPromptDialog(resId);
                }
            }.start();
        }

        @Override
        public void onSuccess(final String prodCode, String jsonResult) {
            new ForegroundTask() {

                @Override
                public void onForeground() {
                    dismissLoading();
                    // An empty product code is treated as not found, so the detail screen opens
                    // only with a non-empty code.
                    if (TextUtils.isEmpty(prodCode)) {
                        showPromptDialog(R.string.mall_prod_unfound);
                        return;
                    }

                    Intent intent = new Intent(FC_ML_103_Activity.this, MallProdDetailActivity.class);
                    intent.putExtra("extra_prod_code", prodCode);
                    NaviEngine.doJumpForward(FC_ML_103_Activity.this, intent);
                }
            }.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc_ml_103_layout);

        findViewById(R.id.title_bar).setVisibility(View.GONE);
        findViewById(R.id.acvt_mall_fc103_back_v).setOnClickListener(this);
        contentView = (LinearLayout) findViewById(R.id.acvt_mall_fc103_content_view);
        // Passing true keeps at most one embedded activity resumed; its saved state is restored
        // from savedInstanceState on the next line.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("net.zenvotro.scan.result");
        resultReceiver = new ScanResultReceiver();
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(resultReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the embedded scanner along with this activity, then unregisters the receiver
        // that onCreate registered, so the two calls stay paired.
        activityManager.dispatchDestroy(isFinishing());
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        activityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityManager.dispatchResume();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.acvt_mall_fc103_back_v) {
            NaviEngine.doJumpBack(this);
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {
        dismissLoading();
        startScanner();
    }

    /**
     * Shows the waiting dialog; productCallback dismisses it on both success and error.
     */
    private void queryProduct(String prodCode) {
        showWaitingDialog();
        MallApi.queryProdCode(this, prodCode, productCallback);
    }

    // Embeds the scanner activity into this screen's content view
    private void startScanner() {
        AdapterSettings settings = new AdapterSettings();
        settings.appName = "";
        settings.debug = true;
        settings.enabled = false;
        settings.logEnabled = true;
        settings.sandbox = false;
        // The app id given to the scanner is the title bar's centre title.
        settings.appId = titleBar.getCenterTitle();

        settings.channels = new ArrayList<>();
        // Because debug is set true above, one of the two one-dimensional type lists is always
        // added; the simple list is used for the three retail channels.
        if (settings.debug) {
            if (ChannelChecks.isRetailSaler() || ChannelChecks.isRetailDealer() || ChannelChecks.isPartnerRetail()) {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
            }
            else {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
            }
        }

        // enabled is set false above, so the QR types are not added here.
        if (settings.enabled) {
            settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
        }

        Intent intent = WinScannerHelper.getIntent(this, settings, 0);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // With no scanner intent, nothing is embedded and the content view stays empty.
        if (intent != null) {
            // The embedded activity's decor view is added to fill the content view.
            Window window = activityManager.startActivity("scan_layout", intent);
            contentView.addView(window.getDecorView(), layoutParams);
        }
    }

    private void startScan() {
        sendBroadcast(new Intent("net.zenvotro.scan.start"));
    }

    /**
     * Pressing the prompt's single button broadcasts the scan start action, so the scanner can
     * start again after a result.
     */
    private void showPromptDialog(int msgId) {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = getString(msgId);
        options.buttonCallback = new Runnable() {

            @Override
            public void run() {
                startScan();
            }
        };
        DialogFactory.createOneButtonDialog(activity, options);
    }
}
