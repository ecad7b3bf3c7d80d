/*
 * Base activity that screens in this module extend for shared setup. In onCreate it hides the
 * window title, sets up an image loader and an inflater, and looks up the navigation node named by
 * the "treecode" entry of the "bundledata" bundle. On each resume it fills the title bar from that
 * node and wires the bar's back button. The hardware back key and the title bar's back button do
 * the same thing: set RESULT_OK and jump back through NaviEngine. Subclasses also get a JSON field
 * reader for responses and a single reusable loading dialog.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.LoadingDialog;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有管理端异步消息请求公共Activity基类
 */
public class GskCommBaseActivity extends WinStatBaseActivity {

    /**
     * Holds the simple name of BaseWinstatActivity, not of this class, so subclasses that don't
     * declare their own TAG log under that name.
     */
    protected static final String TAG = BaseWinstatActivity.class
            .getSimpleName();
    /**
     * This is the only dialog that showProgress and hideProgress act on; it is null whenever no
     * dialog is kept.
     */
    private LoadingDialog progressDialog;

    protected ImageLoader resourceLoader;//资源文件
    protected TitleBarView titleBar;
    protected TreeItem navNode;
    protected LayoutInflater layoutInflater;
    protected Activity hostActivity;//宿主

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, so it comes before
        // super.onCreate and before subclasses call setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        hostActivity = this;
        resourceLoader = new ImageLoader(hostActivity);
        layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs after super.onCreate so getIntent is available. Any missing bundle or tree code
        // leaves navNode null.
        loadNavNode();
    }

    /**
     * 根据传入的treecode读取导航节点
     */
    private void loadNavNode() {
        try {
            // A missing "bundledata" bundle throws a NullPointerException on the next line. The
            // broad catch logs it and leaves navNode null.
            Bundle bundleStore = getIntent().getBundleExtra("bundledata");
            navNode = TreeItem.getOrLoad(bundleStore.getString("treecode"));
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
    }




    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, after the subclass has set its content view. A layout without
            // R.id.title_bar makes initTitleBar throw, and the exception is only logged.
            initTitleBar();
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default finish does not also run.
            this.setResult(Activity.RESULT_OK);
            NaviEngine.doJumpBack(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 初始化标题栏：标题和返回按钮
     */
    private void initTitleBar() {
        // Looked up only when no subclass has already assigned titleBar.
        if (titleBar == null) {
            titleBar = (TitleBarView) findViewById(R.id.title_bar);
        }


        // The title changes only when the node has non-empty title text. Otherwise the bar keeps
        // whatever title it already shows.
        if (this.navNode != null) {
            if (this.navNode.getTitle() != null
                    && !TextUtils.isEmpty(this.navNode.getTitle().getText())) {
                titleBar.setTitle(this.navNode.getTitle().getText());
            }

        }

        // A new listener is set on each resume and replaces the previous one.
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                NaviEngine.doJumpBack(hostActivity);
            }
        });
    }

    /**
     * 从消息中获取返回字段
     *
     * @param responder
     * @param key
     * @return
     */
    protected String getJsonField(ResponseParser responder, String key) {
        try {
            JSONObject json = new JSONObject(responder.content);
            // optString with a null fallback returns null for a missing key. Content that is not a
            // JSON object also ends in null, through the catch below.
            return json.optString(key, null);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        return null;
    }

    /**
     * 关闭loading框
     */
    protected void hideProgress() {
        // Nulling the field after dismiss makes the next showProgress build a fresh dialog with
        // its new message resource.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * loading框生成
     * @param resId
     */
    protected void showProgress(int resId) {
        // An existing dialog is reused as is, so a different resId passed while one is kept has no
        // effect until hideProgress clears it.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(hostActivity, 0, resId);
        }
        // The dialog cannot be dismissed by the user, so only hideProgress closes it.
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
