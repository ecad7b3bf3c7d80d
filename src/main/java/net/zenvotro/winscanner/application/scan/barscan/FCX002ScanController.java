/*
 * Scan view controller that adds nothing to FCBaseController; its onCreate only delegates to the
 * superclass.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import android.app.Activity;
import android.os.Bundle;

import net.zenvotro.component.common.tabspec.FCBaseController;

/**
 * 二维码扫描视图控制
 */
public class FCX002ScanController extends FCBaseController {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
    }
}
