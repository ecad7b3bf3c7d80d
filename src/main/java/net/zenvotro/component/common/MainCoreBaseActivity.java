/*
 * Abstract main-screen activity that turns the downloaded root resource into tab state and routes
 * app-wide actions to tab hooks left to subclasses. onCreate runs startup work, registers a
 * broadcast receiver and a MsgCenter listener, then handles a stored jump target. When
 * handleResourceResult receives the root item, it posts MSG_SHOW_TABS to a weak-reference handler,
 * which calls loadTreecodeTree. That method scans the root's children on a worker thread and hands
 * the results back to the main thread. There the results are merged into treecodeNames and
 * treecodeIndexes and replace pendingTreecodes, which onResume, onNewMessage and
 * onMsgActivityOpened then read.
 */
package net.zenvotro.component.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.R;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.winbeacon.WinBeaconHelper;
import net.zenvotro.component.libadapter.winchat.WinChatHelper;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.push.MessageFlagCache;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.upgrade.AssetApkInstaller;
import net.zenvotro.component.upgrade.UpgradeUtil;
import net.zenvotro.component.usermgr.UserAccount;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.ActivityStack;
import net.zenvotro.winbase.sync.SyncAction;
import net.zenvotro.winbase.task.BackgroundTask;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONException;

public abstract class MainCoreBaseActivity extends ResourceDownloaderBaseActivity {
	
	/**
	 * Page to open at start, read from the launch intent's ACTION_SHOW_PAGE extra; a page index
	 * left by the jump handling in onCreate can override it.
	 */
	protected int showPageIndex = 0;
	public static final String TAG = MainCoreBaseActivity.class.getSimpleName();
	
	protected int screenDensityDpi;
	
	protected ArrayList<String> treecodeList;
	private ScoreAnimator animationHelper;
	/**
	 * Maps each child treecode to its product code, which is "0", "1", "2" or another value;
	 * openTreecodesByProdCode decides from this value whether to open the child.
	 */
	private HashMap<String, String> treecodeNames = new HashMap<String, String>();
	/**
	 * Maps each child treecode to its position among the root's children. It is filled together
	 * with treecodeNames, so every key in one is also a key in the other.
	 */
	private HashMap<String, Integer> treecodeIndexes = new HashMap<String, Integer>();
	/**
	 * Children that contain the message item. onResume, onNewMessage and onMsgActivityOpened set
	 * their tab state from MessageFlagCache.
	 */
	private ArrayList<String> pendingTreecodes = new ArrayList<String>();
	private MsgListener eventListener = new MsgListener() {

		@Override
		public void onMessage(Object sender, MsgType type, Object... params) {
			switch (type) {
			case EXIT_APP:
				finish();
				break;
			case CHAT_INCOME_NEW_MESSAGE:
				openTreecodesByProdCode();
				break;
			case NEW_MSG_COMMING:
				Logger.timeTraceInMain();
				onNewMessage();
				break;
			case MSG_ACTIVITY_OPENED:
				Logger.timeTraceInMain();
				onMsgActivityOpened();
				break;
			default:
				break;
			}
		}
		
	};
	private ActionReceiver actionReceiver;
	private NaviTreecodeJump treecodeJump;
	
	private final static int MSG_SHOW_TABS = 100;
	
	private final Handler uiHandler = new ActivityHandler(this);

	/**
	 * Holds the activity weakly, so a queued message does not keep a destroyed activity alive. A
	 * message that arrives after the activity has been collected is dropped.
	 */
	private static class ActivityHandler extends Handler {
		
		private final WeakReference<MainCoreBaseActivity> activityRef;

