/*
 * Background service that makes sure navigation data is stored and then triggers a user-info
 * download. onCreate wires the request manager, channel config and user manager and registers
 * NaviListener. Each intent fetches navigation data first when none is saved, and otherwise goes
 * straight to the download. A successful navigation response is saved and then leads to the same
 * download.
 */
package net.zenvotro.wincrm.frame.action;

import android.app.IntentService;
import android.content.Intent;

import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;

/**
 * 导航校验业务
 * 
 */
public class NaviActionService extends IntentService {

	private static final String TAG = NaviActionService.class.getSimpleName();

	/**
	 * Request id generated once per process and shared by every instance, so the listener
	 * registered in onCreate and the request sent by requestNaviAddress use the same id.
	 */
	private static int naviActionType = RequestManager.generateRequestId();
	
	private ChannelConfig userStore;
	private UserManager userMgr;

	private RequestManager actionHandler;
	private EmptyUserListener emptyUserListener = new EmptyUserListener();
	private NaviListener naviListener = new NaviListener();
	

	private class NaviListener implements ChannelListener {
		@Override
		public void onResponse(final int type, final int code,
				final ResponseParser parser, final String logoutAccount) {
			// Only responses with type -1, the value sent as the second argument of sendRequest,
			// and error 0 are saved.
			if (type == -1 && parser.error == 0) {
				userStore.saveNavi(parser.content);
				downloadUserInfo();
			}
		}

	}

	private static class EmptyUserListener implements UserCallback {
		@Override
		public void onResult(final ResponseParser parser,
				final String logoutAccount, Object extraParam) {
			// result is ignored
		}
	}

	public NaviActionService() {
		super(TAG);
	}

	private void requestNaviAddress() {
		String url = ConfigProperties.getInstance().getProperty("NAVI_ADDRESS");
		actionHandler.sendRequest(naviActionType, -1, url, null, false);
	}

	private void downloadUserInfo() {
		userMgr.requestLoginByMode(null, null, emptyUserListener,
				1);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		actionHandler = RequestManager.getInstance(this);
		actionHandler.registerListener(naviActionType, naviListener);
		userStore = ChannelConfig.getInstance(this);
		userMgr = UserManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (userStore.getNaviJson() == null) {
			requestNaviAddress();
		} else {
			downloadUserInfo();
		}
	}

}
