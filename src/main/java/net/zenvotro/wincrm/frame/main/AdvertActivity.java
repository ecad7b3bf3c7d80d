/*
 * Full-screen launch screen that shows the advert page AdvertManager builds from its cache, or
 * goes straight to the main screen when there is none. onCreate asks AdvertManager for a
 * LifecycleCallback page, passes it onCreate and places its content view in the layout container.
 * start3 queues a refresh of the ad cache for the next launch, then jumps to the main screen and
 * finishes this activity.
 */
package net.zenvotro.wincrm.frame.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;

public class AdvertActivity extends WinStatBaseActivity implements ActivityStarter {

	/**
	 * Ad page returned by AdvertManager.createAdView; stays null when no image, video or bundled
	 * video is available, and the lifecycle overrides skip it then.
	 */
	private LifecycleCallback advertView;

	@Override
	public void start3(Class<?> nextPage, Object... params) {
        Logger.timeTraceInMain();
        // fetchAds only sends the request and downloads on background threads, so the jump below
        // is not delayed by it.
        AdvertManager.getInstance().fetchAds();
        Logger.timeTraceInMain();
        NaviEngine.doJumpForwardFinish(this, ResourceBase.getMainIntent(this.getApplicationContext()));
        Logger.timeTraceInMain();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Logger.timeTraceInMain();
		super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView; Android rejects it once content has
        // been added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wincrm_acvt_cmmn_advertactivity_layout);
        advertView = AdvertManager.getInstance().createAdView();
        // Null here means there is nothing to show, so the main screen opens at once and this
        // activity finishes without showing an ad.
        if (advertView == null) {
            Logger.timeTraceInMain();
            NaviEngine.doJumpForwardFinish(this, ResourceBase.getMainIntent(this.getApplicationContext()));
            Logger.timeTraceInMain();
        } else {
            advertView.onCreate(this, null);
            RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Pinning all four edges together with MATCH_PARENT makes the ad fill the whole
            // container.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            View realView = advertView.getContentView();
            realView.setLayoutParams(layoutParams);
            container.addView(realView);
            Logger.timeTraceInMain();
        }
	}

	@Override
	public void onBackPressed() {
		// Do Nothing
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (advertView != null) {
            advertView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (advertView != null) {
            advertView.onStop();
        }
    }
}
