/*
 * Checks whether an app package is present on the device. The Cordova path looks the package up
 * with its activities and returns {"isinstalled":"true"} or {"isinstalled":"false"} to the page.
 * The JS-bridge path scans every installed package and either launches the named package's
 * launcher activity or opens a market details page.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * app安装监测
 *
 */
public class appInstallDetected extends BaseWebAction {

	private static final String TAG = appInstallDetected.class.getSimpleName();

	/**
	 * With an empty array packageName stays null; equalsIgnoreCase(null) returns false, so
	 * isAvilible reports not installed and the market branch runs.
	 */
	private void appInstallDetected(String args) throws JSONException {
		JSONObject json = new JSONObject(args);
		JSONArray array = json.getJSONArray("getInterfaceInfo");
		String packageName = null;
		if (array.length() > 0) {
			packageName = array.getString(0);
		}
		if (isAvilible(mActivity, packageName)) {
			// MAIN plus LAUNCHER, narrowed by setPackage, targets the package's launcher entry;
			// NEW_TASK starts it in its own task.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setPackage(packageName);
			mActivity.startActivity(intent);
		} else {
			// The market URI is a fixed package id and does not depend on packageName.
			Uri uri = Uri.parse("market://details?id=com.tencent.mm");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(intent);
		}

	}

	/**
	 * The boolean is turned into the string "true" or "false". A null or empty array sends no
	 * callback.
	 */
	private void appInstallDetected(JSONArray args) throws JSONException {
		if (args != null && args.length() > 0) {
			String packageName = args.get(0).toString();
			boolean isInstalled = launchAppInstall(mActivity, packageName);
			JSONObject json = new JSONObject();
			json.put("isinstalled", "" + isInstalled);
			mCordovaCallback.onObjectResult(json);
		}
	}

	/**
	 * 检查手机上是否安装了指定的软件
	 * 
	 * @param packageName：应用包名
	 */
	private boolean isAvilible(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// Linear, case-insensitive scan over all installed packages that stops at the first match.
		boolean isInstall = false;

		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
				isInstall = true;
				break;
			}
		}

		return isInstall;
	}

	/**
	 * 检查指定应用是否已安装且含有Activity
	 */
	private boolean launchAppInstall(Context ctx, String packageName) {
		// True only when the lookup succeeds and the first activity entry is non-null;
		// NameNotFoundException is logged and yields false.
		boolean isSuucess = true;
		PackageInfo pi = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (pi.activities[0] != null) {
			} else {
				isSuucess = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			isSuucess = false;
		}
		return isSuucess;
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) throws JSONException {
		this.appInstallDetected(args);
		return true;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		this.appInstallDetected(args);
		return true;
	}
}
