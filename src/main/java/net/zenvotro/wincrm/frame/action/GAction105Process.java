/*
 * Handles a type-105 action by re-verifying the stored user against the server and broadcasting
 * the returned user info inside the app. processAction reads the phone and login type saved in the
 * "user_information" preferences and, when a phone exists, sends a timestamped request.
 * VerifyUserListener receives the response and sends the downloadUserInfoFinish broadcast.
 */
package net.zenvotro.wincrm.frame.action;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.wincrm.WinCRMApp;

/**
 * 调用接口验证用户
 *
 */
public class GAction105Process extends ActionProcess {

	public final static String PHONE="phone";
	public final static String USERINFO="userinfo_json";
	/**
	 * Action string of the in-app broadcast; receivers read the phone and the raw user JSON under
	 * PHONE and USERINFO.
	 */
	public final static String ACTION="downloadUserInfoFinish";
	
	private Context context = WinCRMApp.getAppContext();
	private UserManager mUserMgr = UserManager.getInstance(WinCRMApp.getAppContext());
	private SharedPreferences preferences;
	
	private VerifyUserListener verifyUserLisener=new VerifyUserListener();
	
	public GAction105Process(){
		preferences = context.getSharedPreferences("user_information", Context.MODE_PRIVATE);
	}
	@Override
	public boolean processAction(int type, ActionModel actionModel,
			Object activity) {
		long  ts=System.currentTimeMillis();
		String userPhone=preferences.getString("audia_user", "");
		int userType=preferences.getInt("audia_login_type", 0);
		// With no stored phone nothing is requested, yet the action still reports true; the phone
		// fills both of the first two arguments.
		if(!TextUtils.isEmpty(userPhone)){
			mUserMgr.requestWithTimestamp(userPhone, userPhone, ts, userType, verifyUserLisener);
		}
		return true;
	}

	@Override
	public int getType() {
		return 105;
	}


	@Override
	public int getPriority() {
		return 50;
	}
	private class VerifyUserListener implements UserCallback{

		@Override
		public void onResult(ResponseParser parser, String logoutAccount,
				Object userParam) {
				// An empty response broadcasts nothing; setPackage limits delivery to receivers in
				// this app.
				if (!TextUtils.isEmpty(parser.content)) {
	                // broadcast the downloaded user info
	                Intent intent=new Intent();
	                intent.setAction(ACTION);
	                intent.setPackage(WinCRMApp.getAppContext().getPackageName());
	                intent.putExtra(PHONE, preferences.getString("audia_user", ""));
	                intent.putExtra(USERINFO, parser.content);
	                WinCRMApp.getAppContext().sendBroadcast(intent);
				}
		}
		
	}
}
