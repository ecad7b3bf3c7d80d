/*
 * Keeps one cached object for each request type and reuses it on every call. Each call fills it
 * from the logged-in user in UserManager and from the caller's arguments, swaps in the caller's
 * listener and sends it. getInstance hands out a shared manager built from the application
 * context, though the public constructor can also create separate ones. Because requests are
 * reused, a new call replaces the listener of any earlier call made through the same manager.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import android.content.Context;

import net.zenvotro.component.protocol.award.UserPointRequest;
import net.zenvotro.component.protocol.datamodle.M429UserPoint;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;

/**
 * CRM协议请求管理器
 * */
public class CrmProtocolManager {
    public static final String TAG = CrmProtocolManager.class.getSimpleName();
    private Context appContext;
    private static CrmProtocolManager instance;

    private JoinActivityRequest joinActivityRequest;
    private ActivityInfoRequest activityInfoRequest;
    private UserInfoRequest userInfoRequest;
    private UserPointRequest userPointRequest;
    public CrmProtocolManager(Context context) {
        // Holding the application context rather than the passed one keeps a shorter-lived context
        // from being retained by the shared instance.
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context argument.
     */
    public synchronized static CrmProtocolManager getInstance(Context context) {
        if (instance == null) {
            instance = new CrmProtocolManager(context);
        }
        return instance;
    }

    public void joinActivity(String dealerId, String activityId, String storeCode, BaseRequest.ProtocolListener pListener) {
        // Empty strings are sent for both when no user is logged in.
        String userId = "";
        String sCode = "";
        if (UserManager.getInstance(appContext).getCurrentUser() != null) {
            userId = UserManager.getInstance(appContext).getCurrentUser().getUserId();
            sCode = UserManager.getInstance(appContext).getCurrentUser().getStoreCode();
        }

        if (null == joinActivityRequest) {
            // The caller's storeCode becomes activeStoreId, while the user's own store code fills
            // storeCode.
            joinActivityRequest = new JoinActivityRequest(appContext, dealerId, userId, activityId, sCode, storeCode);
        } else {
            joinActivityRequest.setParams(dealerId, userId, activityId, sCode, storeCode);
        }
        joinActivityRequest.setListener(pListener);
        // Unlike the query methods, which call send(false), this one uses sendForced.
        joinActivityRequest.sendForced();
        Logger.timeTraceInMain();
    }

    public void queryActivityInfo(String actId, BaseRequest.ProtocolListener pListener) {
        if (null == activityInfoRequest) {
            activityInfoRequest = new ActivityInfoRequest(appContext);
        }
        // With no logged-in user, the cached request keeps the user id from an earlier call, or
        // none on the first call.
        if (UserManager.getInstance(appContext).getCurrentUser() != null) {
            activityInfoRequest.setUserId(UserManager.getInstance(appContext).getCurrentUser().getUserId());
        }
        activityInfoRequest.setActId(actId);
        activityInfoRequest.setListener(pListener);
        activityInfoRequest.send(false);
        Logger.timeTraceInMain();
    }

    public void queryUserPoint(M429UserPoint mData, BaseRequest.ProtocolListener pListener) {
        if (null == userPointRequest) {
            userPointRequest = new UserPointRequest();
        }
        userPointRequest.setPoint(mData);
        userPointRequest.setListener(pListener);
        userPointRequest.send(false);
        Logger.timeTraceInMain();
    }

    public void queryUserInfo(BaseRequest.ProtocolListener pListener) {
        if (null == userInfoRequest) {
            userInfoRequest = new UserInfoRequest(appContext);
        }
        if (UserManager.getInstance(appContext).getCurrentUser() != null) {
            userInfoRequest.setUserId(UserManager.getInstance(appContext).getCurrentUser().getUserId());
        }
        userInfoRequest.setListener(pListener);
        userInfoRequest.send(false);
        Logger.timeTraceInMain();
    }
}
