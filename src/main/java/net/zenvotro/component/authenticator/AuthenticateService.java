/*
 * Exposes AccountAuthenticator to the system account framework. The authenticator is built in
 * onCreate, and its binder is returned from onBind for every intent. The other callbacks only log.
 */
package net.zenvotro.component.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.zenvotro.winbase.log.Logger;

public class AuthenticateService extends Service {
	private static final String TAG = AuthenticateService.class.getSimpleName(); 
	// 鉴权相关实现   @see android.accounts.AbstractAccountAuthenticator
	private AccountAuthenticator accountAuthenticator;
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.debugObjects(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent " + intent);
		// onCreate runs before any bind, so accountAuthenticator is already set here.
		return accountAuthenticator.getIBinder();
	}
	
	@Override
	public void onCreate() {
		Logger.debugObjects(TAG, TAG + " started.");
		accountAuthenticator = new AccountAuthenticator(this);
	}
	
	@Override
	public void onDestroy(){
		Logger.debugObjects(TAG, TAG + " stopped.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debugObjects(TAG, "service started");
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents arrive.
		return START_NOT_STICKY;
	}

}
