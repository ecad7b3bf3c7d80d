package net.zenvotro.wincrm.winjsbridge.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;

@SuppressLint("SetJavaScriptEnabled")
public class BridgeWebView extends WebView {

    public interface LoadStateListener {
        void onLoadStart();
        void onTouch(MotionEvent e);
    }

    private final String TAG = "BridgeWebView";
    private LoadStateListener loadStateListener;

    private Context context;
    /**
     * Asset script injected by onPageFinished after every page load; when null, nothing is
     * injected.
     */
    String bridgeJsName = "WebViewJavascriptBridge.js";

    /**
     * Reply callbacks waiting on the page. They are keyed by the generated callbackId, or by the
     * key loadUrlWithCallback derives from its URL, and each entry is removed once its reply is
     * delivered.
     */
    Map<String, JsBridgeCallback> callbacks;
    /**
     * Runs page requests that carry no handler name.
     */
    JsHandler defaultHandler;
    /**
     * Handlers by name, filled by registerHandler; a page request naming an absent key is dropped.
     */
    Map<String, JsHandler> handlers;
    /**
     * Holds messages sent before the first page finishes. onPageFinished flushes the list and then
     * sets it to null, and from then on enqueueMessage injects messages directly.
     */
    List<BridgeMessage> pendingMessages;

    /**
     * Increases with each registered callback, so two ids made within the same millisecond still
     * differ.
     */
    private long callbackCounter;
    /**
     * Index 0 and 1 are chosen from the box state in loadWithMode, and index 2 is loaded after any
     * load error.
     */
    private static List<String> errorPages = new ArrayList<String>(3);
    private boolean initialized = false;
    private String titleName;
    /**
     * Replaced by each registerHandler call, or by setHandller.
     */
    private JsHandler handler;
    private String handlerName;
    static{
        errorPages.add(0,"file:///android_asset/neterr/boxnonet404/index.html");
        errorPages.add(1,"file:///android_asset/neterr/boxtimeout404/index.html");
        errorPages.add(2,"file:///android_asset/neterr/nonet404/index.html");
    }


    /**
     * Each constructor sets up the same empty bridge state, then applies initSettings.
     */
    public BridgeWebView(Context context) {
        super(context);
        this.callbacks = new HashMap<>();
        this.handlers = new HashMap<>();
        this.defaultHandler = new DefaultHandler();
        this.pendingMessages = new ArrayList<BridgeMessage>();
        this.callbackCounter = 0;
        this.context = context;
        initSettings();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.callbacks = new HashMap<>();
        this.handlers = new HashMap<>();
        this.defaultHandler = new DefaultHandler();
        this.pendingMessages = new ArrayList<BridgeMessage>();
        this.callbackCounter = 0;
        this.context = context;
        initSettings();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.callbacks = new HashMap<>();
        this.handlers = new HashMap<>();
        this.defaultHandler = new DefaultHandler();
        this.pendingMessages = new ArrayList<BridgeMessage>();
        this.callbackCounter = 0;
        this.context = context;
        initSettings();
    }


    /**
     * Both the id and the data come from the return URL through BridgeUtils. An unknown id is
     * ignored, and a known one runs once because it is removed after use.
     */
    private void dispatchResponse(String url){
        String responseId = BridgeUtils.getCallbackIdFromReturnUrl(url);
        JsBridgeCallback resultCallbackJS = callbacks.get(responseId);
        String cbResult = BridgeUtils.getDataFromReturnUrl(url);
        if (resultCallbackJS != null) {
            resultCallbackJS.onResult(cbResult);
            callbacks.remove(responseId);
        }
    }

    /**
     * Before the first page finishes, pendingMessages is a list and the message waits in it. Once
     * onPageFinished has flushed the list and nulled it, the message goes straight to the page.
     */
    private void enqueueMessage(BridgeMessage message){
        if (this.pendingMessages != null) {
            pendingMessages.add(message);
        } else {
            this.evaluateMessage(message);
        }
    }

    /**
     * Empty data or an empty handler name is left null, so that key is left out of the JSON.
     */
    private void sendMessage(String handlerName, String data, JsBridgeCallback callback) {

        BridgeMessage message = new BridgeMessage();
        if (!TextUtils.isEmpty(data)) {
            message.setData(data);
        }

        if (callback != null) {
            // Example: the third callback registered gets JAVA_CB_3_ followed by the current
            // thread's CPU time in milliseconds.
            String responseId = String.format("JAVA_CB_%s", ((++this.callbackCounter) + "_" + SystemClock.currentThreadTimeMillis()));
            this.callbacks.put(responseId, callback);
            message.setCallbackId(responseId);
        }
        if (!TextUtils.isEmpty(handlerName)) {
            message.setHandlerName(handlerName);
        }
        this.enqueueMessage(message);
    }


