/*
 * Shows the developer debug menu: onCreate sets the layout, makes the title bar's back button
 * finish the activity, then attaches one click listener per menu entry. Six entries each open
 * another debug activity through NaviEngine.doJumpForward. The seventh checks Bluetooth LE
 * support, may start an upgrade check, and then shows the result in a toast.
 */
package net.zenvotro.wincrm.frame.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.zenvotro.component.libadapter.winbeacon.WinBeaconHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.upgrade.UpgradeUtil;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.wincrm.R;

/**
 * 开发调试菜单
 */
public class DebugCatalogActivity extends WinStatBaseActivity {

    /**
     * Log tag used when the BLE support check throws.
     */
    private static final String TAG = DebugCatalogActivity.class.getSimpleName();

    /**
     * Needs the layout to be set first, since it looks up the title bar view.
     */
    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugCatalogActivity.this.finish();
            }
        });
        titleBar.setTitle(this.getString(R.string.dbg_title_info));
    }

    /**
     * Button点击事件处理
     */
    private void initClickListeners() {

        // 调测应用信息
        setClickListener(R.id.debug_appinfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu entry builds an explicit Intent for its target activity and passes no
                // extras.
                Intent intent = new Intent(DebugCatalogActivity.this,
                        DebugAppInfoActivity.class);
                NaviEngine.doJumpForward(DebugCatalogActivity.this, intent);
            }
        });

        // 监控设备信息
        setClickListener(R.id.debug_boxinfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DebugCatalogActivity.this,
                        DebugBoxInfoActivity.class);
                NaviEngine.doJumpForward(DebugCatalogActivity.this, intent);
            }
        });

        // 硬件设备信息
        setClickListener(R.id.debug_hardware_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DebugCatalogActivity.this,
                        DebugDeviceInfoActivity.class);
                NaviEngine.doJumpForward(DebugCatalogActivity.this, intent);
            }
        });

        // 下载管理
        setClickListener(R.id.debug_download_manager, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DebugCatalogActivity.this,
                        DebugAppDownloadActivity.class);
                NaviEngine.doJumpForward(DebugCatalogActivity.this, intent);
            }
        });

        // 缓存管理
        setClickListener(R.id.debug_cache_manager, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DebugCatalogActivity.this,
                        DebugAppCacheActivity.class);
                NaviEngine.doJumpForward(DebugCatalogActivity.this, intent);
            }
        });

        // 一键诊断
        setClickListener(R.id.debug_diagnose_manager, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DebugCatalogActivity.this, DebugDiagnoseActivity.class);
                NaviEngine.doJumpForward(DebugCatalogActivity.this, intent);
            }
        });

        // 检测手机是否支持4.0蓝牙
        setClickListener(R.id.debug_ble4_support, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 初始化标志位
                boolean isBleSupport;
                // Any exception from the support check is logged and treated as "not supported",
                // so the toast is still shown.
                try {
                    isBleSupport = WinBeaconHelper.isBleSupportted(DebugCatalogActivity.this);
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    isBleSupport = false;
                }

                // The upgrade check runs only when AppConfig.isSmartUpdate is true, and it is
                // started before the BLE toast appears.
                if (AppConfig.isSmartUpdate()) {
                    // 更新检测
                    UpgradeUtil upgradeUtil = new UpgradeUtil(DebugCatalogActivity.this);
                    upgradeUtil.checkUpgrade();
                }

                // 提示
                ToastHelper.showMessage(
                        getApplicationContext(),
                        DebugCatalogActivity.this.getString(isBleSupport ?
                                R.string.dbg_app_ble4_support_yes :
                                R.string.dbg_app_ble4_support_no));
            }
        });
    }

    /**
     * The layout must be set before initTitleBar and initClickListeners look up their views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_debug_catalog_layout);
        // 初始化标题
        initTitleBar();
        // 初始化按钮事件
        initClickListeners();
    }
}
