/*
 * Embeds a scanner activity, loaded by class name, inside the layout's content area through a
 * LocalActivityManager, but only after that area has a measured non-zero height, which is sent
 * along as the "scan.height" extra. A tap on the bottom view broadcasts "net.zenvotro.scan.start"
 * within this package. A receiver for "net.zenvotro.scan.result" shows each "content" extra as a
 * toast. The lifecycle callbacks forward to the LocalActivityManager so the embedded activity
 * pauses, resumes and is destroyed with this one.
 */
package net.zenvotro.winscanner;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;

public class TestLaunchActivity extends Activity {
    private static final String TAG;
    
    static {
        TAG = TestLaunchActivity.class.getSimpleName();
    }
    
    private LocalActivityManager mLocalActivityManager;
    private LinearLayout mShowLayout;
    /**
     * Stays 0 until the first layout pass that reports a non-zero height, then holds that height
     * for the embedded activity.
     */
    private int mShowLayoutHeight = 0;

    private Activity mActivity;

    /**
     * The target class is resolved by name at run time, so a missing class throws inside the try
     * and is only logged; in that case no view is added to mShowLayout.
     */
    private void startEmbedScanActivity() {
    	try {
    		Class renderClass          = Class.forName("net.zenvotro.winscanner.WinScannerForCustomize");
        	Intent renderIntent        = new Intent(this, renderClass);
        	renderIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	renderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	renderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        	
        	ArrayList<String> formats  = new ArrayList<String>();
        	formats.add("EAN_13");
        	formats.add("EAN_8");
        	
        	// The format names travel as a serializable ArrayList under "SCAN_FORMATS", and the
        	// remaining extras are scan options read by the started activity.
        	renderIntent.putExtra("SCAN_FORMATS", formats);
        	renderIntent.putExtra("scan.qrcode", false);
        	renderIntent.putExtra("scan.1dim", true);
        	renderIntent.putExtra("scan.finishOnSuccess", false);
        	renderIntent.putExtra("scan.tip", "");
        	renderIntent.putExtra("scan.lightbutton.show", true);
        	renderIntent.putExtra("scan.height", mShowLayoutHeight);
        	
        	// The child activity is hosted under the id "scan_layout", and its decor view is
        	// placed into mShowLayout with MATCH_PARENT so it fills the measured area.
        	Window renderWindow = mLocalActivityManager.startActivity("scan_layout", renderIntent);
        	View renderView = renderWindow.getDecorView();
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.MATCH_PARENT);
        	mShowLayout.addView(renderView, params);
		} catch (Throwable e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
    
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        setContentView(R.layout.winscanner_acvt_mall_fc_ml_103_layout);
        mActivity = this;

        View bottomview = findViewById(R.id.bottomlayout);
        bottomview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent rescanIntent = new Intent("net.zenvotro.scan.start");
				// Setting the package keeps the broadcast inside this application.
				rescanIntent.setPackage(getPackageName());
				TestLaunchActivity.this.sendBroadcast(rescanIntent);			
			}
		});

        mShowLayout = (LinearLayout) findViewById(R.id.acvt_mall_fc103_content_view);
        mShowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int newHeight = mShowLayout.getHeight();
				// A pass with height 0 is ignored. For example, if the first pass reports 0 and a
				// later pass reports 1200, then 1200 is stored and the listener removes itself, so
				// the embed runs exactly once.
				if ((newHeight != 0) && (newHeight != mShowLayoutHeight)) {
					mShowLayoutHeight = newHeight;
					ViewTreeObserver observer = mShowLayout.getViewTreeObserver();
					observer.removeGlobalOnLayoutListener(this);
					startEmbedScanActivity();
				}
			}
		});
        
        // This runs before any layout pass can call startEmbedScanActivity, so
        // mLocalActivityManager is always set by then. The true argument selects single mode, in
        // which one child activity is active at a time.
        mLocalActivityManager = new LocalActivityManager(this, true);
        mLocalActivityManager.dispatchCreate(bundle);
        
        BroadcastReceiver scanReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The toast uses mActivity as its context, which is this activity.
				String scanResult = intent.getStringExtra("content");
				Toast.makeText(mActivity, scanResult, Toast.LENGTH_SHORT).show();
			}
		};
		
		IntentFilter resultFilter = new IntentFilter("net.zenvotro.scan.result");
		this.registerReceiver(scanReceiver, resultFilter);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing isFinishing lets the manager know whether the child is being finished or only
        // torn down with this instance.
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }

	@Override
    public void onPause() {
         super.onPause();
         mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onResume() {
    	super.onResume();
        mLocalActivityManager.dispatchResume();
        
    }
}
