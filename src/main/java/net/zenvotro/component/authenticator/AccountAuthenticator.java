/*
 * Plugs into Android's AccountManager as an account authenticator. addAccount does not create an
 * account itself. It returns a bundle whose KEY_INTENT opens a login screen, carrying login type
 * 4, the requested token type and the response object. Every other callback returns null.
 */
package net.zenvotro.component.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AccountAuthenticator extends AbstractAccountAuthenticator{

	/**
	 * Used as the package context when building the login intent.
	 */
	private Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options) {
		// the login page that the app opens by default (WinConfig.getLoginIntent)
		final Intent intent = new Intent().setClassName(context, "net.zenvotro.wincrm.frame.main.EnterPriseLogin");
		intent.putExtra("logintype", 4);
		intent.putExtra("authtokenType", authTokenType);
		// Passes the response to the started screen so it can answer the AccountManager request
		// through it.
		intent.putExtra("accountAuthenticatorResponse", response);
		final Bundle bundle = new Bundle();
		// A bundle holding KEY_INTENT tells AccountManager to hand this intent to the caller to
		// launch, rather than treating the bundle as a finished result.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		return null;
	}	
	
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		return null;
	}

}
