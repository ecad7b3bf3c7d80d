/*
 * Launch activity that shows a chain of start-up fragments and then goes to login. loadNavi fills
 * a queue in order: the loading fragment always, then the boot animation when assets hold
 * "loadingmp4" files, then the welcome fragment when assets hold "welcome" files and the stored
 * app version differs from the current one. Each finished fragment calls start3 with its class,
 * which runs that class's finish callback, removes it and shows the new head, or calls goToLogin
 * once the queue is empty.
 */
package net.zenvotro.wincrm.frame.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.UrlUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.startup.BootAnimationFragment;
import net.zenvotro.wincrm.frame.main.startup.StartLoadingFragment;
import net.zenvotro.wincrm.frame.main.startup.WelcomeFragment;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;
import net.zenvotro.wincrm.frame.main.support.StartFragmentActivityInitiator;

public class StartFragmentActivity extends StartFragmentActivityInitiator implements
        ActivityStarter {
    private static final String TAG = StartFragmentActivity.class.getSimpleName();
    /**
     * Passed to StartLoadingFragment as its "offset"; the welcome value is used when
     * WelcomeFragment is queued, and both drop to 100 for retail channels.
     */
    private int defaultOffset = 1000;
    private int welcomeOffset = 3000;
	/**
	 * Fragment classes still to show; the head is the one on screen.
	 */
	private FragmentQueue<Class<? extends Fragment>> fragmentQueue = new FragmentQueue<Class<? extends Fragment>>();

    /**
     * Actions run in start3 when the matching fragment finishes, before it leaves the queue.
     */
    private Map<Class<? extends Fragment>, Runnable> finishCallbacks = new HashMap<Class<? extends Fragment>, Runnable>();

    private void loadNavi() {
        fragmentQueue.addUnique(StartLoadingFragment.class);

        try {
            String[] files = this.getResources().getAssets().list("loadingmp4");
            if (files != null && files.length > 0) {
                fragmentQueue.addUnique(BootAnimationFragment.class);
            }
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        try {
            String[] files = this.getResources().getAssets().list("welcome");
            if (files != null && files.length > 0) {
                final String appVer = AppUtils.getVersionName(this);
                final String sppVer = PreferenceStore.getString(
                        this.getApplicationContext(), "wincrm_pre_appver");
                // A first launch (no stored version) or a version change shows the welcome pages.
                if (sppVer == null || !appVer.equals(sppVer)) {
                    fragmentQueue.addUnique(WelcomeFragment.class);
                    // The version is saved only after the welcome page finishes, so quitting
                    // before then shows it again next launch.
                    this.finishCallbacks.put(WelcomeFragment.class, new Runnable() {
                        @Override
                        public void run() {
                            PreferenceStore.putString(StartFragmentActivity.this.getApplicationContext(),
                                    "wincrm_pre_appver", appVer);
                        }
                    });
                }
            }
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }


        StartLoadingFragment startLoadingFragment = new StartLoadingFragment();
        Bundle args = new Bundle();
        args.putLong("offset", fragmentQueue.contains(WelcomeFragment.class) ? this.welcomeOffset : this.defaultOffset);
        // True when the boot animation or welcome page follows the loading page.
        args.putBoolean("setbackground", fragmentQueue.size() > 1);
        startLoadingFragment.setArguments(args);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        if (ft.isEmpty()) {
            ft.add(R.id.startfragmentactivity_container, startLoadingFragment);
        } else {
            ft.replace(R.id.startfragmentactivity_container, startLoadingFragment);
        }
        ft.commit();

        this.goHome();
        Logger.timeTraceInMain("FC_start");

        // "key_msg" is present when the app was opened from a notification; it is logged as the
        // event value.
        String keyMsg = this.getIntent().getStringExtra("key_msg");
        if (keyMsg != null) {
            WinStatUtils.addEvent(this, "OPEN_FROM_NOTIFICATION", keyMsg);
        } else {
            WinStatUtils.addEvent(this, "OPEN_FROM_DESKTOP", null);
        }
    }

    /**
     * Example: with the queue [Loading, BootAnimation, Welcome], start3(Loading) shows
     * BootAnimation, start3(BootAnimation) shows Welcome, and start3(Welcome) saves the version,
     * empties the queue and calls goToLogin.
     */
    @Override
    public void start3(Class<?> nextPage, Object... params) {
        Runnable rn = this.finishCallbacks.get(nextPage);
        if (rn != null) {
            rn.run();
        }
        fragmentQueue.remove(nextPage);
        if (!fragmentQueue.isEmpty()) {
            Class<? extends Fragment> cls = fragmentQueue.getFirst();
            showFragment(R.id.startfragmentactivity_container, cls, null);
        } else {
            goToLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // 启动动画显示时屏蔽后退键
        if (!fragmentQueue.isEmpty() &&
                (fragmentQueue.getFirst().getName().equals(BootAnimationFragment.class.getName()))) {
        } else {
            super.onBackPressed();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wincrm_acvt_cmmn_start_fragmentactivity_layout);

		// Retail dealer and saler channels use 100 for both offsets.
		if (ChannelChecks.isRetailDealer() || ChannelChecks.isRetailSaler()) {
			defaultOffset = 100;
			welcomeOffset = 100;
		}

		// For a "demo" build, loadNavi waits until the warning dialog's button is pressed.
		if ("demo".equalsIgnoreCase(this.getString(R.string.src_name).trim())){
			DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
			options.title = getString(R.string.warning);
			options.message = getString(R.string.cmmn_is_demo_app);
			options.buttonCallback = new Runnable() {
				@Override
				public void run() {
					StartFragmentActivity.this.loadNavi();
				}
			};
			DialogFactory.createOneButtonDialog(activity, options);
		} else {
			this.loadNavi();
		}

		// The "treecode" query value of the launch URI is stored in FeedbackMessages.lastCode;
		// this runs at once, even while the demo dialog is open.
		String url = this.getIntent().getDataString();
		if (url != null) {
			Map<String, String> params = UrlUtils.parseQuery(url);
			if (params != null) {
				FeedbackMessages.lastCode = params.get("treecode");
			}
		}
	}

    /**
     * LinkedList whose addUnique ignores null and items already present, so each fragment class is
     * queued only once.
     */
    static class FragmentQueue<E> extends LinkedList<E> {
        public void addUnique(E o) {
            if (this.contains(o)) {
                return;
            }
            if (o != null) {
                this.addLast(o);
            }
        }
    };
}