		public ActivityHandler(MainCoreBaseActivity activity) {
			this.activityRef = new WeakReference<MainCoreBaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainCoreBaseActivity activity = this.activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_SHOW_TABS:
					Logger.timeTraceInMain();
					TreeItem item = (TreeItem) msg.obj;
					// Only the root item starts the child scan; non-root items sent by
					// handleResourceResult are ignored here.
					if (activity.treeCode.equals(item.getTreeCode())) {
						Logger.timeTraceInMain();
						activity.loadTreecodeTree();
						if (ChannelChecks.isBayerConsumer() && WinChatHelper.hasUnreadMsg(activity, "bayer"))
							activity.openTreecodesByProdCode();
						if (MessageFlagCache.isAllViewed()) {
							activity.onNewMessage();
						}
					}
					Logger.timeTraceInMain();
					break;
				}
			}
		}
	}

	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.timeTraceInMain(action);
			if (DownloadActions.getNewsFilterAction().equals(action)) {
				try {
					String tags = intent.getStringExtra("tags");
					if (!TextUtils.isEmpty(tags)) {
						// split takes a regex, so the pipe is escaped: "a|b" gives ["a", "b"].
						// Codes found for all the tags are concatenated without removing
						// duplicates, so a code matched by two tags is opened twice. "FC_0000" and
						// empty codes are skipped.
						String[] tagArray = tags.split("\\|");
						List<String> tmpCodes;
						List<String> codes = new ArrayList<String>();
						if (tagArray != null && tagArray.length > 0) {
							for(String tag : tagArray) {
								tmpCodes = TreeLoader.findCodesByTag(context, tag);
								if (tmpCodes != null && tmpCodes.size() > 0) {
									codes.addAll(tmpCodes);
								}
							}
						}
						if (codes != null && codes.size() != 0) {
							for (String code : codes) {
								if (!TextUtils.isEmpty(code) && !"FC_0000".equals(code)) {
									openTreecode(code);
								}
							}
						} else {
							Logger.timeTraceArgs(TAG, "NewsInfoBroadCast's treecode can not be null");
						}
					}
				} catch (Exception e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
			} else if ("net.zenvotro.action.ACTION_SHOW_HOME".equals(action)) {
				showHome();
			} else if ("net.zenvotro.action.ACTION_SHOW_PAGE".equals(action)) {
				showPage(intent);
			} else if ("net.zenvotro.action.ACTION_SHOW_LEFTTAB".equals(action)) {
				showLeftTab();
			} else if (ActionNames.getLogoutAction().equals(action)) {
				// Forces a logout and then finishes every activity on the stack, including this
				// one.
				UserManager.getInstance(getApplication()).forceLogout(activity);
				ActivityStack.finishAll();
			} else if ("net.zenvotro.action.BA_ANIMATION".equals(action)) {
				UserAccount user = (UserAccount) intent.getSerializableExtra("ba_animation");
				animationHelper.showScores(user.getRewards());
			}
			Logger.timeTraceInMain(action);
		}
		
	}
	
	protected abstract void showPage(Intent intent);
	
	protected abstract void openTreecode(String treecode);
	
	protected abstract void updateTabState(String treecode, boolean showNew);
	
	protected abstract void onTreecodeUnavailable(String treecode);
	
	public abstract int getCurrentTabIndex();
	
	/**
	 * Opens tabs according to each child's product code. "0" is skipped. "1" opens only when the
	 * child's index differs from the current tab. "2" always opens. Any other value does nothing.
	 * Example: with current tab 2, ("A", "1") at index 2 is not opened, but at index 3 it is.
	 */
	private void openTreecodesByProdCode() {
		Logger.timeTraceInMain();
		int id = getCurrentTabIndex();
		for (Iterator<Map.Entry<String, String>> iter = treecodeNames.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			String treecode = entry.getKey();
			String prodName = entry.getValue();
			if (TextUtils.equals(prodName, "0")) {
				continue;
			}
			if (TextUtils.equals(prodName, "1")) {
				int idx = treecodeIndexes.get(treecode);
				if (idx != id) {
					openTreecode(treecode);
				}
				continue;
			}
			if (TextUtils.equals(prodName, "2")) {
				openTreecode(treecode);
			}
		}
		Logger.timeTraceInMain();
	}
	
	protected abstract void initTabViews();
	
	/**
	 * Work run once from onCreate. It must run before onCreate's jump handling, because it creates
	 * treecodeJump. The upgrade check is skipped in debug builds, and asset APK installation runs
	 * on a background thread.
	 */
	private void runStartupTasks() {
		Logger.timeTraceInMain();
		initBeacon();
		Logger.timeTraceInMain();
		if (!AppConfig.isDebug())
			new UpgradeUtil(this).checkUpgrade();
		Logger.timeTraceInMain();
		clearNewsTreecodes();
		Logger.timeTraceInMain();
		startLocationService();
		Logger.timeTraceInMain();
		new BackgroundTask() {
			
			@Override
			public void onBackground() {
				AssetApkInstaller.installAssetApks();
			}
			
		}.start();
		Logger.timeTraceInMain();
		// The flag defaults to true. The first launch only stores false. Later launches send the
		// sync broadcast and refresh the box status when the box is ready.
		boolean firstEnter = Preferences.getBoolean(getApplicationContext(), "main_first_enter", true);
		if (!firstEnter) {
			sendBroadcast(new Intent(SyncAction.getSyncAction()));
			BoxManager manager = BoxManager.getInstance(getApplicationContext());
			if (manager.isBoxReady())
				manager.refreshBoxStatus(false);
		}
		else {
			Preferences.putBoolean(getApplicationContext(), "main_first_enter", false);
		}
		Logger.timeTraceInMain();
		Logger.timeTraceInMain();
		treecodeJump = new NaviTreecodeJump(this);
		treecodeJump.setCanLoadRoot(true);
		Logger.timeTraceInMain();
	}

	private void initBeacon() {
		WinBeaconHelper.winBeaconInit(getApplicationContext());
	}

	/**
	 * The helper may return no service class, in which case nothing is started. A
	 * SecurityException from startService is shown as a toast rather than thrown.
	 */
	private void startLocationService() {
		try {
			Class<?> serviceClass = BaiduMapHelper.getBdLocationService();
			if (null != serviceClass) {
				startService(new Intent(getApplicationContext(), serviceClass));
			}
		} catch (SecurityException e) {
			ToastHelper.showMessage(this, e.getMessage());
		}
	}
	
	protected void clearNewsTreecodes() {
		Preferences.putString(getApplicationContext(), "key_news_treecode", null);
	}
	
	protected abstract void showHome();
	
	protected abstract void showLeftTab();
	
	@Override
	public void onSuccess() {
	}
	
	@Override
	protected void onStateChanged(int state) {
	}
	
	/**
	 * Subclasses return true to pass each result to the superclass first. In that case the steps
	 * below still run, and a nonzero errCode does not stop them.
	 */
	protected boolean shouldBypassResult() {
		return false;
	}

	@Override
	protected void handleResourceResult(int errCode, TreeItem resItem) {
		// With no bypass, a nonzero errCode ends the method: loading is dismissed and the error
		// dialog is shown, both on the main thread.
		Logger.timeTraceInMain();
		Logger.debugObjects(TAG, "err code is: " + errCode);
		if (shouldBypassResult()) {
			super.handleResourceResult(errCode, resItem);
		} else if (errCode != 0) {
			// 下载失败
			ThreadUtils.postMain(new Runnable() {
				
				@Override
				public void run() {
					dismissLoading();
					showErrorDialog(getString(R.string.res_download_err_message), false);
				}
			});
			return;
		}

		Logger.timeTraceInMain();
		
		// 登录成功后进行跳转。
		boolean isFirstLogin = PreferenceStore.getBooleanOr(this, "first_register_login", false);
		if(resItem!=null && resItem.getConfig()!=null && !TextUtils.isEmpty(resItem.getConfig().getSapCode()) && isFirstLogin){
			PreferenceStore.putBoolean(this, "first_register_login", false);
			treecodeJump.doJump(resItem.getConfig().getSapCode());
		}
		Logger.timeTraceInMain();
		if (resItem != null) {
			Logger.debugObjects(TAG, "get root tree code content");
			// Only the root item becomes currentResource and supplies treecodeList. A root with no
			// children returns before any tab message is posted. Non-root items are still posted
			// and passed to ResourceBase.setConfig.
			if (treeCode.equals(resItem.getTreeCode())) {
				this.currentResource = resItem;
				treecodeList = resItem.copyChildCodes();
				if (treecodeList == null || treecodeList.size() == 0)
					return;
			}
			uiHandler.sendMessage(uiHandler.obtainMessage(MSG_SHOW_TABS, resItem));
			ResourceBase.setConfig(resItem);
		}
		Logger.timeTraceInMain();
	}

	
	@Override
	protected void onContentReady() {
		
	}
	
	/**
	 * Marks every pending child unavailable, whatever its flag.
	 */
	protected void onMsgActivityOpened() {
		for (String treecode : pendingTreecodes) {
			onTreecodeUnavailable(treecode);
		}
	}
	
	/**
	 * Same pass as onResume, except that flagged tabs are updated with showNew true.
	 */
	protected void onNewMessage() {
		for (String treecode : pendingTreecodes) {
			if (MessageFlagCache.isFlagged(treecode)) {
				updateTabState(treecode, true);
			} else {
				onTreecodeUnavailable(treecode);
			}
		}
	}
	
	/**
	 * Scans the children on a new thread at priority 10, which is the platform's background level.
	 * The results go into local collections first and are copied into the fields only on the main
	 * thread. A child that fails to load is logged and skipped, so each stored index is still that
	 * child's position under the root.
	 */
	protected void loadTreecodeTree() {
		Logger.timeTraceInMain();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Process.setThreadPriority(10);
				getResourceImageLoader().loadResourceImage(currentResource, (com.nostra13.universalimageloader.core.assist.ImageSize) null, (DisplayImageOptions) null);
				int cnt = currentResource.getChildCount();
				final HashMap<String, String> names = new HashMap<String, String>();
				final HashMap<String, Integer> indexes = new HashMap<String, Integer>();
				final ArrayList<String> pending = new ArrayList<String>();
				for (int i = 0; i < cnt; ++i) {
					try {
						TreeItem subItem = TreeItem.getOrLoad(currentResource.getChildCode(i));
						if (null != subItem) {
							ResourceNode node = subItem.getConfig();
							if (null != node) {
								String prodId = node.getProdCode();
								String treecode = subItem.getTreeCode();
								names.put(treecode, prodId);
								indexes.put(treecode, i);
							}
							// A child containing the message item is registered with
							// MessageFlagCache and added to pending, so tab updates can follow its
							// flag.
							if (subItem.containsFc1120()) {
								MessageFlagCache.registerFlag(subItem
										.getTreeCode());
								pending.add(subItem.getTreeCode());
							}
						}
					} catch (DaoException e) {
						Logger.timeTraceError(e);
					} catch (JSONException e) {
						Logger.timeTraceError(e);
					}
				}
				ThreadUtils.postMain(new Runnable() {

					@Override
					public void run() {
						treecodeNames.putAll(names);
						treecodeIndexes.putAll(indexes);
						// pendingTreecodes is replaced, but names and indexes are added with
						// putAll, so entries from an earlier scan remain unless overwritten.
						pendingTreecodes.clear();
						pendingTreecodes.addAll(pending);
					}
				});
				Logger.timeTraceInMain();
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set before super.onCreate: the tree loader built there reads it (the main screen may load the root)
		canLoadRoot = true;
		super.onCreate(savedInstanceState);
		Logger.debugObjects(TAG, "onCreate");
		Logger.timeTraceInMain();
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// densityDpi is the screen density in dots per inch, for example 480 on a high-density
		// screen.
		screenDensityDpi = dMetrics.densityDpi;
		initTabViews();
		Intent intent = getIntent();
		runStartupTasks();
		if (null != intent) {
			showPageIndex = intent.getIntExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 0);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadActions.getNewsFilterAction());
		filter.addAction("net.zenvotro.action.ACTION_SHOW_HOME");
		filter.addAction("net.zenvotro.action.ACTION_SHOW_PAGE");
		filter.addAction("net.zenvotro.action.ACTION_SHOW_LEFTTAB");
		filter.addAction("net.zenvotro.action.BA_ANIMATION");
		
		filter.addAction(ActionNames.getLogoutAction());

		actionReceiver = new ActionReceiver();
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps do not reach it. Older releases use the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(actionReceiver, filter);
		}
		MsgCenter.addListenerForEvents(eventListener, MsgType.EXIT_APP);
		MsgCenter.addListenerForEvents(eventListener, MsgType.CHAT_INCOME_NEW_MESSAGE);
		MsgCenter.addListenerForEvents(eventListener, MsgType.NEW_MSG_COMMING);
		MsgCenter.addListenerForEvents(eventListener, MsgType.MSG_ACTIVITY_OPENED);

		// 处理待跳转的树编码
		FeedbackMessages.lastIndex = -1;
		String lastCode = FeedbackMessages.lastCode;
		if (!TextUtils.isEmpty(lastCode)) {
			treecodeJump.doJump(lastCode);
			FeedbackMessages.lastCode = null;
			if (FeedbackMessages.lastIndex != -1) {
				showPageIndex = FeedbackMessages.lastIndex;
				FeedbackMessages.lastIndex = -1;
			}
		}
		animationHelper = new ScoreAnimator(this, handler);
		Logger.timeTraceInMain();
		WinLibInitHelper.accomplishUserInfo(this);
		Logger.timeTraceInMain();
		// The reminder dialog appears only for this channel, only when the reminder preference is
		// on, and only when the user has neither signed in today nor been reminded today. Storing
		// today's date limits it to once a day.
		if (ChannelChecks.isGskedp()
				&& PreferenceStore.getBooleanOr(this, "signinreminder", false)
				&& (!TimeUtils.getCurrentDate().equals(PreferenceStore.getString(this, "signindate")))
				&& (!TimeUtils.getCurrentDate().equals(PreferenceStore.getString(
						this, "signinreminderdate")))
				) {
			DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
			options.title = activity.getString(R.string.gsk_sign_in_reminder);
			options.message = activity.getString(R.string.gsk_sign_in_today);
			DialogFactory.createOneButtonDialog(this, options);
			PreferenceStore.putString(this, "signinreminderdate", TimeUtils.getCurrentDate());
		}
	}

	/**
	 * Unregisters everything onCreate registered and stops the shared image loader. The animator's
	 * callbacks are cleared so none run after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debugObjects(TAG, "onDestroy");
		if (null != actionReceiver) {
			unregisterReceiver(actionReceiver);
		}
		MsgCenter.removeListener(eventListener);
		try {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().stop();
		} catch (Throwable tr) {
			throw tr;
		}
		if (null != animationHelper) {
			animationHelper.clearCallbacks();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debugObjects(TAG, "onResume");
		// A flagged pending tab is shown with showNew false. An unflagged one is passed to
		// onTreecodeUnavailable.
		for (String treecode : pendingTreecodes) {
			if (MessageFlagCache.isFlagged(treecode)) {
				updateTabState(treecode, false);
			} else {
				onTreecodeUnavailable(treecode);
			}
		}
		Logger.timeTraceInMain();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
}
