/*
 * Activity that fetches an HTML payment form on a background thread and renders it in a WebView.
 * onCreate configures the WebView, shows a spinner dialog and starts run on a new thread. run asks
 * AliWapPayClient for the form and posts the HTML to a static handler. The handler dismisses the
 * dialog, loads the HTML and keeps later navigation inside the WebView. The WebView and dialog
 * live in static fields so that the static handler can reach them.
 */
package net.zenvotro.winbase.pay.aliwap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.util.NetworkUtils;

public class AliWapPayAct extends Activity implements Runnable {

    /**
     * Static so that messageHandler can load into it; it is assigned in onCreate before the worker
     * thread starts.
     */
    static WebView webView;
    private static ProgressDialog progressDialog;

    private AliWapPayClient requester;
    Handler handler = new Handler();

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.getAliPayWapLayoutId());

        webView = (WebView) findViewById(ResourceIds.ViewIds.getWebViewId());
        WebSettings webSettings = webView.getSettings();
        NetworkUtils.appendUserAgentToSettings(webSettings);
        webSettings.setJavaScriptEnabled(true);

        requester = new AliWapPayClient();

        // init ProgressDialog
        progressDialog = ProgressDialog.show(this, this.getString(ResourceIds.StringIds.getPayRequestId()), this
                .getString(ResourceIds.StringIds.getPayingId()));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // start Thread
        new Thread(this).start();
    }

    /**
     * Only message code 1 is handled. It carries the form HTML in obj, and other codes are
     * ignored.
     */
    private static Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:

                    // hide progress
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                    String htmlCode = (String) msg.obj;

                    webView.loadData(htmlCode, "text/html", "utf-8");

                    webView.setWebViewClient(new WebViewClient() {// 内部打开，而不是跳到外部浏览器
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            // Loading the URL here and returning true keeps navigation inside this
                            // WebView.
                            view.loadUrl(url);
                            return true;
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void run() {

        // Prepares a Looper for this worker thread. The final loop call blocks the thread until
        // that looper quits.
        Looper.prepare();

        // The order fields are fixed literals sent as the form request parameters.
        String orderId = "987poijhgrtymnb454trdg875e12";
        String orderSubject = "5元电影票";
        String orderPrice = "0.01";
        // Blocks on the network, which is why it runs here and not in onCreate.
        String htmlCode = requester.requestPayForm(orderId, orderSubject, orderPrice);

        // obtainMessage sets what to 1 and obj to the HTML, matching the handler's only case.
        AliWapPayAct.messageHandler.sendMessage(AliWapPayAct.messageHandler.obtainMessage(1, htmlCode));

        Looper.loop();
    }
}
