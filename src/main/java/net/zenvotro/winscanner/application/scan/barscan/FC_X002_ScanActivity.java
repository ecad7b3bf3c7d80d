/*
 * Hosts a scan view whose controller is looked up by the activity's fcCode and fvCode, and
 * forwards lifecycle events and activity results to it. If no class is configured for fcCode and
 * fcCode is not a properties value, the user is sent to FCNotFoundActivity and no controller is
 * kept. If the lookup returns nothing, a blank default view is used instead.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.FVDefaultBlank;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;

/**
 * 一为码扫描二为码视图
 *
 */
public class FC_X002_ScanActivity extends ResourceDownloaderBaseActivity {

    /**
     * 二唯码生命周期
     */
    private LifecycleCallback contentController;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The controller stays null on the not-found path, hence the null check here and in each
        // forwarded callback.
        if (this.contentController != null) {
            this.contentController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 二唯码启动
     */
    private void initContentController() {
        final ViewConfigParser parser = ViewConfigParser.getInstance();
        String className = parser.lookupString(super.fcCode);

        // A missing class name is tolerated when fcCode is a properties value.
        if (TextUtils.isEmpty(className)
                && !WinFcConstant.isPropertiesValue(this.fcCode)) {
            Logger.timeTraceInMain(FCNotFoundActivity.TAG, this.fcCode, className);

            Intent startIntent = new Intent(this, FCNotFoundActivity.class);
            NaviEngine.doJumpForward(this, startIntent);
        } else {
            this.contentController = parser.findView(super.fcCode,
                    super.fvCode);

            if (this.contentController == null) {
                this.contentController = new FVDefaultBlank();
            }

            Bundle pageBundle = this.getIntent().getBundleExtra(
                    "bundledata");
            // The controller is created with the intent's "bundledata" bundle and supplies the
            // content view; autoLoad is then cleared, since the controller owns the content.
            this.contentController.onCreate(this, pageBundle);
            this.setContentView(this.contentController.getContentView());

            this.autoLoad = false;
        }
    }

    /**
     * Left empty because the controller supplies all the content, so there is nothing for this
     * screen to update.
     */
    @Override
    public void onSuccess() {
    }


    @Override
    protected void onContentReady() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initContentController();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.contentController != null) {
            this.contentController.onDestroy();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (this.contentController != null) {
            this.contentController.onPause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (this.contentController != null) {
            this.contentController.onResume();
        }
    }

}
