/*
 * Copies each .apk found under the assets "apps" folder into StoragePaths.appsDir. It then reads
 * each copy's package name and version code, and opens the system installer for any package that
 * is missing from the device or installed at a lower version code, recording a statistics event
 * with the app's label. isInstallNeeded makes that decision, while isPackageInstalled is a
 * separate presence check used by nothing in this class. Exceptions are caught and logged, and
 * installAssetApks returns true in every case.
 */
package net.zenvotro.component.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.StreamUtils;

/**
 * The installer of apk in assets/apps.
 */
public class AssetApkInstaller {

	private static final String TAG = AssetApkInstaller.class.getSimpleName();
	
	public static boolean installAssetApks() {
		
		final Context c = getAppContext();
		final AssetManager as = c.getAssets();
		final PackageManager pm = c.getPackageManager();
		
		try {
			String[] apps = as.list("apps");
			for (String file : apps) {
				if (!file.endsWith(".apk")) {
					continue;
				}
				Logger.debugObjects(file);
				InputStream is = as.open("apps" + "/" + file);
				File destFile = new File(StoragePaths.appsDir, file);
				// The asset is copied again when the destination is missing, is not a regular
				// file, or its length differs from is.available() on the asset stream; otherwise
				// the existing copy is reused, so a 2,000-byte asset next to a 2,000-byte file
				// skips the copy.
				if (!destFile.isFile() || !destFile.exists() || destFile.length() != is.available()) {
					if (destFile.exists()) {
						destFile.delete();
					}
						
					if (!StreamUtils.copy(is, new FileOutputStream(destFile))) {
						Logger.timeTraceArgs("copy failed");
						// A failed copy skips only this apk, and the loop moves on to the next
						// file.
						continue;
					}
				}
				
				// Package name and versionCode come from the copied archive, so a null result for
				// an unreadable file means no install prompt for it.
				PackageInfo pi = pm.getPackageArchiveInfo(destFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				if (null != pi && isInstallNeeded(pm, pi.packageName, pi.versionCode)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        intent.setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive");
			        c.startActivity(intent);
			        
			        final ApplicationInfo info = pi.applicationInfo;
					// Pointing both source directories at the copied file lets getApplicationLabel
					// read the label from the archive, because the package may not be installed
					// yet.
					info.sourceDir = destFile.getAbsolutePath();
					info.publicSourceDir = destFile.getAbsolutePath();
			        WinStatUtils.addEvent(getAppContext(), "FC_CLICK_INSTALL_APP", (String)pm.getApplicationLabel(info)); 
				}
			}
		}catch (Exception e) {
			// One exception ends the whole loop, so any apks after the failing file are not
			// processed.
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return true;
	}
	
	public static boolean isPackageInstalled(PackageManager pm, String packagename) {
		try {
			PackageInfo info = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				return true;
			}
		}catch (PackageManager.NameNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			return false;
		}
		return false;
	}
	
	/**
	 * Returns true when the package is absent (NameNotFoundException) or installed with a lower
	 * versionCode: installed 5 against archive 7 gives true, and 7 against 7 gives false.
	 */
	private static boolean isInstallNeeded(PackageManager pm, String pn, int versionCode) {
		try {
			PackageInfo info = pm.getPackageInfo(pn, PackageManager.GET_ACTIVITIES);
			if (info == null) {
				return true;
			}
			if (info.versionCode < versionCode) {
				return true;
			}
		}catch (PackageManager.NameNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			return true;
		}
		
		return false;
	}
	
    private static Context getAppContext() {
    	return AppContext.getContext();
    }

}
