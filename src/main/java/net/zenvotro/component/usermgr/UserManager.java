/*
 * Wraps the account-related server requests behind one lazily created, shared instance and answers
 * login-state questions from locally stored user data. Each request method builds a protocol
 * request from its arguments (and, for some, from the stored user's id and password), attaches a
 * ProtocolResultHandler and sends it. That handler passes every non-null response, with the shared
 * WinAccountManager, the ChannelConfig and the originating request, to
 * WinLibInitHelper.handleLogin. It then turns the response's error code into a message for the
 * caller's UserCallback. The query methods read serialized JSON strings from UserInfoStore and
 * parse them on every call, so they reflect whatever was last stored.
 */
package net.zenvotro.component.usermgr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.zenvotro.component.protocol.business.DeviceLocationRequest;
import net.zenvotro.component.protocol.business.ChangePasswordJsonRequest;
import net.zenvotro.component.protocol.business.VerifyUserCodeRequest;
import net.zenvotro.component.protocol.business.VerifyCodeRequest;
import net.zenvotro.component.protocol.business.ResetPasswordRequest;
import net.zenvotro.component.protocol.business.CustomerInfoRequest2;
import net.zenvotro.component.protocol.business.RegisterInviteRequest;
import net.zenvotro.component.protocol.business.LoginRequest3;
import net.zenvotro.component.protocol.business.LoginRequest;
import net.zenvotro.component.protocol.business.LoginRequest2;
import net.zenvotro.component.protocol.business.RegisterRequest;
import net.zenvotro.component.protocol.business.CustomerPasswordRequest;
import net.zenvotro.component.protocol.business.SmsValidRequest;
import net.zenvotro.component.protocol.business.ChangePasswordRequest;
import net.zenvotro.component.protocol.p3xx.ChangeMobileRequest;
import net.zenvotro.component.protocol.award.CustomerUploadRequest;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONArray;

/**
 * @brief 用户管理
 */
public class UserManager
{
	public static final String TAG = UserManager.class.getSimpleName();
	private static UserManager instance = null;
	/**
	 * Passed, together with dataManager, to WinLibInitHelper.handleLogin for every response a
	 * ProtocolResultHandler receives.
	 */
	private WinAccountManager accountManager; // 用户信息
	private ChannelConfig dataManager;
	private Context appContext;

	public UserManager(Context context)
	{
		// Keeps the application context rather than the caller's, so the long-lived shared
		// instance does not hold on to an Activity.
		appContext = context.getApplicationContext();
		accountManager = WinAccountManager.getInstance(appContext);
		dataManager = ChannelConfig.getInstance(appContext);
	}

