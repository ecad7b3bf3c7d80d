/*
 * Tab activity whose tab menu sits in a left-hand drawer. While the drawer slides, the content
 * frame is scrolled by the same width so the content moves with it. The first tab request opens
 * the drawer after a delay, with channel-specific variants. finish is intercepted: it closes an
 * open drawer first, and otherwise needs two calls within one second. The drawer background is
 * decoded downsampled and recycled in onDestroy, along with any pending delayed posts.
 */
package net.zenvotro.component.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.R;
import net.zenvotro.component.common.tabmanager.TabInfo;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ResourceIds;

public class MainDrawerTabActivity extends BaseTabActivity {

	/** 滑出侧边栏 */
	private DrawerLayout drawerLayout;
	/** 内容Frame */
	private View contentFrame;
	/** 左侧树编码Panel */
	private View drawerTabMenu;
	/** 标题栏 */
	private View drawerTabTitle;
	/** 侧边栏滑动时记录位置 */
	private int scrollOffset = 0;
	/** 侧边样式背景 */
	private Bitmap backgroundBitmap = null;
	/** 是否是第一次打开 */
	private boolean firstOpen = true;
	/**
	 * Main-looper handler for the delayed drawer toggles; its callbacks are removed in onDestroy.
	 */
	private Handler drawerHandler;
	/** 连续2次点击返回键计时 */
	private long lastBackPressTime = 0;

	/** 侧边栏动作监听 */
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerOpened(View drawerView) {

		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// 滑动时下边内容跟着移动
			int offset = drawerTabMenu.getWidth() * Float.valueOf(100 * slideOffset).intValue() / 100;
			int deltaOffset = offset - scrollOffset;
			contentFrame.scrollBy(-deltaOffset, 0);
			scrollOffset = offset;
		}

		@Override
		public void onDrawerStateChanged(int newState) {

		}

		@Override
		public void onDrawerClosed(View drawerView) {

		}
	};

	private PreferenceStore preferences;

	/**
	 * 侧边栏是否打开
	 */
	private boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * 侧边栏开关
	 */
	private void toggleDrawer() {
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}

	/**
	 * 关闭侧边栏
	 */
	private void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * 打开侧边栏
	 */
	private void openDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	private void updateTitleVisibility(View v) {
		String drawerTabShowTitle = AppConfig.getDrawerTabShowTitle();
		// "1" shows the title and "2" removes it from layout. Any other value, null included,
		// hides it while keeping its space.
		if ("1".equals(drawerTabShowTitle)) {
			v.setVisibility(View.VISIBLE);
		} else if ("2".equals(drawerTabShowTitle)) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.INVISIBLE);
		}
	}


	private void loadDrawerBackground() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.component_bg_tab_drawer, options);
		options.outWidth = drawerTabMenu.getWidth();
		options.outHeight = drawerTabMenu.getHeight();
		options.inJustDecodeBounds = false;
		// A sample size of 4 decodes a quarter of each dimension, or one sixteenth of the pixels.
		options.inSampleSize = 4;
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.component_bg_tab_drawer, options);
		drawerTabMenu.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTabRequested(TabInfo currentTab) {
		super.onTabRequested(currentTab);
		// For this channel the auto-open happens only on the first run. Once the preference is
		// true, each request just closes an open drawer. preferences is created in initContentView
		// only for this same channel.
		if (ChannelChecks.isFashionHealth()) {
			if (preferences.getBoolean("isfirstinstallapk", false)) {
				if (isDrawerOpen()) {
					closeDrawer();
				}
				return;
			}
			preferences.putBoolean("isfirstinstallapk", true);
		}

		if (firstOpen) {
			// The first request opens the drawer after 1000 ms. For the other channel it closes
			// again 1500 ms after that. Later requests only close an open drawer.
			drawerHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					toggleDrawer();
					if (ChannelChecks.isAiyingshi()) {
						drawerHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								closeDrawer();
							}

						}, 1500);
					}
				}
			}, 1000);
			firstOpen = false;
		} else if (isDrawerOpen()) {
			closeDrawer();
		}
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.component_acvt_cmmn_drawer_tabs_layout);
		drawerHandler = new Handler(Looper.getMainLooper());
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerListener(drawerListener);
		// A scrim colour of 0 is fully transparent, so the content is not dimmed while the drawer
		// is open.
		drawerLayout.setScrimColor(0);
		contentFrame = findViewById(R.id.content_frame);
		drawerTabMenu = findViewById(R.id.drawer_tab_menu);
		drawerTabTitle = findViewById(R.id.drawer_tab_title);

		updateTitleVisibility(drawerTabTitle);

		if (ChannelChecks.isFashionHealth()) {
			preferences = new PreferenceStore(this, "info");
		}
		loadDrawerBackground();
	}

	@Override
	public void finish() {
		// With the drawer closed, the activity finishes only if the previous call was at most 1000
		// ms ago. Example: calls at 0 and 800 ms finish it, while 0 and 1500 ms toast again and
		// restart the timer.
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastBackPressTime <= 1000) {
				super.finish();
			} else {
				int stringId = ResourceIds.getStringId("app_name");
				if (stringId != 0) {
					ToastHelper.showMessage(this, getString(R.string.double_click_quit, getString(stringId)));
				}
				lastBackPressTime = currentTime;
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toggleMenu() {
		toggleDrawer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown; the menu key only toggles the drawer.
		toggleDrawer();
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != backgroundBitmap) {
			// The background is detached before the bitmap is recycled, so the view cannot draw a
			// recycled bitmap.
			drawerTabMenu.setBackgroundDrawable(null);
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if(drawerHandler != null){
			drawerHandler.removeCallbacksAndMessages(null);
		}
	}

}
