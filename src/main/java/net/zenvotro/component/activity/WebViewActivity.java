/*
 * Hosts a WebView that loads the "url" extra. It turns on JavaScript, zoom, wide viewport and
 * default caching, keeps link navigation inside the same view, and exposes the activity to page
 * scripts under the name "java2js". The "type" extra picks how the title bar behaves. For
 * "huashu", back returns RESULT_OK with TextHelper's text under "huashutext" and leaves through
 * NaviEngineBase. For any other type, a fixed title is shown and back simply finishes.
 */
package net.zenvotro.component.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zenvotro.component.R;
import net.zenvotro.component.naviengine.NaviEngineBase;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.TextHelper;

public class WebViewActivity extends WinStatBaseActivity {
	private WebView webView;
	/**
	 * Held so the back-click listener can pass the activity to TextHelper.getText.
	 */
	private Activity activity;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features cannot be added once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this;
		setContentView(R.layout.component_webview_layout);

		webView = (WebView) findViewById(R.id.webView);
		WebSettings ws = webView.getSettings();
		// Together with overview mode, the page is laid out at its own viewport width and then
		// zoomed out to fit the screen.
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(false);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		ws.setDefaultTextEncodingName("utf-8");
		ws.setAppCacheEnabled(true);
		// LOAD_DEFAULT uses cached resources while they are valid and otherwise goes to the
		// network.
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);

		NetworkUtils.appendUserAgentToSettings(ws);

		webView.addJavascriptInterface(this, "java2js");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every followed link in this
				// WebView rather than passing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			String url = extras.getString("url");
			webView.loadUrl(url);

			String type = extras.getString("type");
			TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);

			// TextUtils.equals accepts null, so a missing "type" extra takes the else branch.
			if (TextUtils.equals(type, "huashu")) {
				titleBar.setTitle(getString(R.string.lorealba_speak_tip));
				titleBar.setBackListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						String retText = TextHelper
								.getText(activity);
						// Null or empty text is sent as an empty string, so the caller always
						// finds the extra.
						data.putExtra("huashutext", !TextUtils.isEmpty(retText) ? retText.toString() : "");
						// The result is set before leaving, so it is in place when the activity
						// finishes.
						setResult(RESULT_OK, data);
						NaviEngineBase.doJumpBack(WebViewActivity.this);
					}
				});
				titleBar.setBackBtnVisiable(View.VISIBLE);
			} else {
				// The title bar is shown explicitly in this branch. The "huashu" branch shows the
				// back button instead.
				titleBar.setVisibility(View.VISIBLE);
				titleBar.setTitle("活动详情");
				titleBar.setBackListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}
}
