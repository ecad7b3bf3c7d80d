/*
 * Forwards calls to an optional SDK helper class that the static initializer loads by name and
 * instantiates once. Every forwarding method returns a default (false, 0 or nothing) when that
 * class was not found. Otherwise it looks the method up by name and parameter types and invokes it
 * on the shared instance. Reflection errors are logged or printed and then swallowed, so callers
 * only ever see the default result. jumpChatActivity uses no reflection: it names the chat
 * activity by class name in an Intent and hands that to NaviEngine.
 */
package net.zenvotro.component.libadapter.hxhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class ZenvotroHXReflectHelper extends BaseHelper {
	
	private static final String TAG = ZenvotroHXReflectHelper.class.getSimpleName();
	
	public static final String HX_ID = "imuser";
	public static final String HX_PWD = "impwd";
	
	/**
	 * One instance shared by every forwarding call. It stays null if the class was found but its
	 * no-argument constructor could not be used.
	 */
	private static Object zenvoTroHXSDKObj;
	private static Class<?> zenvoTroHXSDKHelper;
	
	static {
		// Runs once, the first time this class is used, for example from
		// HxSDKBaseActivity.onResume.
		try {
			zenvoTroHXSDKHelper = (Class<?>) Class.forName("net.zenvotro.hxsdk.ZenvotroHXSDKHelper");
			if(zenvoTroHXSDKHelper != null) {
				zenvoTroHXSDKObj = (Object)zenvoTroHXSDKHelper.newInstance();
			}

		} catch (ClassNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 环信初始化，初始化SDK
	 * */
	public static boolean init(Context cxt){
		boolean result = false;
		if(zenvoTroHXSDKHelper == null){
			return result;
		}
		Method imethod;
		try{
			// The target method is onInit(Context), and its Boolean result is unboxed into result.
			// The result stays false when the class is missing or a reflection step fails.
			imethod = zenvoTroHXSDKHelper.getMethod("onInit", Context.class);
			if(imethod != null){
				result = (Boolean)imethod.invoke(zenvoTroHXSDKObj, cxt);
			}
		}catch(NoSuchMethodException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalArgumentException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalAccessException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(InvocationTargetException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * 
	 * 获取环信登录状态
	 * */
	public static boolean isLogined(){
		boolean result = false;
		if(zenvoTroHXSDKHelper == null){
			return result;
		}
		Method imethod;
		try{
			imethod = zenvoTroHXSDKHelper.getMethod("isLogined");
			if(imethod != null){
				result = (Boolean)imethod.invoke(zenvoTroHXSDKObj);
			}
		}catch(NoSuchMethodException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalArgumentException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalAccessException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(InvocationTargetException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		
		return result;
	}
	
	public static void activityResumed(){
		if(zenvoTroHXSDKHelper == null){
			return;
		}
		Method imethod;
		try{
			// Invoked on every resume of an HxSDKBaseActivity subclass.
			imethod = zenvoTroHXSDKHelper.getMethod("activityResumed");
			if(imethod != null){
				imethod.invoke(zenvoTroHXSDKObj);
			}
		}catch(NoSuchMethodException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalArgumentException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalAccessException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(InvocationTargetException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	/**
	 * 
	 * 从环信服务器退出登录
	 *
	 */
	public static void logout(boolean selfRemove){
		if(zenvoTroHXSDKHelper == null){
			return;
		}
		Method imethod;
		try{
			// Looked up with boolean.class, so only a method with a primitive boolean parameter
			// matches. A Boolean-typed parameter would give a NoSuchMethodException, which is only
			// logged.
			imethod = zenvoTroHXSDKHelper.getMethod("logout", boolean.class);
			if(imethod != null){
				imethod.invoke(zenvoTroHXSDKObj, selfRemove);
			}
		}catch(NoSuchMethodException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalArgumentException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalAccessException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(InvocationTargetException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	/**
	 * 
	 *  环信登录
	 *  
	 */
	public static void login(String username, String password){
		if(zenvoTroHXSDKHelper == null){
			return;
		}
		Method imethod;
		try{
			// Credentials pass through unchanged and nothing is returned, so the outcome can only
			// be checked afterwards with isLogined.
			imethod = zenvoTroHXSDKHelper.getMethod("login", String.class, String.class);
			if(imethod != null){
				imethod.invoke(zenvoTroHXSDKObj, username, password);
			}
		}catch(NoSuchMethodException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalArgumentException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(IllegalAccessException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}catch(InvocationTargetException e){
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	/**
	 * 跳转到环信聊天界面的 Activity
	 * */
	public static void jumpChatActivity(String username, String userNick, String phone, String info, Activity ctx){
		Intent intent = new Intent();
		// The target is set by class name, so this module compiles without the chat module.
		intent.setClassName(ctx, "net.zenvotro.hxsdk.customer.activity.HxChatActivity");
		Bundle bundle = new Bundle();
		bundle.putString("toChatUserNick", userNick);
		// The username is lowercased, so "UserA" becomes "usera"; a null username throws
		// NullPointerException before any navigation.
		bundle.putString("toChatUsername", username.toLowerCase());
		bundle.putString("toChatUserId", phone);
		bundle.putString("toChatCompanyName", info);
		intent.putExtras(bundle);
		NaviEngine.doJumpForward(ctx, intent);
	}		
	
	/**
	 * 获取会话里未阅读消息的数量
	 * */
	public static int getHXSdkUnreadMsgCount(String imuser) {
		int result = 0;
		if (zenvoTroHXSDKHelper == null) {
			return result;
		}
		Method imethod;
		try {
			imethod = zenvoTroHXSDKHelper.getMethod("getHXSdkUnreadMsgCount", String.class);
			if (imethod != null) {
				// Invoked with a null target, so unlike the other calls the SDK method must be
				// static. The result goes through toString and parseInt: an Integer 3 becomes "3",
				// then 3.
				result = Integer.parseInt(imethod.invoke(null,imuser).toString());
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return result;
	}

}
