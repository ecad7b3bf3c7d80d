/*
 * Tracks the app's signed-in account as a lazily built singleton. Each account is stored as a row
 * in the AccountDao table, and the full save path also registers it with Android's AccountManager.
 * Saves run under a private lock, upsert the row with an expiry of now plus the timeout in
 * seconds, and remove any "anonymous" account once a named one is stored. Lookups go by the cached
 * currentAccountName, while getCurrentAccountName reads the last row the table returns.
 */
package net.zenvotro.winbase.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.db.AccountDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.sync.SyncAction;

public class WinAccountManager {
    private static WinAccountManager instance;
    private ChannelConfig preferences;
    private AccountDao accountDao;
    private AccountManager accountManager;
    private String currentAccountName;
    private String currentToken;
    private final Object lock = new Object();
    private Context context;

    private WinAccountManager() {
        init();
    }

    public static synchronized WinAccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new WinAccountManager();
        }
        // Re-runs init on each call while either value is empty, so an account stored after the
        // singleton was built is loaded into the cached name and token.
        if (TextUtils.isEmpty(instance.getCurrentAccountName())
                || TextUtils.isEmpty(instance.getToken())) {
            instance.init();
        }
        return instance;
    }

    private void init() {
        context = AppContext.getContext();
        accountManager = AccountManager.get(context);
        preferences = ChannelConfig.getInstance(context);
        accountDao  = AccountDao.getInstance(context);
        // hasAccount(null) has no name filter, so this holds once any row exists; the name is set
        // first because getToken looks the row up by it.
        if (hasAccount(null)) {
            currentAccountName = readAccountName();
            currentToken = getToken();
        }
    }

    private String readAccountName() {
        WinAccount item = accountDao.getLastAccount();
        return item != null ? item.name : "";
    }

    /**
     * Reads the table on every call instead of returning the cached field, so the two can differ.
     */
    public String getCurrentAccountName() {
        return readAccountName();
    }

    public void saveAccount(String accountName, String pwd, String token, String timeout,
            long expiresUri) {
        saveAccountDetailed(accountName, pwd, token, timeout, expiresUri, false, null, null, null, null);
    }

    public void saveAccountDetailed(String accountName, String pwd, String token, String timeout, long expiresUri,
            boolean anonymous, String baid, String contactId, String tag, String tag_anonymous) {
        synchronized (lock) {
            currentAccountName = accountName;
            // The timeout is a number of seconds as text; null or empty counts as "0", which makes
            // the expiry the current time. Example: "3600" saved at time T gives T + 3,600,000 ms.
            // Text that isn't a number makes Long.valueOf throw, and that is not caught here.
            String timeoutSecond = "0";
            if (!TextUtils.isEmpty(timeout)) {
                timeoutSecond = timeout;
            }
            long result = accountDao.upsertAccount(
                    preferences.getServerConfig().url,
                    accountName,
                    token,
                    System.currentTimeMillis() + Long.valueOf(timeoutSecond) * 1000L,
                    baid,
                    contactId);
            Logger.timeTraceInMain("saveAccount result ====" + result);
            try {
                // Any exception from the system account service is printed and ignored, so the row
                // already written stays.
                Account account = new Account(accountName, WinAccount.getAccountType());
                Bundle userdata = new Bundle();
                accountManager.addAccountExplicitly(account, pwd, userdata);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!"anonymous".equals(accountName) && hasAccount("anonymous")) {
                removeAccount("anonymous");
            }
            
            context.sendBroadcast(new Intent(SyncAction.getSyncAction()));
        }
    }
    
    /**
     * Same row upsert and seconds-to-milliseconds step as saveAccountDetailed, but no system
     * account is added and no sync broadcast is sent; the anonymous cleanup runs outside the lock.
     */
    public void saveAccountWithExpiry(String accountName, String token, String timeoutMs,
            String baid, String contactId, String tag, String tag_anonymous) {
        synchronized (lock) {
            currentAccountName = accountName;
            String timeoutSecond = "0";
            if (!TextUtils.isEmpty(timeoutMs)) {
                timeoutSecond = timeoutMs;
            }
            long result = accountDao.upsertAccount(
                    preferences.getServerConfig().url,
                    accountName,
                    token,
                    System.currentTimeMillis() + Long.valueOf(timeoutSecond) * 1000L,
                    baid,
                    contactId);
            Logger.timeTraceInMain("saveAccount result ====" + result);
        }
        if (!"anonymous".equals(accountName) && hasAccount("anonymous")) {
            removeAccount("anonymous");
        }
    }

    public boolean hasAccount(String accountName) {
        WinAccount item = accountDao.getAccountByName(accountName);
        return (item != null);
    }

    public void removeAccount(String accountName) {
        // The system removal goes first; if it throws, the table row is kept and the error is only
        // logged.
        try {
            Account account = new Account(accountName, WinAccount.getAccountType());
            accountManager.removeAccount(account, null, null);
            accountDao.deleteAccount(accountName);
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
    }

    public boolean isLoggedIn() {
        synchronized (lock) {
            // With no matching row, getToken returns the token cached earlier, so this can stay
            // true until logout clears it.
            return (getToken() != null);
        }
    }

    public String getBaid(String accountName) {
        String account;
        // An empty name picks the cached name when logged in and the last row's name otherwise;
        // the baid is null when no row has that name.
        if (TextUtils.isEmpty(accountName)) {
            if (isLoggedIn()) {
                account = currentAccountName;
            } else {
                account = getCurrentAccountName();
            }
        } else {
        	account = accountName;
        }
        String baid = null;
        WinAccount item = accountDao.getAccountByName(account);
        if (item != null) {
        	baid = item.baid;
        }
        return baid;
    }
    
    public void logout() {
        // The cached name and token are cleared even if removeAccount failed.
        removeAccount(isLoggedIn() ? currentAccountName : getCurrentAccountName());
        currentAccountName = "";
        currentToken = null;
    }

    public String getToken() {
        // While currentAccountName is null the query has no name filter and takes the table's
        // first row.
        WinAccount item = accountDao.getAccountByName(this.currentAccountName);
        if (item !=  null) {
            currentToken = item.token;
        }
        return currentToken;
    }

    public String getTag(String accountName) {
        String account = accountName;
        // An empty name falls back to the cached current name; the result is null when no row
        // matches.
        if (TextUtils.isEmpty(account)) {
            account = this.currentAccountName;
        }
        String tag = null;
        if (hasAccount(account)) {
            Account accountObj = new Account(account, WinAccount.getAccountType());
            tag = accountManager.getUserData(accountObj,
                    "net.zenvotro.crm.tag");
        }
        WinAccount item = accountDao.getAccountByName(account);
        if (item !=  null) {
            tag = item.tag;
        }
        return tag;
    }

    public String getAccountKey(String accountName) {
        String account = accountName;
        if (TextUtils.isEmpty(account)) {
            account = currentAccountName;
        }
        String key = null;
        WinAccount item = accountDao.getAccountByName(account);
        if (item !=  null) {
            key = item.key;
        }
        return key;
    }
}
