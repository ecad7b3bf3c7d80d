/*
 * Builds a header page showing the signed-in employee's greeting, avatar, today's date and score,
 * using one of two layouts chosen by ChannelChecks. onCreate wires loaders, inflates the view and
 * asks the shared NearbyInfoLoader for user info. Results come back as a what=2 message through
 * DataCallbackForwarder and MessageHandler into dispatchMessage, which fills the texts, caches the
 * data and starts the avatar load. That load returns as a what=1 message on the same handler. A
 * score broadcast and an image-setting message update the header later, and onPause undoes the
 * registrations made in onCreate.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloadPage;
import net.zenvotro.component.libadapter.winchat.WinPushHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.Employee;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.common.nearby.NearbyInfoLoader;
import net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_LoginActivity;

public class FV_BA_SimpleInfo extends ResourceDownloadPage {

	/**
	 * Set to true by reportStat when the today-task click is recorded.
	 */
	private boolean mReported = false;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private TextView mNameText;
	private TextView mDescText;
	private View mRootView;
	private ImageView mAvatarView;
	private ImageLoader mImageLoader;
	/**
	 * Latest avatar bitmap, from either the image loader or an image-setting message; onPause
	 * recycles it.
	 */
	private Bitmap mAvatarBitmap;
	/**
	 * Avatar URL taken from the Employee result, or from the current user after an image-setting
	 * message.
	 */
	private String mUserPic;
	private LayoutInflater mInflater;
	private NearbyInfoLoader mDataManager;
	/**
	 * MessageHandler created in initManagers; it carries what=1 (avatar bitmap) and what=2
	 * (Employee) messages to dispatchMessage.
	 */
	private Handler mHandler;
	private NearbyInfoLoader.LoadCallback mDataListener;
	private TextView mDateText;
	private TextView mScoreText;
	private UpdateScoreBroadcastReceiver mScoreReceiver;
	private StatEvent mStatHelper;

	@Override
	public void onCreate(Activity act, Bundle state) {
		// The order below matters: initManagers supplies mInflater for initViews and registers the
		// load callback before requestUserInfo starts the load.
		super.onCreate(act, state);

		mContext = act;

		initManagers();
		initViews();
		requestUserInfo();

		MsgCenter.addListener(MsgType.IMG_SETTING_SUCESS, mImageSettingListener);

		// Register broadcast receiver to update score
		mScoreReceiver = new UpdateScoreBroadcastReceiver(mDescText, mScoreText);
		// The receiver is built after initViews because it captures mDescText and mScoreText, and
		// only the ones the chosen layout inflated are non-null.
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.zenvotro.action.BA_UPDATE_SCORE");
		mContext.registerReceiver(mScoreReceiver, filter);

		// reportStat and reportClick later fill in this event's object id and description.
		mStatHelper = new StatEvent(1);
	}

	@Override
	public View getContentView() {
		return mRootView;
	}

	@Override
	public void refresh() {
	}

	/**
	 * The forwarder holds the handler weakly and the handler holds this page weakly, so the
	 * singleton loader's callback does not keep the page alive.
	 */
	private void initManagers() {
		mImageLoader = new ImageLoader(mContext);
		mImageLoader.setListener(mImageLoadListener);
		mDataManager = NearbyInfoLoader.getInstance();
		mHandler = new MessageHandler(this);
		mDataListener = new DataCallbackForwarder(mHandler);
		mDataManager.setLoadCallback(mDataListener);
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Each channel branch inflates its own layout; one sets mDescText, the other mDateText and
	 * mScoreText. The lookups after the branches use mRootView unconditionally, so one branch must
	 * have run.
	 */
	private void initViews() {
		if (ChannelChecks.isLorealBa()) {
			mRootView = mInflater.inflate(
					R.layout.wincrm_item_mmbr_ba_headview_simple_layout, null);
			mDescText = (TextView) mRootView.findViewById(R.id.userdesc);
			// Shows the cached account's score until the loaded Employee replaces it in
			// dispatchMessage.
			mDescText
					.setText(Html
							.fromHtml("<font color='#C1BFC0'>"
									+ mContext
											.getString(R.string.mmbr_loreal_ba_headv_tody)
									+ "</font><font color='#DAAA62'>"
									+ TimeUtils.getMonth()
									+ "月"
									+ TimeUtils.getDay()
									+ "日</font>, <font color='#C1BFC0'>"
									+ mContext
											.getString(R.string.mmbr_loreal_ba_headv_score)
									+ "</font><font color='#DAAA62'>"
									+ UserManager.getInstance(mContext)
											.getCachedAccount().getScore()
									+ "</font>"));
		} else if (ChannelChecks.isMaybellineBa()) {
			mRootView = mInflater.inflate(
					R.layout.wincrm_item_mmbr_maybellineba_headview_simple_layout, null);
			mDateText = (TextView) mRootView.findViewById(R.id.date);
			mScoreText = (TextView) mRootView.findViewById(R.id.score_value);
		}

		// User avatar
		mAvatarView = (ImageView) mRootView.findViewById(R.id.usertouxiang);

		// Set user name
		mNameText = (TextView) mRootView.findViewById(R.id.username);
		// Placeholder greeting until dispatchMessage sets the real name.
		mNameText.setText("Hello! ---");

		mRootView.findViewById(R.id.today_task).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The task screen is loaded by class name per channel; a
						// ClassNotFoundException is caught and printed, so the tap then only
						// records the statistic.
						try {
							reportStat("FC_TodayTask_Click");
							reportClick(activity
									.getString(R.string.ba_statistic_today_task_click));
							
							
							if (ChannelChecks.isLorealBa()) {
								Class<?> todayTaskActivity = Class
										.forName("lorealba.net.zenvotro.wincrm.frame.activity.FC_TodayTaskActivity");
								Intent intent = new Intent(mContext,
										todayTaskActivity);
								mContext.startActivity(intent);
							} else if (ChannelChecks.isMaybellineBa()) {
								Class<?> todayTaskActivity = Class
										.forName("maybellineba.net.zenvotro.wincrm.frame.activity.FC_TodayTaskActivity");
								Intent intent = new Intent(mContext,
										todayTaskActivity);
								mContext.startActivity(intent);
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onPause() {
		// Pairs with the registration in onCreate; Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered, so each onPause needs a matching
		// onCreate.
		super.onPause();

		// Unregister user score brocast receiver
		mContext.unregisterReceiver(mScoreReceiver);

		// The isRecycled check stops a second pause from recycling the same bitmap again.
		if (null != mAvatarBitmap && !mAvatarBitmap.isRecycled()) {
			mAvatarBitmap.recycle();
		}
		if (null != mImageSettingListener) {
			MsgCenter.removeListener(mImageSettingListener);
		}

		if (null != mHandler) {
			// A null token removes every queued message, so no avatar or user-info result reaches
			// dispatchMessage after pausing.
			mHandler.removeCallbacksAndMessages(null);
		}

	}

	/**
	 * param[0] must be a Bitmap. The view update is posted to the main handler so it runs on the
	 * main thread whatever thread sent the message.
	 */
	private MsgListener mImageSettingListener = new MsgListener() {
		@Override
		public void onMessage(Object sender, MsgType id, Object... param) {
			if (id == MsgType.IMG_SETTING_SUCESS) {
				// update image view
				Bitmap bt = (Bitmap) (param[0]);
				if (bt != null) {
					mAvatarBitmap = bt;
					UtilsThread.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							mAvatarView.setImageBitmap(mAvatarBitmap);
							mUserPic = UserManager.getInstance(mContext)
									.getCurrentUser().getUserPic();
						}
					});

				}
			}
		};
	};

	/**
	 * onImageLoaded ignores the failure fields and forwards the bitmap as a what=1 message, so
	 * dispatchMessage applies it.
	 */
	private ImageLoader.LoadListener mImageLoadListener = new ImageLoader.LoadListener() {

		@Override
		public void onStateChanged(int state) {
		}

		@Override
		public void onImageLoaded(int failentry, String failurl, Bitmap bitmap) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
		}

	};

	/**
	 * On error 0 it logs out, disconnects push, clears the contact id and reconnects, then jumps
	 * to the login screen. Any other error shows a failure toast through a ForegroundTask.
	 */
	BaseRequest.ProtocolListener mQuitCallback = new BaseRequest.ProtocolListener() {

		@Override
		public void onProtocolResult(int type, ResponseParser response, String json) {
			mProgressDialog.dismiss();
			if (response.error == 0) {
				WinAccountManager.getInstance(WinCRMApp.getAppContext()).logout();
				WinPushHelper.connect(mContext, false);
				WinPushHelper.clearContactId(mContext);
				WinPushHelper.connect(mContext, true);
				NaviEngine.doJumpForwardFinish(activity,
						new Intent(activity, FC_BA_LoginActivity.class));
			} else {
				new ForegroundTask() {
					@Override
					public void onForeground() {
						ToastHelper.showMessage(mContext, R.string.chat_quit_fail);
					}
				}.start();
			}
		}
	};

	/**
	 * what=1 sets the avatar and what=2 applies an Employee; other codes are ignored.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// load avatar
			mAvatarBitmap = (Bitmap) msg.obj;
			mAvatarView.setImageBitmap(mAvatarBitmap);
			break;
		case 2:
			// load user info
			Employee base = (Employee) msg.obj;
			// The Employee is stored in CartCache before the header is updated from it.
			CartCache.getInstance().setConfig(base);
			// A null name keeps the placeholder greeting.
			mNameText.setText((base.getName() != null) ? "Hello! "
					+ base.getName() : "Hello! ---");
			if (ChannelChecks.isLorealBa()) {
				mDescText.setText(Html.fromHtml("<font color='#C1BFC0'>"
						+ mContext
								.getString(R.string.mmbr_loreal_ba_headv_tody)
						+ "</font><font color='#DAAA62'>" + TimeUtils.getMonth()
						+ "月" + TimeUtils.getDay()
						+ "日</font>, <font color='#C1BFC0'>"
						+ mContext
								.getString(R.string.mmbr_loreal_ba_headv_score)
						+ "</font><font color='#DAAA62'>"
						+ base.getUseScore() + "</font>"));
			} else if (ChannelChecks.isMaybellineBa()) {
				mDateText.setText(TimeUtils.getMonth() + "月" + TimeUtils.getDay() + "日");
				mScoreText.setText(base.getUseScore());
			}

			mUserPic = base.getAvatar();
			Preferences.putString(mContext,
					"chat_my_nick", base.getName());
			Preferences.putString(mContext,
					"userpic", mUserPic);
			// Starts the avatar download; its result returns through mImageLoadListener as a
			// what=1 message.
			loadAvatar(mUserPic);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps the single URL in a list and asks for a 100 x 100 decode size.
	 */
	private void loadAvatar(String url) {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);
		mImageLoader.loadImages(urls, new com.nostra13.universalimageloader.core.assist.ImageSize(100, 100), null);
	}

	private void requestUserInfo() {
		mDataManager.loadUserInfo(mContext);
	}

	/**
	 * Static, and holding the handler weakly, so a collected handler makes onSuccess drop the
	 * result. onFailure does nothing, so the header keeps its placeholders.
	 */
	static class DataCallbackForwarder implements NearbyInfoLoader.LoadCallback {

		private WeakReference<Handler> handlerRef;

		public DataCallbackForwarder(Handler handler) {
			this.handlerRef = new WeakReference<Handler>(handler);
		}

		@Override
		public void onSuccess(Employee base) {
			Handler handler = this.handlerRef.get();
			if (handler != null) {
				Message msg = new Message();
				msg.obj = base;
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onFailure() {

		}

	}

	/**
	 * Handler that forwards messages to the page through a weak reference.
	 */
	private static class MessageHandler extends Handler {

		private final WeakReference<FV_BA_SimpleInfo> infoRef;

		public MessageHandler(FV_BA_SimpleInfo basic) {
			infoRef = new WeakReference<FV_BA_SimpleInfo>(basic);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A page that has been collected gets no dispatch, and the message is dropped.
			FV_BA_SimpleInfo ba = this.infoRef.get();
			if (ba != null) {
				ba.dispatchMessage(msg);
			}
		}

	}

	/**
	 * Marks the click as reported and sets the event's object id; reportClick adds the
	 * description.
	 */
	private void reportStat(String uri) {
		mReported = true;
		mStatHelper.setObjectId(uri);
	}

	private void reportClick(String desc) {
		mStatHelper.setObjectDesc(desc);
	}

	/**
	 * Inner class, so it uses the page's mContext for string lookups. It holds both views weakly
	 * and skips any view that has been collected.
	 */
	public class UpdateScoreBroadcastReceiver extends BroadcastReceiver {

		private WeakReference<TextView> descRef;
		private WeakReference<TextView> scoreRef;

		public UpdateScoreBroadcastReceiver(TextView descText,
				TextView scoreText) {
			descRef = new WeakReference<TextView>(descText);
			scoreRef = new WeakReference<TextView>(scoreText);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or empty useScore extra leaves both views unchanged. Otherwise the channel
			// decides whether the full description line or only the score view is rewritten.
			String score = intent.getExtras().getString("useScore");
			if (!TextUtils.isEmpty(score)) {
				if (ChannelChecks.isLorealBa()) {
					TextView mDescText = descRef.get();
					if (null != mDescText) {
						mDescText.setText(Html.fromHtml(
								"<font color='#C1BFC0'>"
										+ mContext
												.getString(R.string.mmbr_loreal_ba_headv_tody)
										+ "</font><font color='#DAAA62'>"
										+ TimeUtils.getMonth() + "月" + TimeUtils.getDay()
										+ "日</font>, <font color='#C1BFC0'>"
										+ mContext
												.getString(R.string.mmbr_loreal_ba_headv_score)
										+ "</font><font color='#DAAA62'>"
										+ score + "</font>"));
					}
				} else if (ChannelChecks.isMaybellineBa()) {
					TextView mScoreText = scoreRef.get();
					if (null != mScoreText) {
						mScoreText.setText(score);
					}
				}
			}
		}
	}
}