    /**
     * 注入消息到 JS
     *
     * @param message 规定的消息
     */
    private void evaluateMessage(BridgeMessage message) {
        // The JSON goes inside a single-quoted JavaScript string, so it is escaped in three
        // passes. First, a backslash followed by anything other than u, t, r or n becomes three
        // backslashes. Second, a double quote not already preceded by a backslash gets one. Third,
        // every single quote gets a backslash.
        final String script = String.format("javascript:WebViewJavascriptBridge._handleMessageFromNative('%s');",
                message.toJson().replaceAll("(\\\\)([^utrn])", "\\\\\\\\$1$2").replaceAll("(?<=[^\\\\])(\")", "\\\\\"")
                        .replace("'", "\\'"));
        // WebView calls must happen on the main thread, so a call from any other thread is posted
        // to the main looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrl(script);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }

    /**
     * 判断url是否，在给定的 error page
     *
     * @param url
     * @return
     */
    private boolean isErrorPage(String url) {
        // Exact string match against the three asset URLs; a null url returns false.
        return (errorPages.contains(url));
    }

    /**
     * 初始化 webview，实现对 js 和 native 互相调用
     */
    private void initSettings() {

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        WebSettings settings = this.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        NetworkUtils.appendUserAgentToSettings(settings);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // The value is a percentage, so pages start at 25 percent zoom.
        this.setInitialScale(25);
        this.setWebViewClient(new BridgeWebViewClient());
    }



    /**
     * Called when nothing could be loaded or a load error occurred, not when a page actually
     * starts loading.
     */
    private void notifyLoadListener() {
        if (loadStateListener != null) {
            loadStateListener.onLoadStart();
        }
    }


    public void clearLoadStateListener() {
        loadStateListener = null;
    }

    /**
     * 加载指定错误页面
     *
     * @param pagerPosition
     */
    public void loadErrorPage(int pagerPosition) {
        // An index outside 0 to 2 is caught and logged, and nothing loads.
        try {
            String url = errorPages.get(pagerPosition);
            if (isErrorPage(url)) {
                loadUrl(url);
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }


    /**
     * 加载提供的url
     *
     * @param mode                0 加载本地文件，1 直接加载 url，2 按盒子与网络状态加载
     * @param url                 访问的地址
     * @param activity
     * @param outOfAppWork        规定是否加载应用内
     *                            false： 应用内
     *                            true： 应用外
     */
    public void loadWithMode(int mode, String url, Activity activity, boolean outOfAppWork) {
        // A mode other than 0, 1 or 2 loads nothing.
        switch (mode) {
            case 0:   // 加载本地文件夹下文件

                loadUrl("file:///android_asset/" + url + "/index.html");

                break;
            case 1:

                loadUrl(url);

                break;
            case 2:
                if (!TextUtils.isEmpty(url)) {
                    BoxManager manager = BoxManager.getInstance(activity);
                    // With the box ready, its status and flags decide between the real URL and
                    // error page 0 or 1.
                    if (manager.isBoxReady()) {

                        // -1 表示直接加载 url，否则为错误页面序号
                        int pagerIndex = 1;
                        // Status 0 or 2 loads the URL unless a timeout is pending, which shows
                        // page 1. Status 1 loads the URL only while the box is busy, and otherwise
                        // shows page 0. Any other status shows page 0.
                        switch (manager.getBoxStatus()) {
                            case 0:
                            case 2:
                                if (!manager.isTimeoutPending()) {
                                    pagerIndex = -1;
                                }
                                break;
                            case 1:
                                if (!manager.isBoxBusy()) {
                                    pagerIndex = 0;
                                } else {
                                    pagerIndex = -1;
                                }
                                break;
                            default:
                                pagerIndex = 0;
                                break;
                        }
                        if (-1 == pagerIndex) {
                            loadUrl(url);
                        } else {

                            loadErrorPage(pagerIndex);
                        }

                    } else {
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            if (outOfAppWork) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new  Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                                activity.finish();
                            } else {
                                loadUrl(url);
                            }
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                url = "file:///android_asset/html/" + url + ".html";
                                Logger.debugObjects("local url:", url);
                                loadUrl(url);
                            } else {
                                notifyLoadListener();
                            }
                        }
                    }

                } else {

                    // An empty URL loads nothing and only notifies the listener.
                    notifyLoadListener();
                    Logger.timeTraceArgs(TAG, "There is no website");
                }
                break;
        }

    }

    /**
     * 提供的方法调用 JS，通过 CallBack 方式来实现回调，通过 handlerName 唯一确认调用时的
     *
     * @param handlerName
     * @param data
     * @param callback
     */
    public void callHandler(String handlerName, String data, JsBridgeCallback callback) {
        // Before the first page finishes, the message is only queued; it reaches the page from
        // onPageFinished.
        sendMessage(handlerName, data, callback);
    }


    /**
     * 通过 loadUrl 方式回调 JS 方法
     */
    public void loadUrlWithCallback(String url, JsBridgeCallback callback) {
        this.loadUrl(url);
        this.callbacks.put(BridgeUtils.parseFunctionName(url), callback);
    }

