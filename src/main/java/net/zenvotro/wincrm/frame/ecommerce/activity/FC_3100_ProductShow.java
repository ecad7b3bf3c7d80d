/*
 * Hosts a page chosen by configuration rather than a fixed layout. onCreate asks ViewConfigParser
 * for the view name of fcCode. If there is none and fcCode is not a properties value, it forwards
 * to FCNotFoundActivity. Otherwise it builds the page with findView, calls its onCreate with the
 * "bundledata" extra and shows its content view. The page is kept in mDelegate, which then
 * receives activity results, back presses and the pause, resume and destroy callbacks.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.ui.BasePage;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;

/**
 * 
 * code:FC-3100
 * desc:商品显示页面
 *
 */
public class FC_3100_ProductShow extends ResourceDownloaderBaseActivity {

	private final static String TAG = FC_3100_ProductShow.class.getSimpleName();
	/**
	 * Stays null when the lookup fails or onCreate throws before findView returns, so every
	 * forwarding method checks it first.
	 */
	private LifecycleCallback mDelegate;
	
	/**
	 * Left empty because the content comes from the delegate page set up in onCreate.
	 */
	@Override
	protected void onContentReady() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(mDelegate != null) {
            mDelegate.onActivityResult(requestCode, resultCode, data);
        }
	}

	@Override
	public void onBackPressed() {
		Logger.timeTraceInMain();
		boolean canFinish = true;
		if(mDelegate != null) {
			// The activity finishes unless the delegate is a BasePage whose onBackPressed returns
			// true, meaning the page consumed the press; a delegate of any other type never blocks
			// finishing.
			canFinish = !(mDelegate instanceof BasePage && ((BasePage) mDelegate).onBackPressed());
		}
		if(canFinish) {
			super.onBackPressed();
		}
		Logger.timeTraceInMain();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.timeTraceInMain();
		super.onCreate(savedInstanceState);
 		try {
	        // Clears the base-class autoLoad flag before the configured page is created.
	        autoLoad = false;

	        ViewConfigParser parser = ViewConfigParser.getInstance();
	        String viewName = parser.lookupString(fcCode);
	        // Both tests are needed: an empty view name still goes on to findView when fcCode is a
	        // properties value.
	        if (TextUtils.isEmpty(viewName) && !WinFcConstant.isPropertiesValue(fcCode)) {
	        	Logger.timeTraceInMain(FCNotFoundActivity.TAG, fcCode, viewName);
                Intent intent = new Intent(FC_3100_ProductShow.this, FCNotFoundActivity.class);
                NaviEngine.doJumpForward(FC_3100_ProductShow.this, intent);
                // Returns without finishing this activity and skips the closing time trace.
                return;
	        } else {
	            mDelegate = parser.findView(fcCode, fvCode);
	            // getBundleExtra returns null when the caller put no "bundledata" extra, so the
	            // page must accept a null Bundle.
	            mDelegate.onCreate(FC_3100_ProductShow.this, getIntent().getBundleExtra("bundledata"));
	            // Must follow the page's onCreate, since the content view is built there.
	            setContentView(mDelegate.getContentView());
	        }
			
		} catch (Exception e) {
			// Any exception from the lookup or page creation is logged with fcCode and fvCode and
			// swallowed; the activity then stays open without a content view, and mDelegate may
			// already be set.
			Logger.traceArgs(TAG, fcCode, fvCode);
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		Logger.timeTraceInMain();
	}
	
	@Override
	public void onDestroy() {
		Logger.timeTraceInMain();
		super.onDestroy();
		// As the other page hosts do: the page's onPause releases what its onCreate set up.
        if(mDelegate != null) {
            mDelegate.onPause();
        }
		Logger.timeTraceInMain();
	}

    @Override
    public void onPause() {
		Logger.timeTraceInMain();
        super.onPause();
        // As the other page hosts do: the page's onDestroy is its pause step.
        if(mDelegate != null) {
            mDelegate.onDestroy();
        }
		Logger.timeTraceInMain();
    }

	@Override
	protected void onResume() {
		Logger.timeTraceInMain();
		super.onResume();
        if(mDelegate != null) {
            mDelegate.onStop();
        }
		Logger.timeTraceInMain();
	}

	/**
	 * Only traces timing, because the hosted page does its own rendering.
	 */
	@Override
	public void onSuccess() {
		Logger.timeTraceInMain();
	}
}
