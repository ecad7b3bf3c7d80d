/*
 * Signs the app in under the fixed "anonymous" account. When no login URL is known, login first
 * sends the navigation request (protocol -1), saves its reply and then sends the login request
 * (101); otherwise the login request goes out at once. A successful 101 reply is stored through
 * WinAccountManager.saveAccount. Results reach the LoginCallback, when one was given: success
 * after the token is saved or when an account already exists, and failure with the server's error,
 * or 1 when no response came.
 */
package net.zenvotro.winbase.login;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.TokenResponse;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousLogin {
    private static final String TAG = AnonymousLogin.class.getSimpleName();
    private ChannelConfig session;
    private RequestManager protocolClient;
    /**
     * Each instance generates its own id, so only this instance's listener gets the replies.
     */
    private int requestId = 0;
    private WinAccountManager accountManager;
    private LoginCallback loginCallback;

    private ChannelListener protocolListener = new ChannelListener() {

        @Override
        public void onResponse(int protocolId, int channelId,
                ResponseParser response, String exception) {
            // Other protocol ids fall through the switch and are ignored.
            switch (protocolId) {
                case -1:
                    if (response != null) {
                        // A navigation error is reported with its code and content, and no login
                        // request is made.
                        if ((response == null) || (response.error != 0)) {
                            if (loginCallback != null) {
                                loginCallback.onFailure(response.error, response.content);
                            }
                            return;
                        }
                        session.saveNavi(response.content);
                        requestAnonymousLogin();
                    } else {
                        if (loginCallback != null) {
                            loginCallback.onFailure(1, null);
                        }
                    }
                    break;
                case 101:
                    if (response == null) {
                        if (loginCallback != null) {
                            loginCallback.onFailure(1, null);
                        }
                        return;
                    } else if (response.error == 0) {
                        TokenResponse res = new TokenResponse();
                        res.parse(response.content);
                        // saveAccount reads the timeout from the token response as seconds and
                        // also broadcasts a sync.
                        accountManager.saveAccount("anonymous",
                                "anonymous_123",
                                res.token,
                                res.timeout,
                                session.getExpiresTime());
                        if (loginCallback != null) {
                            loginCallback.onSuccess();
                        }
                    } else {
                        if (loginCallback != null) {
                            loginCallback.onFailure(response.error, response.content);
                        }
                    }
                    break;
            }
        }
    };

    private void requestAnonymousLogin() {
        // Any stored account row, even a named user's, skips the request and reports success at
        // once.
        if (!accountManager.hasAccount(null)) {
            JSONObject jDataReq = new JSONObject();
            try {
                jDataReq.put("user", "anonymous");
                jDataReq.put("pwd", "anonymous_123");
                jDataReq.put("logintype", "1");
                // The filter field is sent only when isRootConfigZero holds, with the value stored
                // under "key_org_code".
                if (AppConfig.isRootConfigZero()) {
                    jDataReq.put("filter", Preferences.getString(AppContext.getContext(),
                            "key_org_code"));
                }
            } catch (JSONException e) {
                // On a JSON error the request is still sent with the fields put so far.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            protocolClient.sendRequest(requestId, 101, session.getLoginUrl(), jDataReq.toString(), false);
        } else {
            if (loginCallback != null) {
                loginCallback.onSuccess();
            }
        }
    }

    public AnonymousLogin(Context context, LoginCallback callback) {
        loginCallback = callback;
        session = ChannelConfig.getInstance(context);
        accountManager = WinAccountManager.getInstance(context);
        protocolClient = RequestManager.getInstance(context);
        requestId = RequestManager.generateRequestId();
        protocolClient.registerListener(requestId, protocolListener);
    }

    public void login() {
        if (session.getLoginUrl() == null) {
            // Sent to the navigation URL with no request data; the reply comes back through the
            // listener as protocol -1.
            protocolClient.sendRequest(requestId, -1, session.getNaviUrl(), null, false);
        } else {
            requestAnonymousLogin();
        }
    }

    public interface LoginCallback {
        public void onSuccess();

        public void onFailure(int error, String msg);
    }
}
