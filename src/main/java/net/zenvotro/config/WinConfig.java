/*
 * Handles successful responses to account requests and picks which screen to open for login or
 * registration. handleUserManager takes a parsed server response and the request that produced it.
 * It reads the token fields once, then branches on the request id to save the account through
 * WinAccountManager and cache customer JSON in UserInfoStore, and in some cases it turns on push
 * or calls an IM login helper. The ChannelChecks project flags choose the variant in each branch.
 * getLoginIntent turns the configured login mode plus those flags into an Activity intent, and
 * getRegistIntent does the same for registration.
 */
package net.zenvotro.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.bayercomsumer.WinBayerComsumerHelper;
import net.zenvotro.component.libadapter.hxhelper.ZenvotroHXReflectHelper;
import net.zenvotro.component.libadapter.winchat.WinPushHelper;
import net.zenvotro.component.protocol.business.ChangePasswordRequest;
import net.zenvotro.component.protocol.business.LoginRequest;
import net.zenvotro.component.protocol.business.LoginRequest2;
import net.zenvotro.component.protocol.business.LoginRequest3;
import net.zenvotro.component.protocol.business.RegisterRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.config.BaseConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.TokenResponse;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.wincrm.frame.main.EnterPriseLogin;
import net.zenvotro.wincrm.frame.membermgr.aiyingshi.FC_AYS_Before_LoginActivity;
import net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_LoginActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2100_Login;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2112_Registration;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2113_Registration;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2115_Registration;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2116_Registration;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_LoginType_Activity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login_FragmentActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2133_LoginActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2134_LoginActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2135_Registration;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2136_LoginActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2137_UserPhoneEmail_LoginActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2139_CommonLoginActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2139_Login_FragmentActivity;
import net.zenvotro.wincrm.frame.membermgr.sign.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class WinConfig extends BaseConfig {

    /**
     * Log tag used by the timeTraceArgs and debugObjects calls below.
     */
    private static final String TAG = WinConfig.class.getSimpleName();

    /**
     * Key read from the first customer object in a login response to get the contact id that is
     * saved with the account and used to enable push.
     */
    public static final String CONTACT_ID = "contact_id";

    /**
     * Key of the JSON array of customer records; most branches copy this array into UserInfoStore
     * as the cached user info.
     */
    public static final String CUSTOMER = "customer";

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void init() {
    }

    /**
     * Does nothing when result is null or its error code is neither 0 nor 102112. The request must
     * be the subclass each case casts to: LoginRequest for 101, ChangePasswordRequest for 107,
     * LoginRequest2 for 102 and LoginRequest3 for 133. A mismatch throws ClassCastException, which
     * the outer catch logs.
     */
    public static void handleUserManager(final Context ctx, int requestId,
            ResponseParser result, final WinAccountManager acctMgr,
            final ChannelConfig channelConfig,
            BaseRequest request) {
        // 错误码为0或102112时处理返回数据
        if (result != null && (result.error == 0 || result.error == 102112)) {
            // Any exception in a branch (bad JSON, a failed cast, a null user) is logged by the
            // outer catch, and whatever was stored before the failure stays stored.
            try {
                String token, timestamp, timeout;
                // bind supplies token, timestamp, timeout, baId, contactId, tag and cityCodes from
                // the content; jb is a second parse of the same text for raw key lookups.
                TokenResponse bind = new TokenResponse();
                bind.parse(result.content);

                // Throws JSONException if content is not a JSON object, in which case no branch
                // runs and nothing is saved.
                JSONObject jb = new JSONObject(result.content);
                token = bind.token;
                timestamp = bind.timestamp;
                timeout = bind.timeout;
                // Unknown request ids reach default and leave all stored state unchanged.
                switch (requestId) {
                    case 101:
                        // Request 101 is a login with user name and password; the account is
                        // always saved, and the boolean argument marks whether it is a BA account.
                        String user101 = ((LoginRequest) request).getUserName();
                        String pwd101 = ((LoginRequest) request).getPassword();
                        // 若为BA服务类项目，登录接口将返回BA的相关信息，需保存
                        if (ChannelChecks.isBaProject() || ChannelChecks.isShopBaProject() || ChannelChecks.isPartnerBaProject() || ChannelChecks.isMakeupBaProject()) {
                            // Only BA-type projects pass true plus bind.contactId here, and only
                            // they enable push for that contact.
                            acctMgr.saveAccountDetailed(user101, pwd101, token, timeout,
                                    channelConfig.getExpiresTime(), true, bind.baId, bind.contactId, bind.tag, bind.cityCodes);
                            UserInfoStore.storeBaUserInfo(ctx, result.content);
                            // 取出联系人ID,开启推送
                            WinPushHelper.enablePush(ctx, bind.contactId, true);
                        } else {
                            // 保存用户信息
                            acctMgr.saveAccountDetailed(user101, pwd101, token, timeout,
                                    channelConfig.getExpiresTime(), false, bind.baId, null, bind.tag, bind.cityCodes);
                            // the member's account, which the article, photo and comment pages read
                            UserInfoStore.storeBaUserInfo(ctx, result.content);
                        }
                        // When the response carries a customer array, it overwrites the cached
                        // user info in both the BA and non-BA paths.
                        if (jb.has(CUSTOMER)) {
                            UserInfoStore.storeUserInfo(ctx, jb.getJSONArray(CUSTOMER).toString());
                        }

                        break;

                    case 107:
                        // If there is no current user, the setPassword call below throws
                        // NullPointerException, and the outer catch logs it.
                        CustomerInfo user107 = UserManager.getInstance(ctx).getCurrentUser();
                        String npwdValue107 = ((ChangePasswordRequest) request).getNewPassword();

                        // 修改密码插入加密方式
                        if (ChannelChecks.isBeforeLoginProject()){
                            // The cached password is a hash of the new password, never the plain
                            // text: SHA-1 for before-login projects and MD5 for all others.
                            user107.setPassword(BaseRequest.sha1(npwdValue107));
                        }else {
                            user107.setPassword(BaseRequest.md5(npwdValue107));
                        }
                        // The user is written back to the cache only when it has a customer id;
                        // otherwise the new hash stays in memory only.
                        if (user107.getCustomerId() != null) {
                            UserInfoStore.storeUserInfo(ctx, CustomerInfo.toJsonArray(user107)
                                    .toString());
                        }

                        break;

                    case 102:
                        // Request 102 is a login; the account is saved in one of two ways
                        // depending on the project flags.
                        String user102 = ((LoginRequest2) request).getUser();
                        String password102 = ((LoginRequest2) request).getPassword();
                        // For these projects the account is saved only when the response has a
                        // non-empty customer array; without one, no account is saved in this
                        // branch.
                        if (ChannelChecks.isLogin2132Project() || ChannelChecks.isHelperLoginProject()|| ChannelChecks.isBaProject()) {
                            if (jb.has(CUSTOMER)) {
                                JSONArray customers = jb.getJSONArray(CUSTOMER);
                                if (customers != null && customers.length() > 0) {
                                    // optString yields an empty string when the first customer has
                                    // no contact_id, and that empty id is still saved and passed
                                    // to enablePush.
                                    String contactId = customers.getJSONObject(0).optString(CONTACT_ID);
                                    acctMgr.saveAccountDetailed(user102, password102, token, timeout,
                                            channelConfig.getExpiresTime(), false, null, contactId, bind.tag, bind.cityCodes);
                                    WinPushHelper.enablePush(ctx, contactId, true);
                                }
                            }
                        } else {
                            acctMgr.saveAccountDetailed(user102, password102, token, timeout,
                                    channelConfig.getExpiresTime(), false, null, null, bind.tag, bind.cityCodes);
                        }

                        // 默认存在一个anonymous账号，在登录时删掉它
                        acctMgr.removeAccount("anonymous");

                        // 判断是否第一次登陆
                        if (UserInfoStore.getFirstLogin(ctx) == 0) {
                            // The first-login counter moves 0 to 1 on the first login and 1 to 2
                            // on the second; from then on it stays at 2 because neither test
                            // matches.
                            UserInfoStore.setFirstLogin(ctx, 1);
                        } else if (UserInfoStore.getFirstLogin(ctx) == 1) {
                            UserInfoStore.setFirstLogin(ctx, 2);
                        }

                        // Retail projects also store channel settings and log in to IM when the
                        // response carries a customer array.
                        if (ChannelChecks.isRetailProject()) {
                            if (jb.has(CUSTOMER)) {
                                JSONArray customers = jb.getJSONArray(CUSTOMER);
                                // This inner try lets a missing channel or counterQuantity
                                // (getString throws) skip only the preferences write, so the IM
                                // login below still runs.
                                try {
                                    JSONObject json = new JSONObject(result.content);
                                    String channel = json.getString("channel");
                                    String counterQuantity = json.getString("counterQuantity");

                                    // Both values go to the "config" preferences file under the
                                    // same key names they have in the response.
                                    SharedPreferences share = ctx.getSharedPreferences("config", Activity.MODE_WORLD_READABLE);
                                    SharedPreferences.Editor editor = share.edit();
                                    editor.putString("channel", channel);
                                    editor.putString("counterQuantity", counterQuantity);
                                    // commit writes synchronously before the IM login starts.
                                    editor.commit();
                                } catch (JSONException e) {
                                    Logger.timeTraceArgs(TAG, e.getMessage());
                                }

                                if (customers != null && customers.length() > 0) {
                                    JSONObject customer = customers.getJSONObject(0);
                                    // optString returns an empty string for missing keys, so the
                                    // login call below runs only when both imuser and impwd are
                                    // non-empty.
                                    String hxID = customer.optString("imuser"); // "imuser":"hxxxx"
                                    String hx_pwd = customer.optString("impwd"); // "impwd":"xxxxx"
                                    Logger.debugObjects("hxID", "hxID = " + hxID);
                                    // Only the id is logged; the password is masked.
                                    Logger.debugObjects("hx_pwd", "hx_pwd =" + "***");
                                    if (!TextUtils.isEmpty(hxID) && !TextUtils.isEmpty(hx_pwd)) {
                                        // Passes the id and password from the first customer
                                        // record to ZenvotroHXReflectHelper.login.
                                        ZenvotroHXReflectHelper.login(hxID, hx_pwd);
                                    }
                                }
                            }
                        }

                        if (jb.has(CUSTOMER)) {
                            JSONArray user102Customer = jb.getJSONArray(CUSTOMER);
                            // Baby-info projects also cache the first customer's children
                            // separately; an empty customer array clears that cache.
                            if (ChannelChecks.isBabyInfoProject()) {
                                if (user102Customer.length() > 0) {
                                    JSONObject customerInfo = user102Customer.getJSONObject(0);
                                    if (customerInfo.has("customerBabyInfo")) {
                                        // Builds the stored value as {"items": customerBabyInfo,
                                        // "customerId": …, "password": …}, adding the last two
                                        // keys only if the customer has them.
                                        JSONObject savedJson = new JSONObject();
                                        savedJson.put("items", customerInfo.getJSONArray("customerBabyInfo"));

                                        if (customerInfo.has("customerId")) {
                                            savedJson.put("customerId", customerInfo.get("customerId"));
                                        }


                                        if (customerInfo.has("password")) {
                                            savedJson.put("password", customerInfo.get("password"));
                                        }
                                        UserInfoStore.storeUserWithChild(ctx, savedJson.toString());
                                    }
                                } else {
                                    // 清除本地缓存的上一个登录用户的信息
                                    UserInfoStore.storeUserWithChild(ctx, "");
                                }
                            }
                            // The whole customer array is cached for every project, after any
                            // project-specific handling above.
                            UserInfoStore.storeUserInfo(ctx, user102Customer.toString());
                        }
                        break;

                    // Requests 103, 158 and 761 share this handling; only a RegisterRequest causes
                    // an account to be saved.
                    case 103: // 注册
                    case 158:
                    case 761:
                        try {
                            // Top-level token and timeout keys in the raw JSON replace the values
                            // taken from bind; when a key is absent, the bind value is kept.
                            if (jb.has("token"))
                                token = jb.getString("token");//token
                            if (jb.has("timestamp"))
                                timestamp = jb.getString("timestamp");//timestamp
                            if (jb.has("timeout"))
                                timeout = jb.getString("timeout");//timeout
                            if (request instanceof RegisterRequest) {
                                String userReg103 = ((RegisterRequest) request).getMobile();
                                String password = ((RegisterRequest) request).getPassword();
                                // The default anonymous account is removed before the registered
                                // mobile number is saved as the account.
                                acctMgr.removeAccount("anonymous");
                                acctMgr.saveAccount(userReg103, password, token, timeout, channelConfig.getExpiresTime());
                            }
                            if (jb.has(CUSTOMER)) {
                                JSONArray user103Customer = jb.getJSONArray(CUSTOMER);
                                UserInfoStore.storeUserInfo(ctx, user103Customer.toString());

                                // Unlike request 102, the children cache here is updated for every
                                // project, not only baby-info ones.
                                if (user103Customer.length() > 0) {
                                    JSONObject customerInfo = user103Customer.getJSONObject(0);
                                    if (customerInfo.has("customerBabyInfo")) {
                                        JSONObject savedJson = new JSONObject();
                                        savedJson.put("items", customerInfo.getJSONArray("customerBabyInfo"));

                                        if (customerInfo.has("customerId")) {
                                            savedJson.put("customerId", customerInfo.get("customerId"));
                                        }

                                        if (customerInfo.has("password")) {
                                            savedJson.put("password", customerInfo.get("password"));
                                        }
                                        UserInfoStore.storeUserWithChild(ctx, savedJson.toString());
                                    }
                                } else {
                                    UserInfoStore.storeUserWithChild(ctx, "");
                                }
                            }
                        } catch (Exception e) {
                            // This inner catch logs and falls through to break, so a failure here
                            // never reaches the outer catch.
                            Logger.timeTraceArgs(TAG, e.getMessage());
                            Logger.timeTraceArgs("Exception", e.toString());
                        }
                        break;

                    // Requests 412 and 104 refresh the cached customer data and the current
                    // account's BA fields.
                    case 412:
                    case 104:
                        try {
                            if (jb.has(CUSTOMER)) {
                                // EDP projects keep their existing cached user info.
                                if (!ChannelChecks.isEdpProject()) {
                                    UserInfoStore.storeUserInfo(ctx, jb.getJSONArray(CUSTOMER).toString());
                                }
                            }
                            bind.parse(result.content);
                            // Updates the account that is currently signed in, through the
                            // singleton instead of the acctMgr argument. It passes null in the
                            // second, third and fifth positions, along with bind's BA id, tag and
                            // city codes.
                            WinAccountManager am = WinAccountManager.getInstance(AppContext.getContext());
                            am.saveAccountWithExpiry(am.getCurrentAccountName(), null, null, bind.baId, null, bind.tag, bind.cityCodes);
                        } catch (Exception e) {

                            // A failure here is logged and does not stop the method from returning
                            // normally.
                            Logger.timeTraceError(e);
                        }
                        break;

                    // Request 133 builds a user from the request's mobile, password and brand code
                    // and saves it as the account.
                    case 133: // 导购普通登陆
                        String userReg133;
                        // Passing null gives an empty CustomerInfo, which is then filled from the
                        // request.
                        CustomerInfo user133 = CustomerInfo.fromJson(ctx, null);
                        userReg133 = ((LoginRequest3) request).getMobile();
                        String password133 = ((LoginRequest3) request).getPassword();
                        String brandCode133 = ((LoginRequest3) request).getBrandCode();
                        user133.setMobile(userReg133);
                        user133.setPassword(password133);
                        user133.setBrandCode(brandCode133);
                        // The account name falls back from mobile to customer id to card number;
                        // for example, an empty mobile and an empty customer id give the card
                        // number.
                        String accountName133 = TextUtils.isEmpty(userReg133) ? user133
                                .getCustomerId() : userReg133;
                        accountName133 = TextUtils.isEmpty(accountName133) ? user133.getCardNo()
                                : accountName133;
                        // The password is saved exactly as the request holds it, without hashing.
                        acctMgr.saveAccount(accountName133, user133.getPassword(), token, timeout,
                                channelConfig.getExpiresTime());
                        // This cached value is replaced at once by the response's customer array
                        // when one is present.
                        UserInfoStore.storeUserInfo(ctx, CustomerInfo.toJsonArray(user133)
                                .toString());
                        UserInfoStore.storeBaUserInfo(ctx, result.content);
                        if (jb.has(CUSTOMER)) {
                            JSONArray array = jb.getJSONArray(CUSTOMER);
                            UserInfoStore.storeUserInfo(ctx, array.toString());
                        }
                        break;

                    case 894:
                        // Request 894 stores the whole response as the customer list, then caches
                        // the customer array if there is one.
                        UserInfoStore.storeCustomerList(ctx, result.content);
                        if (jb.has(CUSTOMER)) {
                            JSONArray array = jb.getJSONArray(CUSTOMER);
                            UserInfoStore.storeUserInfo(ctx, array.toString());
                        }
                        break;

                    case 177:
                        // Request 177 passes the whole response object to saveAccountInfo before
                        // caching customers.
                        UserInfoStore.saveAccountInfo(ctx, jb);
                        if (jb.has(CUSTOMER)) {
                            JSONArray array = jb.getJSONArray(CUSTOMER);
                            UserInfoStore.storeUserInfo(ctx, array.toString());
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }
        }
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void accomplishUserInfo(Activity act) {

    }

    /**
     * Returns null when no screen matches the mode and flags; callers must check for null before
     * starting the activity.
     */
    public static Intent getLoginIntent(Activity act, Bundle bundledata) {
        Intent loginIntent = null;
        Logger.timeTraceInMain();
        // 未配置登录方式时按0处理
        String param = AppConfig.getLoginMode();
        if (param == null) {
            param = "0";
        }
        // A non-numeric mode throws NumberFormatException, which is not caught here.
        int mode = Integer.parseInt(param);
        Logger.timeTraceInMain("" + mode);

        switch (mode) {
            case 0:
                // 由各项目决定登录页
            {
                // The flags are checked in order and the first match wins; for example, a project
                // flagged both 2132 and BA gets FC_2132_Login.
                if (ChannelChecks.isLogin2132Project()) {
                    loginIntent = new Intent(act, FC_2132_Login.class);
                } else if (ChannelChecks.isStudentUnion()) {
                    loginIntent = new Intent(act, FC_2132_Login_FragmentActivity.class);
                } else if (ChannelChecks.isBaProject() || ChannelChecks.isShopBaProject() ) {
                    loginIntent = new Intent(act, FC_BA_LoginActivity.class);
                } else if (ChannelChecks.isVaccineProject() || ChannelChecks.isVaccineChangshaProject()) {
                    loginIntent = new Intent(act,FC_2115_Registration.class);
                    // The screen is given init_login=true so it can tell it was opened for the
                    // initial login.
                    loginIntent.putExtra("init_login",true);

                } else if (ChannelChecks.isLoginTypeProject()) {
                    // 带图样式的登录方式
                    loginIntent = new Intent(act,
                            FC_2132_LoginType_Activity.class);
                    // The login type comes from ChannelConfig rather than a fixed value.
                    loginIntent.putExtra("logintype", ChannelConfig
                            .getInstance(act)
                            .getLoginType());
                } else if (ChannelChecks.isCommonLoginProject()) {
                    loginIntent = new Intent(act, LoginActivity.class);
                    loginIntent.putExtra("logintype", 4);
                } else if (ChannelChecks.isLogin2133Project()) {
                    loginIntent = new Intent(act, FC_2133_LoginActivity.class);
                } else if (ChannelChecks.isLogin2134Project() || ChannelChecks.isLogin2134BpmProject()) {
                    loginIntent = new Intent(act, FC_2134_LoginActivity.class);
                } else if (ChannelChecks.isLogin2136Project()) {
                    loginIntent = new Intent(act, FC_2136_LoginActivity.class);
                } else if (ChannelChecks.isHelperLoginProject()) {
                    // The helper may return no class, which leaves loginIntent null and leads to
                    // the toast below.
                    Class clazz = WinBayerComsumerHelper.getLoginActivity();
                    if (clazz != null) {
                        loginIntent = new Intent(act, clazz);
                    }
                } else {
                    // 默认登录方式
                    loginIntent = new Intent(act, EnterPriseLogin.class);
                    // the page logs in with what the user types (the navigation's type is the start's)
                    loginIntent.putExtra("logintype", 4);
                }
            }
            break;
            case 1:
                // 默认登录方式
            {
                // Mode 1 always opens the enterprise login screen with login type 4, whatever the
                // project flags are.
                loginIntent = new Intent(act, EnterPriseLogin.class);
                loginIntent.putExtra("logintype", 4);
            }
            break;
            // Modes 2 and 3 open nothing, so they always end in the toast and a null return.
            case 2:

            case 3:
                break;

            case 4:
                // In mode 4, a project with neither flag gets no intent.
                if (ChannelChecks.isBeforeLoginProject()) {
                    loginIntent = new Intent(act, FC_AYS_Before_LoginActivity.class);
                } else if (ChannelChecks.isLogin2100Project()) {
                    loginIntent = new Intent(act, FC_2100_Login.class);
                }
                break;

            case 5:
                // Mode 5 opens FC_2134_LoginActivity without checking any project flag.
                loginIntent = new Intent(act, FC_2134_LoginActivity.class);
                break;

            case 6:
                // 手机号和邮箱登录
                loginIntent = new Intent(act, FC_2137_UserPhoneEmail_LoginActivity.class);
                break;

            case 7:
                // Mode 7 picks the fragment version or the common version of the 2139 login.
                if (ChannelChecks.isFragmentLogin2139Project()) {
                    loginIntent = new Intent(act, FC_2139_Login_FragmentActivity.class);
                } else {
                    loginIntent = new Intent(act, FC_2139_CommonLoginActivity.class);
                }
                break;

            default:
                // Any other number also leaves the intent null.
                break;
        }

        if (loginIntent == null) {
            // The user is told to define the login mode, and null is returned.
            ToastHelper.showMessage(act, "please define the login mode");
        } else {
            if (bundledata != null) {
                // The caller's bundle travels to the login screen under the "bundledata" extra.
                loginIntent.putExtra("bundledata", bundledata);
            }
            Logger.debugObjects(TAG, "LunchEnterPriseLogin: jump to login!!");
        }
        return loginIntent;
    }

    /**
     * Always returns an intent; a project with none of the listed flags gets FC_2135_Registration.
     * The 2100 check comes before the 2132 check, so a project with both flags gets
     * FC_2112_Registration. The bundledata argument is not used.
     */
    public static Intent getRegistIntent(Activity act, Bundle bundledata) {
        Intent intent = null;
        if (ChannelChecks.isLogin2100Project()) {
            intent = new Intent(act, FC_2112_Registration.class);
        } else if (ChannelChecks.isLogin2132Project()) {
            intent = new Intent(act, FC_2113_Registration.class);
        } else if (ChannelChecks.isLogin2136Project()) {
            intent = new Intent(act, FC_2116_Registration.class);
        } else {
            intent = new Intent(act, FC_2135_Registration.class);
        }
        return intent;
    }

}
