/*
 * Debug screen listing app, network, build and account details and the latest crash, gathering
 * most of them into a LogUpload.AppInfo that the submit button uploads. onCreate builds the views,
 * fills them and deviceInfo in showAppInfo, then wires the upload; results come back as messages
 * to messageHandler, which shows a success or failure toast. The title bar's right button
 * broadcasts a resource-downloaded action.
 */
package net.zenvotro.wincrm.frame.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.LogUpload;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

/**
 * The lint suppression covers messageHandler, an anonymous inner Handler that holds the activity.
 */
@SuppressLint("HandlerLeak")
public class DebugAppInfoActivity extends WinStatBaseActivity {

	private LogUpload submitProtocol;
	private LogUpload.AppInfo deviceInfo;
	private TitleBarView titleBar;

	private void initTitleBar() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setBackListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setTitle(getString(R.string.dbg_app_info));
		titleBar.setRightBtnEnabled(true);
		titleBar.setRightBtnTitle("393");
		titleBar.setRightBtnVisiable(View.VISIBLE);
		titleBar.setRightBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the resource-downloaded action with a json1.txt path under
				// StoragePaths.filesDir and a version one above the stored json_cached value, e.g.
				// stored 7 sends ver 8.
				Intent adp = new Intent();
				adp.setAction(DownloadActions.getResDownloadedAction());
				adp.putExtra(
						"path",
						StoragePaths.filesDir + "json1.txt");

				adp.putExtra(
						"ver",
						PreferenceStore.getInt(getApplicationContext(),
								"json_cached") + 1);
				sendBroadcast(adp);
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void showAppInfo() {
		// Fields guarded by a check below stay unset in the upload when that check fails.
		deviceInfo = new LogUpload.AppInfo();

		// APN
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile network is read; when there is no mobile NetworkInfo the APN row and
		// token are left unset. The token is extra info and type name joined by a slash.
		NetworkInfo mNetworkinfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mNetworkinfo != null) {
			String apnToken = mNetworkinfo.getExtraInfo()+"/"+mNetworkinfo.getTypeName();
			this.setTextById(R.id.debug_apn, apnToken);
			deviceInfo.setApnsToken(apnToken);
		}

		// AppName:
		String appName = AppContext.getAppName();
		// The app name and the user below are only displayed, not added to deviceInfo.
		setTextById(R.id.debug_dbg_app_name, appName);

		// AppVersionName:
		String appVersionName = AppUtils.getVersionName(DebugAppInfoActivity.this);
		setTextById(R.id.debug_app_version, appVersionName);
		deviceInfo.setAppVersion(appVersionName);

		// SvnVersion:
		String svnVersion = AppConfig.getRootConfig();
		setTextById(R.id.debug_svn_version, svnVersion);
		deviceInfo.setSvnVersion(svnVersion);

		// Navi Address:
		String navi = AppConfig.getNaviAddress();
		setTextById(R.id.debug_navi_address, navi);
		// Tapping the navi address opens DebugDetailInfoActivity with the channel's navi JSON in
		// the json extra.
		setClickListener(R.id.debug_navi_address, new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String naviJson = ChannelConfig.getInstance(DebugAppInfoActivity.this.getApplicationContext())
						.getNaviJson();
				Intent intent = new Intent(DebugAppInfoActivity.this,
						DebugDetailInfoActivity.class);
				intent.putExtra("json", naviJson);
				NaviEngine.doJumpForward(DebugAppInfoActivity.this, intent);
			}
		});
		deviceInfo.setNaviUrl(navi);

		// platform
		int platformId = ResourceIds.getStringId("platform_name");
		// A zero id means no such string resource, so the row and field are skipped; group and src
		// follow the same rule.
		if (platformId != 0) {
			String platformName = getString(platformId);
			setTextById(R.id.debug_platform, platformName);
			deviceInfo.setPlatform(platformName);
		}

		// group
		int groupId = ResourceIds.getStringId("group_name");
		if (groupId != 0) {
			String groupName = getString(groupId);
			setTextById(R.id.debug_group, groupName);
			deviceInfo.setGroup(groupName);
		}

		// src
		int srcId = ResourceIds.getStringId("src_name");
		if (srcId != 0) {
			String srcName = getString(srcId);
			setTextById(R.id.debug_src, srcName);
			deviceInfo.setSrc(srcName);
		}

		// user
		String user = WinAccountManager.getInstance(DebugAppInfoActivity.this)
				.getCurrentAccountName();
		setTextById(R.id.debug_user, user);

		showLastCrash();

		String crashClass = Preferences.getString(
				DebugAppInfoActivity.this,
				"crashclass");
		// The stored crash class goes into deviceInfo through setCurrentAccount; when absent the
		// row is cleared.
		if (crashClass != null) {
			setTextById(R.id.debug_crash_page, crashClass);
			deviceInfo.setCurrentAccount(crashClass);
		} else {
			setTextById(R.id.debug_crash_page, "");
		}

	}

	/**
	 * Takes the last row of the crash event cursor as the latest crash and shows its formatted
	 * start time and its log path; an empty cursor leaves both views untouched, and the cursor is
	 * closed either way. The start time must parse as a long.
	 */
	private void showLastCrash() {
		Cursor c = StatDbOperator.getInstance(DebugAppInfoActivity.this).queryCrashEvents();

		if (c != null) {
			long lastCrashTime = 0;
			if (c.moveToLast()) {

				String startTime = c.getString(c
						.getColumnIndex("stat_event_start_time"));

				lastCrashTime = Long.parseLong(startTime);

				setTextById(R.id.debug_app_crash_time,
						TimeUtils.formatTime(lastCrashTime));

				String file = c.getString(c
						.getColumnIndex("crash_log_path"));

				setTextById(R.id.debug_app_crash_log, file);
			}
			c.close();
		}

	}

	private void setupSubmitButton() {
		setClickListener(R.id.debug_app_submit, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only deviceInfo is passed; error 0 maps to handler message 0, 44601 to message
				// 1, and other codes are ignored.
				submitProtocol = new LogUpload(DebugAppInfoActivity.this,
						deviceInfo, null, null, null);
				submitProtocol
						.setListener(new BaseRequest.ProtocolListener() {
							@Override
							public void onProtocolResult(int id,
									ResponseParser response, String tag) {
								switch (response.error) {
								case 0:
									Message msg = Message.obtain();
									msg.what = 0;
									messageHandler.sendMessage(msg);

									break;
								case 44601:
									Message failureMsg = Message.obtain();
									failureMsg.what = 1;
									messageHandler.sendMessage(failureMsg);

									break;

								default:

									break;
								}

							}
						});

				submitProtocol.sendForced();

			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wincrm_acvt_debug_appinfo_layout);
		initTitleBar();

		showAppInfo();

		// Must follow showAppInfo so deviceInfo is built before the upload button can be
		// pressed.
		setupSubmitButton();

	}

	/**
	 * Created with the activity on the main thread, so toasts for upload results run there
	 * whichever thread the listener fires on.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				ToastHelper.showMessage(DebugAppInfoActivity.this, R.string.dbg_upload_success);
				break;
			case 1:
				ToastHelper.showMessage(DebugAppInfoActivity.this, R.string.dbg_upload_failed);
				break;
			default:
				break;
			}

		}
	};
}
