/*
 * Hosts a web page joined to a JavaScript bridge, and manages the title bar and full-screen video
 * around it. onCreate builds the views, the chrome client and a local refresh receiver. If the
 * launching intent carries a URL, the page loads at once and autoLoad is set false. Otherwise
 * onContentReady later takes the URL and title from currentResource, may append user query
 * parameters, and loads. loadPage asks the page for its interface names and registers a
 * NamedHandler for each, all routed to handle(). handle() lets the base class callAction try
 * first, then reacts to setTitle and showTitle. onDestroy tears down the listeners, the web view
 * and the receiver.
 */
package net.zenvotro.wincrm.winjsbridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ActivityCollector;
import net.zenvotro.wincrm.winjsbridge.library.BridgeManager;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;
import net.zenvotro.wincrm.winjsbridge.library.DefaultHandler;
import net.zenvotro.wincrm.winjsbridge.library.FullscreenChromeClient;
import net.zenvotro.wincrm.winjsbridge.library.JsHandler;
import net.zenvotro.wincrm.winjsbridge.library.NamedHandler;
import net.zenvotro.wincrm.winjsbridge.library.TitleListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class BridgewebViewActivity extends WebBridgeBaseActivity implements JsHandler,
		TitleListener {
	
	private final String TAG = BridgewebViewActivity.class.getSimpleName();
	
	private BridgeWebView webView;
	private ViewGroup videoContainer;
	private ViewGroup fullScreenContainer;
	private FullscreenChromeClient videoHelper;
	private ImageView fullScreenCloseView;
	/**
	 * Page address, taken from the contentdir extra or from the resource action, and possibly
	 * extended with user parameters before loadPage reads it.
	 */
	private String url;
	private Activity hostActivity;

	private String productTreecode = "";
	/**
	 * Title for the bar. While empty, onTitleReceived may fill it from the page's own title.
	 */
	private String pageTitle = "";
	private String rightBtnTitle = "";
	/**
	 * When true, the back key bypasses web history and goes straight to the base activity
	 * handling.
	 */
	private boolean skipWebBack = false;
	
	private Animation hideAnimation;
	private Animation showAnimation;
	/**
	 * Raw Y of the previous touch event, so each move measures only the drag since the last event;
	 * -1 until the first ACTION_DOWN.
	 */
	private float lastTouchY = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.wincrm_jsbridge_webview);
		webView = (BridgeWebView) findViewById(R.id.webView);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);

		fullScreenCloseView = (ImageView) findViewById(R.id.videoFullScreen_close);
		fullScreenCloseView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The close button leaves full-screen video through the chrome client, which in
				// turn fires onFullscreenChanged(false).
				videoHelper.exitCustomView();
			}
		});
		videoContainer = (ViewGroup) findViewById(R.id.video_container);
		fullScreenContainer = (ViewGroup) findViewById(R.id.videoFullScreen_container);
		videoHelper = new FullscreenChromeClient(webView, videoContainer, fullScreenContainer, this);
		videoHelper.setTitleListener(this);
		videoHelper.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean isFullscreenEnable) {
                fullScreenCloseView.setVisibility(isFullscreenEnable ? View.VISIBLE : View.GONE);
                if (isFullscreenEnable) {
                    // 进入全屏模式
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // 退出全屏模式
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.zenvotro.action.ACTION_WEBVIEW_REFRESH");
        // Each registration must be matched by the unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, intentFilter);

		// hostActivity must be set before registerWithCollector and the animations, which both use
		// it.
		hostActivity = this;

		BridgeManager.getInstance().register(this);

		
		// The chrome client feeds both onTitleReceived and the full-screen listener above.
		webView.setWebChromeClient(videoHelper);

		Intent intent = getIntent();
		if(intent != null) {
			url = intent.getStringExtra("contentdir");
			pageTitle = intent.getStringExtra("contenttitle");
			if(!TextUtils.isEmpty(url)){
				// autoLoad false marks the intent path, so onResume sets up the title and back
				// button from the intent instead of the resource.
				this.autoLoad = false;
				this.loadPage();
			}
		}
		
		registerWithCollector();

		titleBar.setCloseVisibility(View.VISIBLE);
        titleBar.getCloseBtn().setTextColor(
                getResources().getColor(R.color.white));
		titleBar.setCloseOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				// The close button leaves the screen without walking web history.
				NaviEngine.doJumpBack(BridgewebViewActivity.this);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Listeners are cleared before destroy so the chrome client and web view stop calling
			// back into this activity.
			videoHelper.clearTitleListener();
			webView.clearLoadStateListener();
			webView.destroy();
		}
		ActivityCollector.unregister(hostActivity);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
	}	

	/**
	 * Visibility changes only when each animation ends, so isShown() in the touch listener reports
	 * the state from before the current animation.
	 */
	private void initAnimations() {
		hideAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.component_push_bottom_out);
		showAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.component_push_bottom_in);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				titleBar.setVisibility(View.VISIBLE);
			}
		});
		
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				titleBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Down drags of more than 60 px show the bar, and up drags of more than 30 px hide it. For
	 * example, from Y 400 a move to 470 gives 70 > 60 and shows a hidden bar, while a move to 360
	 * gives -40, and 40 > 30 hides a shown bar. Returning false leaves the touch to the web view
	 * so it still scrolls.
	 */
	private void setupTitleBarToggle() {
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float distance = -1;
				float hideLimit = 30f;
				float showLimit = 60f;
				switch(event.getAction()) { 
					case MotionEvent.ACTION_DOWN: {
						lastTouchY = event.getRawY();
					}
					break;
					case MotionEvent.ACTION_MOVE: {
						distance = event.getRawY() - lastTouchY;
						lastTouchY = event.getRawY();
						if(distance > showLimit) {
							if(!titleBar.isShown()) {
								titleBar.startAnimation(showAnimation);
							}
						}
				        else if(-distance > hideLimit) {
				        	if(titleBar.isShown()) {
				        		titleBar.startAnimation(hideAnimation);
				        	}
					    }
					}
					break;
					default:
					break;
				}
				return false;
			}

		});
	}
	
	/**
	 * Also runs on every refresh broadcast, so handlers are set again and the interface list is
	 * requested again for the current url.
	 */
	public void loadPage() {
		webView.setDefaultHandler(new DefaultHandler());
		webView.setHandller(this);
		webView.loadUrl(url);
		webView.callHandler("getInterfaceInfo", "", new JsBridgeCallback() {

			@Override
			public void onResult(String data) {
				try {
					// The page is expected to answer with {"interfaceinfo":[names]}. Each name
					// becomes a NamedHandler that forwards to handle(), and a JSON error stops
					// registration at that point.
					JSONArray array = new JSONObject(data).getJSONArray("interfaceinfo");
					int l = array.length();
					if(l > 0) {
						for(int i = 0; i < l; i++) {
							NamedHandler handler = new NamedHandler(array.getString(i));
							handler.setHandler(BridgewebViewActivity.this);
							webView.registerHandler(handler);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	@Override
	protected void onContentReady() {
		currentResource.getAction();
		// autoLoad true marks the resource path, so onResume skips its intent-based title and
		// back-button setup.
		this.autoLoad = true;
		url = currentResource.getAction().getUrl();
		pageTitle = currentResource.getTitle().getText();
		if(needsUserInfo()) {
			try {
				CustomerInfo bean = userManager.getCustomerInfo();
				if(url.contains("?")) {
					url += "&";
				} else {
					url += "?";
				}
				
				url += "userid=" + URLEncoder.encode(String.valueOf(bean.getCustomerId()), "UTF-8");
				url += "&cardNo=" + URLEncoder.encode(String.valueOf(bean.getCardNo()), "UTF-8");
				url += "&nickName=" + URLEncoder.encode(String.valueOf(bean.getNickName()), "UTF-8");
			} catch (Exception e) {
				Logger.timeTraceArgs(e.getMessage());
			}
		}
		titleBar.setBackBtnVisiable(View.VISIBLE);
		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back first steps through web history. Only when none is left does it jump back
				// and finish every activity in ActivityCollector.
				if (webView.goBackIfPossible()){
					webView.goBack();
					return;
				}
				NaviEngine.doJumpBack(BridgewebViewActivity.this);
				ActivityCollector.finishAll();
			}
		});

		loadPage();
	}
	
	@Override
    public void onSuccess(){}
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class gets the first chance at a result, and only results it does not handle
		// reach the framework.
		if (!super.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void handle(String type, String msg, JsBridgeCallback callback) {
		// callAction returning true means the base class consumed the call. Otherwise only
		// setTitle and showTitle are acted on, other types are ignored, and JSON errors are
		// printed.
		if(!super.callAction(type, msg, callback)) {
			try {
				if(type.equals("setTitle")) {
					applyTitleBarInfo(msg);
				}
				else if(type.equals("showTitle")) {
					handleInterfaceInfo(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void handleInterfaceInfo(String interfaceinfo) throws JSONException {
		// Expects {"getInterfaceInfo":["true",…]}. Only the exact string "true" turns on
		// scroll-to-toggle for the title bar, and a missing key throws to handle().
		JSONArray array = new JSONObject(interfaceinfo).getJSONArray("getInterfaceInfo");
		String tag = array.getString(0);
		if (tag.equals("true"))
		{
			initAnimations();
			setupTitleBarToggle();
		}
	}
	
	public void applyTitleBarInfo(String titleBarInfo)
			throws JSONException {
		// Array items are the title, then an optional right-button label and tree code. optString
		// yields "" for missing entries, so ["Offers"] clears both. An empty array keeps the
		// previous values.
		JSONArray array = new JSONObject(titleBarInfo).getJSONArray("getInterfaceInfo");
		if(array != null && array.length() >= 1) {
			pageTitle = array.getString(0);
			rightBtnTitle = array.optString(1);
			productTreecode = array.optString(2);
		}
		
		titleBar.setVisibility(View.VISIBLE);
		titleBar.setTitle(pageTitle);
		// This back listener replaces the history-aware one and always leaves the screen.
		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(hostActivity);
			}
		});
		
		titleBar.setRightBtnVisiable(View.VISIBLE);
		titleBar.setRightBtnTitle(rightBtnTitle);
		
		titleBar.setRightBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right button navigates only when a tree code was given, and otherwise just
				// logs.
				if(!TextUtils.isEmpty(productTreecode)) {
					NaviTreecodeJump jump = new NaviTreecodeJump(hostActivity);
					jump.doJump(productTreecode);
				}
				else {
					Logger.timeTraceArgs(TAG, "There is no producttreecode");
				}
			}
		});
	}
	
	@Override
	public void onTitleReceived(String title) {
		// Only fills an empty title, so titles from the intent, the resource or setTitle take
		// precedence over the page's own title.
		if (TextUtils.isEmpty(pageTitle)) {
			pageTitle = title;
			titleBar.setTitle(pageTitle);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// With skipWebBack false, the back key first walks web history and is consumed if a
			// page was popped.
			if (skipWebBack) {
				return super.onKeyDown(keyCode, event);
			}
			//返回网页的上一页面
			if (webView.goBackIfPossible()){
				webView.goBack();
				return true;
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
		
	private boolean needsUserInfo() {
		// 是否需要在链接上附加用户信息
		return "1".equals(currentResource.getDetail().getLoginFlag()) ? true : false;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!this.autoLoad) {
			// On the intent path the bar is shown only when the intent supplied a title.
			if(!TextUtils.isEmpty(pageTitle)) {
				titleBar.setVisibility(View.VISIBLE);
				titleBar.setTitle(this.getIntent().getStringExtra("contenttitle"));
			}
			else {
				titleBar.setVisibility(View.GONE);
			}
			titleBar.setBackBtnVisiable(View.VISIBLE);
			titleBar.setBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (webView.goBackIfPossible()){
						webView.goBack();
						return;
					}
					NaviEngine.doJumpBack(BridgewebViewActivity.this);
					ActivityCollector.finishAll();
				}
			});
		}

		// Runs on every resume, so the bar always ends up showing the current pageTitle.
		titleBar.setTitle(this.pageTitle);
	}

	private void registerWithCollector(){
		ActivityCollector.register(hostActivity);
	}

	private void reloadPage(){
		loadPage();
	}

	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, and a match reloads the current url through
            // loadPage.
            if ("net.zenvotro.action.ACTION_WEBVIEW_REFRESH".equals(intent.getAction())) {
            	reloadPage();
            }
        }
    };
}
