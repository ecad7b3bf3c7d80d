/*
 * Sends account-related network requests: a keyword search filtered by the stored org code, a
 * password change and a verification-code request. One shared instance comes from getInstance. The
 * search and password-change request objects are created on first use, then reused with their
 * parameters and listener replaced before each sendAsync.
 */
package net.zenvotro.component.usermgr;

import android.content.Context;

import net.zenvotro.component.protocol.account.ChangePasswordRequest;
import net.zenvotro.component.protocol.account.KeywordSearchRequest;
import net.zenvotro.component.protocol.account.StatReportRequest;
import net.zenvotro.component.protocol.account.VerifyCodeRequest;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;

public class UserRequestManager {

    public static final String TAG = UserRequestManager.class
            .getSimpleName();

    private Context appContext;
    private static UserRequestManager instance;

    /**
     * 关键字检索请求
     */
    private KeywordSearchRequest orgRequest = null;

    /**
     * 修改密码请求
     */
    private ChangePasswordRequest accountRequest = null;

    private StatReportRequest customerRequest = null;


    public UserRequestManager(Context context) {
        // Keeps only the application context, so the long-lived singleton does not hold on to an
        // Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; once it exists, the context
     * argument is ignored.
     */
    public static synchronized UserRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserRequestManager(context);
        }
        return instance;
    }


    public void requestOrgInfo(String userId,String keyword,int totalPage, int curPage,BoxRequest.ResponseListener listener) {
        // Read on every call, so an org code saved by saveOrgInfo after the first search reaches
        // the reused request through setFilter.
        String ownerCode = Preferences.getString(appContext, "key_org_code");
        if ( orgRequest == null) {
            orgRequest = new KeywordSearchRequest(appContext, userId, totalPage, curPage, ownerCode, keyword) ;
        } else {
            orgRequest.attachCommonInfo(userId);
            orgRequest.setKeyword(keyword);
            orgRequest.setCurPage(curPage);
            orgRequest.setTotalCount(totalPage);
            orgRequest.setFilter(ownerCode);
        }

        // The listener is replaced on each call, so the latest caller's listener is the one set on
        // the shared request.
        orgRequest.setListener(listener);
        orgRequest.sendAsync();
        Logger.timeTraceInMain();
    }

    public void requestAccountInfo(String userId, String oldPassword, String password, BoxRequest.ResponseListener listener) {

        if(accountRequest == null) {
            accountRequest = new ChangePasswordRequest(appContext, userId, password, oldPassword);
        } else {
            // Reusing the request means every field that can change must be reset here before
            // sending.
            accountRequest.attachCommonInfo(userId);
            accountRequest.setPassword(oldPassword);
            accountRequest.setNewPassword(password);
        }

        accountRequest.setListener(listener);
        accountRequest.sendAsync();
        Logger.timeTraceInMain();

    }

    public void requestCustomerInfo(String userId, String mobile, BoxRequest.ResponseListener listener) {

        // Unlike the other two methods, this builds a new request object on every call.
        VerifyCodeRequest customerRequest = new VerifyCodeRequest(appContext, userId, mobile);
        customerRequest.setListener(listener);
        customerRequest.sendAsync();
        Logger.timeTraceInMain();

    }

}
