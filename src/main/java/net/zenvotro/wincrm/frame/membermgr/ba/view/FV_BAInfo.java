/*
 * Shows the current user's profile header (name, counter, supervisor, entry date, and for the
 * Loreal channel a level and a star row), and handles the avatar tap and the logout button.
 * onCreate sets things up in order: initManagers builds the image loader, the info-loader callback
 * and a weak-reference handler; initHeadView inflates the layout for the channel; loadInfo then
 * starts the fetch. Info-loader and image-loader results come back as handler messages 2 and 1,
 * which dispatchMessage applies, and message 2 itself starts the avatar load that later produces
 * message 1. Score broadcasts and image-setting events update the header directly, and onPause
 * undoes what onCreate registered.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.MainTabActivity;
import net.zenvotro.component.common.ResourceDownloadPage;
import net.zenvotro.component.libadapter.winchat.WinPushHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.UserBaRequest;
import net.zenvotro.component.protocol.datamodle.Employee;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.common.nearby.NearbyInfoLoader;
import net.zenvotro.wincrm.frame.membermgr.ba.receiver.MsgBoxReceiver;

public class FV_BAInfo extends ResourceDownloadPage {
	private View headView;
	private TextView nameView;
	private TextView guitaiView;
	private TextView supervisorView;
	private TextView levelView;
	private LinearLayout starLayout;
	private ImageView avatarView;
	private TextView entryTimeView;
	private ImageLoader imageLoader;
	private Bitmap avatarBitmap;
	/**
	 * Star count used when the score cannot be parsed, so an unreadable score shows five empty
	 * stars.
	 */
	private int defaultStars = 0;
	private NearbyInfoLoader infoService;
	private LayoutInflater inflater;
	private ProgressDialog progressDialog;
	private Context context;
	private UpdateScoreBroadcastReceiver scoreReceiver;
	/**
	 * Filled only by imageListener with the current user's token and passed on as the "userpic"
	 * extra when the avatar is tapped; until that event arrives the extra is null.
	 */
	private String userPic;
	private Handler handler;
	private boolean statRecorded = false;
	private StatEvent statRecorder;
	
	/**
	 * Applies score broadcasts to the header that is already built, recolouring existing star
	 * views rather than rebuilding them as showStars does.
	 */
	public class UpdateScoreBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			// levelView exists only in the Loreal layout, so the level text is written only for
			// that channel.
			if(ChannelChecks.isLorealBa()) {
				levelView.setText(bundle.getString("level") + FV_BAInfo.this.context.getString(R.string.mmbr_loreal_ba_level_txt));
			}
			// starLayout stays null in the Maybelline layout, and an empty or missing "star" extra
			// leaves the stars as they are.
			if (starLayout != null && !TextUtils.isEmpty(bundle.getString("star"))) {
				int star;
				try {
					star = Integer.parseInt(bundle.getString("star"));
				} catch (NumberFormatException e) {
					Logger.timeTraceError(e);
					return;
				}
				// The value is clamped to the number of star views, e.g. "7" with 5 children
				// becomes 5 and "-2" becomes 0, so the loops below never index past the layout.
				int count = starLayout.getChildCount();
				if (star < 0) {
					star = 0;
				} else if (star > count) {
					star = count;
				}
				for (int i = 0; i < star; i++) {
					// The cast holds because showStars fills starLayout with ImageViews only.
					ImageView imageView = (ImageView) starLayout.getChildAt(i);
					imageView.setImageResource(R.drawable.wincrm_star_full);
				}
				for (int i = star; i < count; i++) {
					ImageView imageView = (ImageView) starLayout.getChildAt(i);
					imageView.setImageResource(R.drawable.wincrm_star_empty);
				}
			}

		}
	}

	/**
	 * Listens for the IMG_SETTING_SUCESS event, whose first argument is the new avatar bitmap; a
	 * null bitmap is ignored.
	 */
	private MsgListener imageListener = new MsgListener() {
		@Override
		public void onMessage(Object sender, final MsgType type, Object... args) {

			if (type == MsgType.IMG_SETTING_SUCESS) {

				Bitmap bitmap = (Bitmap) args[0];

				if (bitmap != null) {
					avatarBitmap = bitmap;
					// Posting to the main handler keeps the view update on the UI thread, whatever
					// thread delivers the event.
					UtilsThread.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							avatarView.setImageBitmap(avatarBitmap);
							UserManager userManager = UserManager.getInstance(context);
							userPic = userManager.getCurrentUser().getUserToken();
						}
					});
				}
			}
		}
	};
	
    /**
     * Forwards each loaded avatar to the handler as message 1 instead of touching the view from
     * the loader's callback.
     */
    private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
        @Override
        public void onImageLoaded(int state, String url, Bitmap bitmap) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = bitmap;
            handler.sendMessage(msg); 
        }

        @Override
        public void onStateChanged(int state) {
        }
    };
    
    /**
     * Holds the page only weakly, so queued messages do not keep it alive; once it has been
     * collected, later messages are dropped.
     */
    private static class InfoHandler extends Handler {
        private final WeakReference<FV_BAInfo> infoRef;
    
        public InfoHandler(FV_BAInfo infoV) {
            infoRef = new WeakReference<FV_BAInfo>(infoV);            
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FV_BAInfo infoV = infoRef.get();
            if (null != infoV) {
                infoV.dispatchMessage(msg);
            }
        }
    }
    
    /**
     * Message 1 carries an avatar Bitmap; message 2 carries an Employee and fills every text view,
     * using "---" for any missing field.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1:
            {
                avatarBitmap = (Bitmap)msg.obj;
                avatarView.setImageBitmap(avatarBitmap);
            }
            break;
            case 2:
            {
                Employee employ = (Employee) msg.obj;
                nameView.setText(employ.getName() != null ? employ.getName() : "---");
                if (employ.getCounters() != null && employ.getCounters().size() > 0) {
                    guitaiView.setText(employ.getCounters().get(0).getCounterName());
                } else {
                    guitaiView.setText("---");
                }
                supervisorView.setText(employ.getSupervisor() != null ? employ.getSupervisor() : "---");
                try {
                    // Keeps the first 10 characters of the entry time; a shorter string throws, is
                    // caught, and shows "---".
                    entryTimeView.setText(employ.getEntryTime() != null ? employ.getEntryTime().substring(0, 10) : "---");
                } catch (Exception e) {
                    Logger.timeTraceError(e);
                    entryTimeView.setText("---");
                }
                if(ChannelChecks.isLorealBa()) {
                    // A missing level shows as "0" followed by the level suffix.
                    levelView.setText(employ.getLevel() != null ? employ.getLevel() + context.getString(R.string.mmbr_loreal_ba_level_txt) : "0" + context.getString(R.string.mmbr_loreal_ba_level_txt));
                }
                String score = employ.getStar();
                String pic = employ.getAvatar();
                // Saves the name and avatar URL to preferences under "chat_my_nick" and "userpic"
                // for use elsewhere.
                Preferences.putString(context, "chat_my_nick", employ.getName());
                Preferences.putString(context, "userpic", pic);
                loadAvatar(pic);
                if(ChannelChecks.isLorealBa()) {
                    showStars(score);
                }
            }
            break;
            default:
                break;
        }
    }
    
    /**
     * Tags the pending stat event with an id; statRecorder is created in onCreate, so this must
     * not run before it.
     */
    private void recordStat (String id) {
        statRecorded = true;
        statRecorder.setObjectId(id);
    }

	/**
	 * Must run before initHeadView and loadInfo, which use the inflater and the info callback it
	 * sets up.
	 */
	private void initManagers() {
        imageLoader = new ImageLoader(context);
        imageLoader.setListener(imageCallback);
		infoService = NearbyInfoLoader.getInstance();
		infoService.setLoadCallback(infoCallback);
		inflater = LayoutInflater.from(context);
		// Handler() binds to the looper of the calling thread, here the one running onCreate.
		handler = new InfoHandler(this);
	}
	
	private void recordClick (String desc) {
	    statRecorder.setObjectDesc(desc);
	}

	/**
	 * Requests one URL at 100x100; the result comes back through imageCallback as message 1.
	 */
	private void loadAvatar(String avatar) {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(avatar);
		imageLoader.loadImages(urls, new com.nostra13.universalimageloader.core.assist.ImageSize(100, 100), null);
	}

	/**
	 * Rebuilds the star row from scratch: the score is truncated to an int, e.g. "3.7" gives 3
	 * full and 2 empty stars.
	 */
	private void showStars(String score) {
		starLayout.removeAllViews();
		int num = 0;
		try {
			// A null or non-numeric score throws here and falls back to defaultStars.
			num = (int) Float.parseFloat(score);
		} catch (Exception e) {
			Logger.timeTraceError(e);
			num = defaultStars;
		}
		
		for (int i = 0; i < num; i++) {
			ImageView imageView = new ImageView(context);
			Bitmap fullStarBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.wincrm_star_full);
			imageView.setImageBitmap(fullStarBitmap);
			starLayout.addView(imageView);

		}

		// Pads with empty stars up to five; with num above 5 this loop does not run.
		for (int j = 0; j < 5 - num; j++) {
			ImageView imageView = new ImageView(context);
			Bitmap emptyStarBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.wincrm_star_empty);
			imageView.setImageBitmap(emptyStarBitmap);
			starLayout.addView(imageView);
		}
	}

	/**
	 * One of the two channel checks must hold, because headView is used unconditionally after the
	 * branch.
	 */
	private void initHeadView() {	    
		if(ChannelChecks.isLorealBa()) {
			headView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_headview_layout, null);
			entryTimeView = (TextView) headView.findViewById(R.id.ruzhitime);
			levelView = (TextView) headView.findViewById(R.id.leve);
			starLayout = (LinearLayout) headView.findViewById(R.id.star);
		} else if(ChannelChecks.isMaybellineBa()){
			headView = inflater.inflate(R.layout.wincrm_item_mmbr_maybellineba_headview_layout, null);
			entryTimeView = (TextView) headView.findViewById(R.id.entry_time);
		}

		avatarView = (ImageView) headView.findViewById(R.id.usertouxiang);
		avatarView.setOnClickListener(headClickListener);
		nameView = (TextView) headView.findViewById(R.id.username);
		guitaiView = (TextView) headView.findViewById(R.id.userguitai);
		supervisorView = (TextView) headView.findViewById(R.id.userzhuguan);

		headView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is built on the application context, which has no activity window, so
				// its window is given the system-alert type before it is shown.
				AlertDialog dialog = new AlertDialog.Builder(WinCRMApp.getAppContext())
						.setMessage(R.string.chat_check_quit)
						.setPositiveButton(R.string.chat_forece_logout_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
							    recordStat ("FC_Quit_Click");
							    recordClick (activity.getString(R.string.ba_statistic_quit_click));
								WinAccountManager winAccountManager = WinAccountManager.getInstance(WinCRMApp.getAppContext());
								String baId = winAccountManager.getBaid(null);
								// Sends the logout request for the current BA id; the outcome
								// arrives in protocolListener, which closes the progress dialog.
								UserBaRequest baReq = new UserBaRequest(WinCRMApp.getAppContext(), "1", baId);
								baReq.setListener(protocolListener);
								baReq.sendWithBytes(true);

								// The progress dialog is created once, on the first logout, and
								// reused after that.
								if (progressDialog == null) {
									progressDialog = new ProgressDialog(WinCRMApp.getAppContext());
									progressDialog.setCancelable(true);
									progressDialog.setIndeterminate(false);
									progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								}
								progressDialog.show();
							}
						}).setNegativeButton(R.string.chat_forece_logout_cancle, null).create();
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();
			}
		});
	}

	/**
	 * Opens the detail screen by loading its class by name; if that class is not in the app, the
	 * exception is printed and nothing opens.
	 */
	private View.OnClickListener headClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    try {
		        recordStat ("FC_Head_Click");
		        recordClick (activity.getString(R.string.ba_statistic_header_click));
		        Class<?> cls = Class.forName("lorealba.net.zenvotro.wincrm.frame.activity.FC_BA_DetailInfo");
		        Intent intent = new Intent(context, cls);
	            intent.putExtra("userpic", userPic);
	            NaviEngine.doJumpForward((Activity) context, intent);
		    } catch (ClassNotFoundException e) {
		        e.printStackTrace();
		    }
		}
	};

	/**
	 * Handles the logout reply. On success it logs the account out, reconnects push without the
	 * contact id, drops the current tab's cached tree item, closes the main tab activity and opens
	 * the login screen for the channel; otherwise it shows a failure toast.
	 */
	BaseRequest.ProtocolListener protocolListener = new BaseRequest.ProtocolListener() {

		@Override
		public void onProtocolResult(int resultType, ResponseParser result, String orderId) {
			progressDialog.dismiss();
			if (result.error == 0) {

				WinAccountManager winAccountManager = WinAccountManager.getInstance(WinCRMApp.getAppContext());
				winAccountManager.logout();
				// Push is disconnected, its contact id cleared, then reconnected, so it no longer
				// uses the logged-out user.
				WinPushHelper.connect(context, false);
				WinPushHelper.clearContactId(context);
				WinPushHelper.connect(context, true);

				MainTabActivity mainActivity = (MainTabActivity) MainTabActivity.getCurrentActivity();
				String itemId = null;
				// The main activity may be absent, in which case only the login screen is opened.
				if (mainActivity != null) {
					mainActivity.getCurrentResource();
					itemId = mainActivity.getCurrentResource().getTreeCode();
					TreeItem.removeFromCache(itemId);
					mainActivity.finish();
				}

				Intent intent = null;
				try {
				    Class<?> loginCls = null;
				    if (ChannelChecks.isLorealBa()) {
				        loginCls = Class.forName("net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_LoginActivity");
				    } else if (ChannelChecks.isMaybellineBa()) {
				        loginCls = Class.forName("maybellineba.net.zenvotro.wincrm.frame.activity.FC_Maybellineba_LoginActivity");
				    }

				    intent = new Intent(context, loginCls);
				    NaviEngine.doJumpForwardFinish(activity, intent);
				} catch (ClassNotFoundException e) {
				    e.printStackTrace();
				}

			} else {
				// The toast is raised through ForegroundTask so that it is shown from the
				// foreground.
				ForegroundTask dialog = new ForegroundTask() {
					@Override
					public void onForeground() {
						ToastHelper.showMessage(context, R.string.chat_quit_fail);
					}
				};
				dialog.start();
			}
		}

	};

	/**
	 * The result arrives through infoCallback, which initManagers installed on the shared loader.
	 */
	private void loadInfo() {
		infoService.loadUserInfo(context);
	}

	/**
	 * Hands the fetched Employee to the handler as message 2; a failure leaves the views as they
	 * were inflated.
	 */
	private NearbyInfoLoader.LoadCallback infoCallback = new NearbyInfoLoader.LoadCallback() {

		@Override
		public void onSuccess(Employee info) {
            Message msg = new Message();
            msg.obj = info;
            msg.what = 2;
            handler.sendMessage(msg); 
		}

		@Override
		public void onFailure() {
		}

	};
	
	@Override
	public View getContentView() {
		return headView;
	}

	@Override
	public void onCreate(final Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		context = activity;
		initManagers();
		initHeadView();
		loadInfo();
		MsgCenter.addListener(MsgType.IMG_SETTING_SUCESS, imageListener);
		scoreReceiver = new UpdateScoreBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.zenvotro.action.BA_UPDATE_SCORE");
		context.registerReceiver(scoreReceiver, intentFilter);
		statRecorder = new StatEvent(1);
		ProtocolDataManager.getInstance().scheduleAlarm(
				System.currentTimeMillis() + 10 * 1000, 1800 * 1000,
				MsgBoxReceiver.class);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The avatar bitmap is recycled only once, because isRecycled guards any repeat.
		if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
		}
		if (imageListener != null) {
			MsgCenter.removeListener(imageListener);
		}
		ProtocolDataManager.getInstance().cancelAlarm(MsgBoxReceiver.class);
		// Pairs with the registerReceiver call in onCreate.
		context.unregisterReceiver(scoreReceiver);
	}
}