	/**
	 * Synchronized lazy creation: only the first caller's context is used, and later contexts are
	 * ignored. The constructor is public, so instances built directly are separate from this
	 * shared one.
	 */
	public static synchronized UserManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new UserManager(context);
		}

		return instance;
	}

	/**
	 * Static shortcut returning the shared instance's stored user, or null when none is stored.
	 */
	public static CustomerInfo getUserInfo(Context context)
	{
		UserManager userMgr = UserManager.getInstance(context);

		if (userMgr != null)
		{
			return userMgr.getCurrentUser();
		}

		return null;
	}

	/**
	 * 请求验证码
	 * @param mobile
	 * @param callback
	 */
	public void requestByCode(String mobile, int type, UserCallback callback)
	{
		// Every request method below has this shape: build the request, attach a
		// ProtocolResultHandler that holds both the callback and the request, then send. The
		// listener is attached before send so the reply goes through handleLogin and the callback.
		VerifyCodeRequest request= new VerifyCodeRequest(appContext, mobile, type);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * 验证验证码
	 * @param mobile
	 * @param password
	 * @param callback
	 */
	public void requestWithTimestamp(String mobile, String password, long timeStamp, int type, UserCallback callback)
	{
		SmsValidRequest request= new SmsValidRequest(appContext, mobile, password, timeStamp, type);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}


	/**
	 *
	 * 注册之请求
	 * @param mobile     	mobile or emailaddress
	 * @param password   password
	 *
	 * @param smsCode         SMSCode
	 * @param accountType     种类
	 * @param nickName        nick name
	 * @param company         company
	 * @param cityId          cityId
	 * @param inviteCode      inviteCode
	 * @param callback
	 */
	public void requestRegistration(String mobile, String password,
			String smsCode, String accountType,
			String nickName, String company, String cityId,
			String inviteCode,
			UserCallback callback)
	{

		// Full registration; unlike requestRegistrationBrief, this RegisterRequest constructor
		// also receives company.
		RegisterRequest request = new RegisterRequest(appContext, mobile,
				password, smsCode, accountType, nickName, company, cityId, inviteCode);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 *
	 * @param mobile
	 * @param password
	 * @param callback
	 */
	public void requestRegistrationBrief(String mobile, String password,
			String smsCode, String accountType,
			String nickName, String cityId,
			String inviteCode,
			UserCallback callback)
	{
		// Same as requestRegistration but uses the RegisterRequest constructor without company.
		RegisterRequest request = new RegisterRequest(appContext, mobile,
				password, smsCode, accountType, nickName, cityId, inviteCode);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * @param password
	 * @param smsCode
	 * @param callback
	 */
	public void requestUserUpdate(String password,
			String mobileSelected,
			String emailSelected,
			String smsCode,
			String mobileOld,
			String emailOld,
			UserCallback callback)
	{

		// The argument order differs from the method's: mobileSelected comes before password in
		// the request constructor.
		RegisterInviteRequest request = new RegisterInviteRequest(appContext, mobileSelected,
				password, emailSelected, smsCode, mobileOld, emailOld);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}


	/**

     *
     * @param spMobileSelected
     * @param spEmailSelected
     * @param spVerificationCode
     * @param mobileOld
	 * @param callback
     */
    public void requestBindInfo(String spMobileSelected,
                                String spEmailSelected,
                                String spVerificationCode,
                                String mobileOld,
                                UserCallback callback) {

		ChangeMobileRequest updateInfoRequest = new ChangeMobileRequest(appContext, spMobileSelected, spEmailSelected,
				spVerificationCode, mobileOld);

		updateInfoRequest.setListener(new ProtocolResultHandler(callback, updateInfoRequest));

		updateInfoRequest.send(false);
    }

	/**
	 * 忘记密码修改密码
	 * @param mobile
	 * @param originPassword
	 * @param newPassword
	 * @param callback
	 */
	public void requestModifyPassword(String mobile, String originPassword,
			String newPassword, UserCallback callback)
	{
		ResetPasswordRequest request = new ResetPasswordRequest(appContext, mobile,
				originPassword, newPassword);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * 登录之请求授权码
	 * @param mobile
	 * @param msgCode
	 * @param callback
	 */
	public void requestSms(String mobile, String msgCode, UserCallback callback)
	{
		// LoginRequest2 takes the code before the mobile, the reverse of this method's parameter
		// order.
		LoginRequest2 request = new LoginRequest2(appContext, msgCode, mobile);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * 登录之登陆
	 * @param mobile
	 * @param  msgCode
	 * @param callback
	 * @param mode login mode. 1: anonymous user. 2: device login
	 */
	public void requestLoginByMode(String mobile, String msgCode,
			                       UserCallback callback, int mode)
	{
		// The mode decides which credentials are sent. Mode 1 replaces whatever was passed with
		// the fixed anonymous pair. Mode 2 uses the device id as both mobile and code. Any other
		// mode sends the caller's values unchanged.
		switch (mode) {
		case 1:
			mobile = "anonymous";
			msgCode = "anonymous_123";
			break;

		case 2:
			DeviceInfo deviceinfo = new DeviceInfo(appContext);
			mobile = deviceinfo.readDeviceId();
			msgCode = mobile;
			break;

		default:
			break;
		}

		// The mode is passed on as well, and the code precedes the mobile in LoginRequest's
		// arguments.
		LoginRequest request= new LoginRequest(appContext, msgCode, mobile, mode);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * 用当前用户的信息请求登录数据
	 *
	 * @param callback
	 */
	public void requestCurrentUserSync(UserCallback callback)
	{
		// Precondition: a user must be stored, because getCurrentUser returns null otherwise and
		// its id and password are read directly. Unlike most requests here, this one is sent with
		// send(true).
		CustomerInfo user = getCurrentUser();
		String spMobileSelected = user.getCustomerId();
		String spVerificationCode = user.getPassword();

		CustomerPasswordRequest request = new CustomerPasswordRequest(appContext, spVerificationCode,
				spMobileSelected);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(true);
	}

	/**
	 * Same request as requestCurrentUserSync, but with an explicitly given id and password instead
	 * of the stored user's; the password comes first in the constructor.
	 */
	public void requestCurrentUserSyncWith(UserCallback callback,
            String customid, String password)
	{

		CustomerPasswordRequest request = new CustomerPasswordRequest(appContext, password,
				customid);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(true);
	}

	/**
	 * 提供给外部解析类直接请求并交给UserManager处理，不需要再单独处理
	 *
	 * @param request
	 * @param callback
	 */
	public void performProtocol(BaseRequest request, UserCallback callback)
	{
		// Lets a request built elsewhere go through the same handler, so its response reaches
		// handleLogin and the callback exactly like the built-in requests.
		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * Adapter between a BaseRequest's listener and a UserCallback. One is created per request, so
	 * it always knows which request a result belongs to.
	 */
	private class ProtocolResultHandler implements ProtocolListener 
	{
		UserCallback callback;
		BaseRequest request;
		public ProtocolResultHandler(UserCallback callback, BaseRequest request)
		{
			this.callback = callback;
			this.request = request;
		}
		
        @Override
        public void onProtocolResult(int code, ResponseParser resp, String id)
        {
	        // Only non-null responses reach handleLogin, which receives the result code, the
	        // response, the shared account manager and channel config, and the request that
	        // produced it.
	        if (resp != null)
	        {
		        WinLibInitHelper.handleLogin(appContext, code, resp, accountManager, 
		        		dataManager, request);
	        }

            // The response's error code is mapped to a message through ErrorCodes. The callback,
            // when not null, gets the response, that message and null as its third argument.
            String message = ErrorCodes.getErrorMessage(resp.error);
            if (callback != null)
            {
                callback.onResult(resp, message, null);
            }
        }
    }

	/**
	 * 上传个人信息到服务端
	 */
	public void uploadData(JSONArray crm, byte[] data, String screenshot, UserCallback callback)
	{
		// Sends the JSON array, the raw bytes and the screenshot string in one
		// CustomerUploadRequest with send(true); updateUserInfo forwards here.
		CustomerUploadRequest customerCenterRequest =
						new CustomerUploadRequest(appContext, crm, data, screenshot);

		customerCenterRequest.setListener(new ProtocolResultHandler(callback, customerCenterRequest));

		customerCenterRequest.send(true);
	}

	public boolean isActivated()
	{
		// True only when the stored first-login value is exactly 1; any other value, including 0,
		// means not activated.
		int activated = UserInfoStore.getFirstLogin(appContext);

		if (activated == 1)
		{
			return true;
		}

		return false;
	}

	/**
	 * 是否已经登录
	 * @return
	 */
	public synchronized boolean isLoggedIn(boolean accountCheckRequired)
	{
		// With accountCheckRequired, the stored boolean preference crm_if_acitivate must be true,
		// or the answer is false whatever users are stored.
		if(accountCheckRequired)
		{
			if (!PreferenceStore.getBoolean(appContext ,"crm_if_acitivate"))
			{
				return false;
			}
		}

		// A stored customer record or, failing that, a cached account counts as logged in. Both
		// this method and forceLogout are synchronized on the same instance, so this check cannot
		// interleave with the clearing there.
		CustomerInfo info = getCurrentUser();

		if (info != null)
		{
			return true;
		}

		UserAccount account = getCachedAccount();
		if (account != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * 获取当前的用户
	 * @return
	 */
	public CustomerInfo getCurrentUser()
	{
		// Parses the stored JSON again on every call; null or empty storage yields null.
		String value = UserInfoStore.getUserInfo(appContext);

		Logger.debugObjects(TAG, "user info direct: " + value);

		if (value != null && !"".equals(value))
		{
			return CustomerInfo.fromJson(appContext, value);
		}

		return null;
	}

	public void requestBindAccount(String spMobileSelected,
									String spEmailSelected,
									String spVerificationCode,
									String name,
									String birthdayMonth,
									String birthdayDay,
									String poi,
									UserCallback callback)
	{
		// Uses RegisterRequest's five-argument constructor. The birthday month, day and poi are
		// added with setBabyInfo before the listener is set and the request is sent.
		RegisterRequest request = new RegisterRequest(appContext,			// 上下文
				spMobileSelected,
				spEmailSelected,
				spVerificationCode,
				name);

		request.setBabyInfo(birthdayMonth, birthdayDay, poi);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * 用户基本信息调查
	 *
	 */
	public void requestUserSurvey(String spDegreeSelected,
								  String name,
								  String code,
								  String nextWeek,
								  UserCallback callback)
	{
		// Precondition: a user must be stored. Its password is passed before its id, followed by
		// the survey fields, and the request is sent with send(true).
		CustomerInfo user = getCurrentUser();
		String spMobileSelected = user.getCustomerId();
		String spVerificationCode = user.getPassword();

		CustomerInfoRequest2 request = new CustomerInfoRequest2(appContext, spVerificationCode,
				spMobileSelected, name, code, nextWeek, spDegreeSelected);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(true);
	}

	public void requestStatusUpdate(String productLabel,
			                        String productNo,
			                        String productType,
			                        UserCallback callback)
	{

		// Reuses LoginRequest3, putting product label, number and type in the slots that
		// loginWithCode fills with mobile, password and brand code.
		LoginRequest3 request = new LoginRequest3(appContext, productLabel, productNo, productType);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	@SuppressLint("DefaultLocale")
	public void requestCurrentUserInfo(String mobileOld, String password,
			UserCallback callback)
	{
		// Precondition: a user must be stored. Only its customer id is taken; mobileOld and
		// password come from the caller.
		String spMobileSelected = getCurrentUser().getCustomerId();

		ChangePasswordRequest request = new ChangePasswordRequest(appContext, spMobileSelected, mobileOld, password);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	/**
	 * 获取上次储存的帐户信息
	 * @return
	 */
	public UserAccount getCachedAccount()
	{
		// Same pattern as getCurrentUser, but for the separately stored account string, parsed
		// with UserAccount.fromJson.
		String value = UserInfoStore.getBaUserInfo(appContext);

		if (value != null && !"".equals(value))
		{
			return UserAccount.fromJson(value);
		}

		return null;
	}

	/**
	 * 清除当前用户信息并广播强制登出
	 */
	public synchronized void forceLogout(Context context)
	{
		// Does nothing when no user is stored, so repeated calls broadcast at most once per stored
		// user. The broadcast goes through the caller's context, while clearing uses the
		// application context.
		if (getCurrentUser() != null)
		{
	        UserInfoStore.clearUserInfo(appContext);
			Intent intent = new Intent();
			intent.setAction("net.zenvotro.action.ACTION_FORCE_LOGOUT");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 修改密码
	 *
	 */
	@SuppressLint("DefaultLocale")
	public void requestChangeAccount(String password, String mobileOld,
			UserCallback callback)
	{
		String spMobileSelected = "";
		CustomerInfo info = getCurrentUser();

		// Checks the password locally. The md5 of password and the stored value are compared
		// case-insensitively, so a stored digest in upper case still matches. A missing stored
		// password lets the change through.
		if (info.getPassword() == null ||
				UserInfoStore.md5(password).toLowerCase().equals(info.getPassword().toLowerCase()))
		{
			spMobileSelected = info.getMobile();

		}
		else
		{
			// On mismatch no request is sent and handleLogin is not called. A local ResponseParser
			// carrying the error code goes straight to the callback, which must therefore be
			// non-null here.
			ResponseParser resp = new ResponseParser(dataManager);
			// 原密码错误
			resp.error = 102203;

			callback.onResult(resp, ErrorCodes.getErrorMessage(resp.error), null);
			return;
		}

		// The stored user's mobile, not its customer id, goes into this request along with
		// password and mobileOld.
		ChangePasswordJsonRequest request = new ChangePasswordJsonRequest(
				spMobileSelected, password, mobileOld);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	public UserAccount2 getUserToken(){
		// TextUtils.isEmpty covers both null and empty and returns null for either; otherwise the
		// raw string is wrapped in a UserAccount2.
		String  tokeninfo = UserInfoStore.getUserWithChild(appContext);
		if (TextUtils.isEmpty(tokeninfo))
			return  null ;
		else
			return  new UserAccount2(tokeninfo);
	}

	public void requestPasswordChange(String lon, String lat, UserCallback callback) {
		// Sends lon and lat in a DeviceLocationRequest; no password data is involved.
		DeviceLocationRequest request = new DeviceLocationRequest(appContext, lon, lat);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	public boolean hasStoredUser() {

		// True when the stored string differs from empty; it reads the same stored value as
		// getUserToken.
		if(!UserInfoStore.getUserWithChild(appContext).equals(""))
			return true ;
		else
			return false ;
	}

    public void requestFeedback(String info, String contact, UserCallback callback) {
        // Sends info and contact in a VerifyUserCodeRequest through the shared handler.
        VerifyUserCodeRequest request = new VerifyUserCodeRequest(appContext, info, contact);

        request.setListener(new ProtocolResultHandler(callback, request));

        request.send(false);
    }

	/**
	 * 登录：用户名和密码按登录方式请求
	 */
	public void login(String name, String password, UserCallback callback, int loginType)
	{
		// Reorders the arguments: loginType becomes requestLoginByMode's mode, so types 1 and 2
		// replace name and password.
		requestLoginByMode(name, password, callback, loginType);
	}

	/**
	 * 带品牌编码的登录
	 */
	public void loginWithCode(String mobile, String password, String brandCode, UserCallback callback)
	{
		// Same request type as requestStatusUpdate, filled here with mobile, password and brand
		// code.
		LoginRequest3 request = new LoginRequest3(appContext, mobile, password, brandCode);

		request.setListener(new ProtocolResultHandler(callback, request));

		request.send(false);
	}

	public void logout(Context context)
	{
		forceLogout(context);
	}

	public void updateUserInfo(JSONArray crm, byte[] data, String screenshot, UserCallback callback)
	{
		uploadData(crm, data, screenshot, callback);
	}

	/**
	 * getUserInfo and getCustomerInfo both return getCurrentUser's result; getUserAccount and
	 * getBaUser below forward to getUserToken and getCachedAccount.
	 */
	public CustomerInfo getUserInfo()
	{
		return getCurrentUser();
	}

	public CustomerInfo getCustomerInfo()
	{
		return getCurrentUser();
	}

	public UserAccount2 getUserAccount()
	{
		return getUserToken();
	}

	public UserAccount getBaUser()
	{
		return getCachedAccount();
	}
}
