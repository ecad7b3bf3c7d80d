/*
 * Base for full-screen activities. onCreate drops the title bar, records the activity as
 * hostActivity and reads the "bundledata" extra for the tree code, fc code, decor-view flag and
 * the tree item's resource config. It also provides one shared loading dialog, toasts posted
 * through a ForegroundTask and a back key that navigates through NaviEngine.doJumpBack.
 */
package net.zenvotro.component.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import net.zenvotro.component.R;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.task.ForegroundTask;

import org.json.JSONException;

public class BaseWinstatActivity extends WinStatBaseActivity {

    private static final String TAG = BaseWinstatActivity.class.getSimpleName();

    /**
     * Stays null when there is no tree code or loading it fails.
     */
    protected ResourceNode resourceDescriptor;

    protected Activity hostActivity;

    /**
     * Stays "" only when there is no "bundledata" extra. Otherwise it takes whatever the bundle
     * holds, which may be null.
     */
    protected String treeCode = "";

    protected String fcCode;

    /**
     * Read from the bundle key "dectorView" and false when the key or the bundle is absent.
     */
    protected boolean decorViewFlag = false;

    /**
     * Shared by showLoading and showWaitingDialog. dismissLoading nulls it, so the next show call
     * builds a fresh dialog with its own text.
     */
    private ProgressDialog2 loadingDialog;

    private void initBundleData() {

        // 先接收FC的Bundle
        // 获取资源描述
        Bundle bundle = getIntent().getBundleExtra("bundledata");
        if (bundle != null) {
            this.treeCode = bundle.getString("treecode");
            this.fcCode = bundle.getString("fccode");
            if (!TextUtils.isEmpty(treeCode)) {
                try {
                    // Only the tree item's config is kept. Either exception is logged and leaves
                    // resourceDescriptor null.
                    resourceDescriptor = TreeItem.getOrLoad(treeCode).getConfig();
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
            decorViewFlag = bundle.getBoolean("dectorView", false);
        }

    }

    /**
     * 显示正在加载对话框
     * 
     * @param resId
     *            文字ID
     */
    public void showLoading(int resId) {
        // The dialog is created once and reused, so resId applies only to the first call.
        // showWaitingDialog shares it, and whichever runs first fixes the text until dismissLoading
        // clears it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(this, 0, resId);
        }
        // Nothing is shown while the activity is finishing. An exception from show is logged and
        // swallowed.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    public void showToast(final String message) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                // The toast is shown from the task's onForeground callback, not directly by the
                // caller.
                ToastHelper.showMessage(BaseWinstatActivity.this, message);
            }
        }.start();

    }

    /**
     * 加载中对话框
     */
    public void showWaitingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(this, 0, R.string.start_activity_waiting);
        }
        if (!loadingDialog.isShowing() && !isFinishing()) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    /**
     * 结束加载对话框
     */
    public void dismissLoading() {
        // Skipped while finishing, so in that case the dialog stays referenced and is not
        // dismissed here.
        if (!isFinishing() && (loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 异步结束加载中对话框
     */
    public void dismissLoadingAsync() {
        // Runs the same dismissal from a ForegroundTask's onForeground callback.
        new ForegroundTask() {

            @Override
            public void onForeground() {
                dismissLoading();
            }

        }.start();

    }

    protected void updateStatAccount() {
        // The account's baid becomes the statistics page event.
        String baid = WinAccountManager.getInstance(this).getBaid(null);
        this.setPageEvent(baid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before any content is set, since Android rejects it afterwards.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hostActivity = this;
        this.initBundleData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and handed to NaviEngine. Returning true stops the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NaviEngine.doJumpBack(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
