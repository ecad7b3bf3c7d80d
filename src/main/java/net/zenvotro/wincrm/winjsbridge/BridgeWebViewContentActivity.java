/*
 * Hosts a BridgeWebView that shows either a directory's index.html, a remote address or an HTML
 * article passed in the intent extras. onCreate reads the extras and binds the bridge, which loads
 * the content and asks the page for its method names. It then reads the separate "bundledata"
 * bundle, so that bundle is not yet read when loading starts. Each page method name is registered
 * with this activity as handler, so calls from the page arrive in handle(). A "loadUrl" call in
 * handle() broadcasts a refresh and closes the page; other calls go to the base class action
 * handler. After a page starts loading, the next finger lift reloads it.
 */
package net.zenvotro.wincrm.winjsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;
import net.zenvotro.wincrm.winjsbridge.library.DefaultHandler;
import net.zenvotro.wincrm.winjsbridge.library.JsHandler;
import net.zenvotro.wincrm.winjsbridge.library.NamedHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebViewContentActivity extends WebBridgeBaseActivity implements JsHandler {

    private static final String TAG = BridgeWebViewContentActivity.class.getSimpleName();

    private Activity activity;
    private BridgeWebView webView;

    private String contentDir;
    private String contentTitle;

    private String contentArticle;

    private boolean loadedFromData;

    /**
     * Defaults to true when the extras omit "islocal"; it selects the local or remote branch of
     * loadContent.
     */
    private Boolean isLocal;

    /**
     * A value of 1 makes the title bar back button leave the activity even when the page has
     * history.
     */
    private int backFinish;
    private int jumpBackFinish;

    private TitleBarView titleBar;

    private String currentUrl = "";

    /**
     * Set when a load starts and cleared by a reload. After a load starts, only one touch-up
     * reloads the page until the next load start.
     */
    private boolean pageStarted = false;

    private boolean reloading = false;

    private boolean forceCloseButton = false;

    protected String bundleTreeCode;
    protected String bundleTitle;
    protected String bundleFcCode;
    protected String bundleFvCode;
    protected String parentFcCode;

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            contentDir = bundle.getString("contentdir");
            Logger.traceArgs("mWebPageDir", new String[] { "" + contentDir });
            contentTitle = bundle.getString("contenttitle");
            // The page is treated as local unless the extras explicitly pass false.
            isLocal = bundle.getBoolean("islocal", true);
            contentArticle = bundle.getString("contentarticle");
            backFinish = bundle.getInt("back_finish");
            jumpBackFinish = bundle.getInt("jump_back_finish");
            forceCloseButton = bundle.getBoolean("force_close_closedBt", false);
        }
        webView = (BridgeWebView) findViewById(R.id.webView);
        webView.setLoadStateListener(loadStateListener);
        bindJsHandlers();

    }

    private BridgeWebView.LoadStateListener loadStateListener = new BridgeWebView.LoadStateListener() {
        @Override
        public void onLoadStart() {
            pageStarted = true;
        }

        @Override
        public void onTouch(MotionEvent event) {
            // The reload happens on the finger lift, not on press. When contentDir is empty,
            // reloadContent does nothing and pageStarted stays true.
            if (pageStarted && event.getAction() == MotionEvent.ACTION_UP) {
                reloadContent();
            }
        }
    };

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);

        titleBar.setTitle(contentTitle);

        // 设置后退按钮可见
        titleBar.setBackBtnVisiable(View.VISIBLE);

        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is left when goBackIfPossible returns false, on the student union
                // channel, or when back_finish is 1.
                if (!webView.goBackIfPossible() || ChannelChecks.isStudentUnion() || 1 == backFinish) {
                    NaviEngine.doJumpBack(BridgeWebViewContentActivity.this);
                }
            }
        });
    }

    private void readBundleData() {
        Intent intent = getIntent();
        if (intent != null) {
            // get bundle data by key value
            Bundle bundle = intent.getBundleExtra("bundledata");
            if (bundle != null) {
                bundleTreeCode = bundle.getString("treecode");
                bundleTitle = bundle.getString("title");
                bundleFcCode = bundle.getString("fccode");
                bundleFvCode = bundle.getString("fvcode");
                // The parent fccode is read only when the "bundledata" bundle exists.
                parentFcCode = intent.getStringExtra("pfc");
            }
        }
    }

    @Override
    public void handle(String method, String json, JsBridgeCallback callback) {
        try {
            JSONArray infoArray = new JSONObject(json).optJSONArray("getInterfaceInfo");
            if (infoArray != null && infoArray.length() > 1) {
                String titlestr = infoArray.getString(1);
                titleBar.setTitle(titlestr);
            }
            if (method.equals("loadUrl")) {
                // A "loadUrl" call from the page sends the refresh action as a local broadcast and
                // then closes this page.
                LocalBroadcastManager.getInstance(AppContext.getContext())
                        .sendBroadcast(new Intent("net.zenvotro.action.ACTION_WEBVIEW_REFRESH"));
                NaviEngine.doJumpBack(this);
            } else if (super.callAction(method, json, callback)) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The handlers are set before loadContent, so the page can call native methods as soon as it
     * loads. The interface query runs right after the load request.
     */
    public void bindJsHandlers() {

        // webview初始化，进行本地方法注册绑定
        webView.setDefaultHandler(new DefaultHandler());
        webView.setHandller(this);
        loadContent();
        // get interface information from javascript.
        webView.callHandler("getInterfaceInfo", "", new JsBridgeCallback() {
            @Override
            public void onResult(String data) {
                // The reply must be an object with an "interfaceinfo" array of method names. A
                // missing key throws and is caught, and then no named handlers are registered.
                JSONArray interfaceInfoArray = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    interfaceInfoArray = jsonObject.getJSONArray("interfaceinfo");
                    int jsMethodsLen = interfaceInfoArray.length();
                    if (jsMethodsLen > 0) {
                        for (int i = 0; i < jsMethodsLen; i++) {
                            NamedHandler namedHandler = new NamedHandler(
                                    interfaceInfoArray.getString(i));
                            namedHandler.setHandler(BridgeWebViewContentActivity.this);
                            webView.registerHandler(namedHandler);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reloads only directory or address content. Article HTML is never reloaded, because it is
     * loaded only when contentDir is empty.
     */
    public void reloadContent() {
        if (!TextUtils.isEmpty(contentDir)) {
            // 刷新当前所展示的内容
            reloading = true;
            pageStarted = false;
            Logger.timeTraceArgs(new String[] { "stone", "909:" + contentDir });
            loadContent();
        }
    }

    public void loadContent() {
        if (!isLocal) {

            if (!TextUtils.isEmpty(contentDir)) {
                loadedFromData = false;
                webView.loadWithMode(2, contentDir, this, false);
            }

        } else {

            if (!TextUtils.isEmpty(contentDir)) {
                loadedFromData = false;

                webView.loadWithMode(1, "file://" + contentDir + "index.html", this, false);
            } else if (!TextUtils.isEmpty(contentArticle)) {
                loadedFromData = true;
                if (ChannelChecks.isJsTable()) {
                    // The article is wrapped in place with a fixed viewport and full-width images,
                    // so the field holds the wrapped HTML after this.
                    contentArticle = "<html><head><meta content='width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no' name='viewport'/><style>img{ width:100%}</style></head><body>"
                            + contentArticle + "</body></html>";
                }
                webView.loadData(contentArticle, "text/html;charset=UTF-8", null);
            }
        }

    }

    @Override
    protected void onContentReady() {
        // title bar
        initTitleBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_act_webcontent);

        activity = this;

        // These defaults are set before initWebView, which may overwrite backFinish from the
        // extras.
        loadedFromData = false;
        backFinish = 0;

        // webview初始化
        initWebView();

        // get bundle data by key value
        readBundleData();

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // The web view is resumed with the activity, and any loading indicator is then dismissed.
        if (webView != null) {
            webView.onResume();
        }
        dismissLoading();
    }
}