    public void setDefaultHandler(JsHandler handler) {
        this.defaultHandler = handler;
    }

    public void setAction(String url) {
    }


    /**
     * A NamedHandler with no handler set is ignored. Registering a second handler under an
     * existing name replaces the first.
     */
    public void registerHandler(final NamedHandler namedHandler) {
        String args = namedHandler.name;
        handler = namedHandler.getHandler();
        if (handler != null) {
            this.handlers.put(args, handler);
        }
    }

    /**
     * Returns true after moving back and false when there is no history, leaving the page as it
     * is.
     */
    public boolean goBackIfPossible() {
        if (isErrorPage(getUrl())) {
            if (canGoBack()) {
                if (canGoBackOrForward(-2)) { //回至加载错误页面的上一页面
                    goBackOrForward(-2);
                } else {
                    goBack();
                }
                return true;
            }
        } else {
            if (canGoBack()) {
                goBack();
                return true;
            }
        }
        return false;

    }


    /**
     * 从 JS 拉取消息队列，分发响应回调或交给对应的处理器
     */
    public void fetchQueue() {
        // Runs only on the main thread; a call from any other thread does nothing.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrlWithCallback("javascript:WebViewJavascriptBridge._fetchQueue();", new JsBridgeCallback() {
                @Override
                public void onResult(String data) {
                    List<BridgeMessage> list;
                    try {
                        // parseMessages reports JSON errors itself and returns an empty or partial
                        // list rather than throwing.
                        list = BridgeMessage.parseMessages(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        final BridgeMessage message = list.get(i);
                        final String responseId = message.getResponseId();
                        // A response id marks the answer to a call made from Java: the stored
                        // callback gets the response data and is then removed.
                        if (!TextUtils.isEmpty(responseId)) {
                            JsBridgeCallback callback = callbacks.get(responseId);
                            String responseData = message.getResponseData();
                            if (callback != null) {
                                callback.onResult(responseData);
                                callbacks.remove(responseId);
                            }
                        } else {
                            JsBridgeCallback callback;
                            final String callbackId = message.getCallbackId();
                            // A request that carries a callbackId gets its handler's result queued
                            // back to the page as a reply, with that id as responseId. Without a
                            // callbackId, the handler's result is discarded.
                            if (!TextUtils.isEmpty(callbackId)) {
                                callback = new JsBridgeCallback() {
                                    @Override
                                    public void onResult(String data) {
                                        BridgeMessage responseMsg = new BridgeMessage();
                                        responseMsg.setResponseId(callbackId);
                                        responseMsg.setResponseData(data);
                                        enqueueMessage(responseMsg);
                                    }
                                };
                            } else {
                                callback = new JsBridgeCallback() {
                                    @Override
                                    public void onResult(String data) {
                                        // no logic
                                    }
                                };
                            }
                            JsHandler handler;
                            // A named request goes only to the handler registered under that name
                            // and is dropped if there is none; an unnamed request goes to
                            // defaultHandler.
                            handler = (!TextUtils.isEmpty(message.getHandlerName())) ? handlers.get(message.getHandlerName()) : defaultHandler;
                            if (handler != null) {
                                handler.handle(message.getHandlerName(), message.getData(), callback);
                            }
                        }
                    }
                }
            });
        }

    }

    public String getHadlerName() {
        return handlerName;
    }

    public JsHandler getHandller() {
        return handler;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setHandller(JsHandler handler) {
        this.handler = handler;
    }

    public void setLoadStateListener(LoadStateListener loadStateListener) {
        this.loadStateListener = loadStateListener;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener sees every touch before the WebView handles it, and cannot consume it.
        if (loadStateListener != null) {
            loadStateListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    class BridgeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Injected after every finished page, because each navigation starts a new JavaScript
            // context without the bridge.
            if (bridgeJsName != null) {
                BridgeUtils.loadLocalJs(view, bridgeJsName);
            }
            // The queue is flushed after the script injection, so the _handleMessageFromNative
            // calls are issued after it. Nulling the list means later page loads never send these
            // messages again.
            if (pendingMessages != null) {
                for (BridgeMessage message : pendingMessages) {
                    evaluateMessage(message);
                }
                pendingMessages = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error shows error page 2 and reports to the listener.
            loadErrorPage(2);
            notifyLoadListener();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the bridge's messages are read decoded; an ordinary link is loaded as the page gave it
            String link = url;
            try {
                // If decoding fails, url keeps its original form and is matched as given.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
            } else if (url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                context.startActivity(intent);
            } else if (url.startsWith("yy://return/")) {
                dispatchResponse(url);
            } else if (url.startsWith("yy://")) {
                fetchQueue();
            } else {
                loadUrl(link);
            }
            // Returning true means the WebView never navigates on its own: ordinary links are
            // loaded again through loadUrl, and phone and SMS links are passed to other apps.
            return true;
        }
    }


}
