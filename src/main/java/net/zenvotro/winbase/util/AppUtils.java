/*
 * Static helpers for the app's own process. They read device and package facts through
 * /proc/meminfo and PackageManager, read or seed values in a properties config file, and copy or
 * delete app data directories. They also check the download database for pending work and start or
 * stop a repeating alarm that fires DownloadBoxService. startBoxAlarm reads its period through
 * getOrSaveProperty, and cancelBoxAlarm must rebuild the same service PendingIntent to undo it.
 * Several methods use the global AppContext instead of a passed Context, and most failures are
 * logged or swallowed and turned into a default return value.
 */
package net.zenvotro.winbase.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadBoxService;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;

public class AppUtils {
	private static final String TAG = AppUtils.class.getSimpleName();

	/**
	 * Reads the first line of /proc/meminfo, the MemTotal entry in kB, and converts it to MB by
	 * integer division. For example, "MemTotal: 2048000 kB" splits on whitespace into three
	 * tokens, and token 1 gives 2048000 / 1024 = 2000. Any read or parse failure is logged and 0
	 * is returned.
	 */
	public static int getTotalMemory() {
		String memInfoPath = "/proc/meminfo";
		String firstLine = "";
		int initial_memory = 0;
		try {
			
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader bufferedReader = new BufferedReader(
					fileReader);
			firstLine = bufferedReader.readLine();// meminfo的第一行是系统总内存大小
			bufferedReader.close();
			fileReader.close();
			if(firstLine !=null){
				initial_memory =  Integer.valueOf(firstLine.split("\\s+")[1])/ 1024 ;
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		
		return initial_memory;
	}

	/**
	 * Folds a dotted version into one int. Each part except the last is scaled by 10^(len - i) and
	 * the last by 10^0, so "1.2.3" gives 1*1000 + 2*100 + 3 = 1203 and "2.10" gives 200 + 10 =
	 * 210. Null or empty input gives 0.
	 */
	public static int parseVersion(String str) {
		int versionCode = 0;
		if (!TextUtils.isEmpty(str)) {
			String[] strs = str.split("\\.");
			if (strs != null) {
				int len = strs.length;
				for (int i = 0; i < len; i++) {
					String one = strs[i];
					// A part containing non-digits keeps only its leading digits, so "3beta"
					// counts as 3, and a part with no leading digit counts as 0.
					if (!TextUtils.isDigitsOnly(one)) {
						int j = 0;
						for (j = 0; j < one.length(); j++) {
							if (!Character.isDigit(one.charAt(j))) {
								break;
							}
						}
						if (j == 0) {
							one = "0";
						} else {
							one = one.substring(0, j);
						}
					}
					if (i == len - 1) {
						// Math.pow makes the product a double; the compound assignment narrows the
						// running sum back to int.
						versionCode += Integer.valueOf(one) * Math.pow(10, len - i - 1);
						
					} else {
						versionCode += Integer.valueOf(one) * Math.pow(10, len - i);
					}
				}
			}
		}
		return versionCode;
	}

	/**
	 * Returns the value stored under key in the properties file at configPath, creating the file
	 * first if it is absent. When the key is missing or empty, defaultValue is written back so
	 * later reads find it. Any exception is swallowed and defaultValue is returned.
	 */
	public static String getOrSaveProperty(String configPath, String key, String defaultValue) {
		String value = defaultValue;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			Properties properties = new Properties();
			boolean exist = FileUtil.fileExists(configPath);
			if (!exist) {
				ApkInfoUtils.createFile(configPath);
			}
			// The file is fully loaded before any FileOutputStream is opened, because opening that
			// stream truncates the file and would erase the keys still to be read.
			inputStream = new FileInputStream(configPath);
			properties.load(inputStream);
			String storedValue = properties.getProperty(key, null);
			if (TextUtils.isEmpty(storedValue)) {
				outputStream = new FileOutputStream(configPath);
				properties.setProperty(key, defaultValue);
				// store writes every loaded key plus the new one, so existing entries stay in the
				// rewritten file.
				properties.store(outputStream,
						"Update '" + key + "' value");
			} else {
				value = storedValue;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * copy本应用数据（包括 databases、files、sharedprefs）
	 * 
	 */
	public static void copyAppData(Activity activity) {
		// databases
		String[] dbNames = activity.databaseList();
		// Each database file is copied flat into StoragePaths.logsDir under its own name; the
		// toast appears only when at least one database exists.
		if (dbNames != null && dbNames.length > 0) {
			for (String dbName : dbNames) {
				String src = activity.getDatabasePath(dbName).getAbsolutePath();
				String des = StoragePaths.logsDir + dbName;
				FileUtil.copyFile(new File(src), new File(des));
			}
			ToastHelper.showMessage(activity, "copy dbs done!");
		}

		// The bires directory, the files dir and shared_prefs are then copied with
		// ApkInfoUtils.copyFolder, all into the same logsDir target used for the databases.
		File biresDir = new File(StoragePaths.biresDir);
		if (biresDir.exists() && biresDir.isDirectory()) {
			File[] bires = biresDir.listFiles();
			// listFiles gives null for a directory it cannot read, so the copy is skipped then,
			// and also when the directory is empty.
			if (bires != null && bires.length > 0) {
				ApkInfoUtils.copyFolder(activity, biresDir.getAbsolutePath(), StoragePaths.logsDir);
			}
		}
		// files
		File file = activity.getFilesDir();
		if (file.exists()) {
			ApkInfoUtils.copyFolder(activity, file.getAbsolutePath(), StoragePaths.logsDir);
		}
		// shardprefs
		String sharedPrePath = "/data/data/" + activity.getPackageName()
				+ "/shared_prefs/";
		File shardPre = new File(sharedPrePath);
		if (shardPre.exists()) {
			ApkInfoUtils.copyFolder(activity, shardPre.getAbsolutePath(),
					StoragePaths.logsDir);
		}
		ToastHelper.showMessage(activity, "copy files done!");

	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * 判断App是否是在前台运行
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAppForeground(Context context) {

		// Compares the package of the top activity in the most recent running task with this app's
		// package name.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		return TextUtils.equals(context.getPackageName(), cn.getPackageName());
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		// Scans the full installed-package list on each call and tests membership by name, whereas
		// isAppInstalled asks PackageManager about one package directly.
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		List<String> ppInfo = new ArrayList<String>();

		if(packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				ppInfo.add(packages.get(i).packageName);
			}
		}

		if (ppInfo.contains(packageName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the global AppContext; the result is null when the package has no launcher activity.
	 */
	public static Intent getLaunchIntent() {
		String packageName = AppContext.getContext().getPackageName();
		PackageManager packageManager = AppContext.getContext().getPackageManager();
		return packageManager.getLaunchIntentForPackage(packageName);
	}

	@SuppressWarnings("deprecation")
	public static Class<?> getTopActivityClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		// The top activity's class is loaded by name through this class's own loader, so only
		// classes visible to that loader resolve. A failed load is logged and null is returned.
		String classname = cn.getClassName();
		Class<?> cls = null;
		try {
			ClassLoader cl = AppUtils.class.getClassLoader();
			cls = cl.loadClass(classname);
		} catch (ClassNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return cls;
	}

	public static String getArchiveVersionName(Context context, String archiveFilePath) {
		PackageManager pm = context.getPackageManager();
		// Parses an APK file on disk without installing it; returns null when the file cannot be
		// parsed.
		PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, 0);
		if (info != null) {
			return info.versionName;
		}
		return null;
	}

	public static String getVersionName(Context context) {
		// Falls back to "1.0.0" when the lookup of the app's own package fails.
		String versionName = "1.0.0";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return versionName;
	}

	public static void startBoxAlarm() {
		// Does nothing unless CycleConfig.enabled is set.
		if (CycleConfig.enabled) {
			AlarmManager am = (AlarmManager) AppContext.getContext().getSystemService(
					Context.ALARM_SERVICE);
			// CycleConfig.retryCount seeds the period in seconds. getOrSaveProperty stores it
			// under "cycleTime_box11398" on first use, and the stored value wins afterwards. That
			// stored text must parse as an int, or parseInt throws out of this method.
			String defaultValue = String.valueOf(CycleConfig.retryCount);

			int cycle_time = Integer.parseInt(AppUtils.getOrSaveProperty(
					CycleConfig.configPath, "cycleTime_box11398", defaultValue));

			Intent intent = new Intent(AppContext.getContext(), DownloadBoxService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT on this service intent is what
			// cancelBoxAlarm rebuilds to match. Because setRepeating replaces an alarm with an
			// equal PendingIntent, calling start again does not add a second alarm.
			PendingIntent pendingIntent = PendingIntent.getService(AppContext.getContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The first firing is one period from now, and the alarm then repeats every period;
			// for example, cycle_time 600 gives 600000 ms for both.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ cycle_time * 1000, cycle_time * 1000, pendingIntent);

			// Each start is appended as a timestamped line to log.txt under appRootDir.
			String logStr = TimeUtils.formatTime(System.currentTimeMillis())
					+ ":" + "Box_11398_alarm----start---->>>,cycleTime@===" + cycle_time + "\r\n";
			FileUtil.writeTextFile(logStr, StoragePaths.appRootDir, "log.txt", true);
		}

	}

	public static boolean isAppInstalled(Context context, String packagename) {
		// Null or empty names return false without asking PackageManager. The
		// GET_UNINSTALLED_PACKAGES flag also matches packages that were removed but kept their
		// data.
		if (packagename == null || "".equals(packagename)) {
			return false;
		}
		try {
			context.getPackageManager().getApplicationInfo(packagename,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			return false;
		}
	}

	public static void cancelBoxAlarm() {
		if (CycleConfig.enabled) {
			try {
				AlarmManager am = (AlarmManager) AppContext.getContext().getSystemService(
						Context.ALARM_SERVICE);
				// Builds an intent and PendingIntent equal to the ones in startBoxAlarm, since
				// AlarmManager cancels by PendingIntent match. Any failure, including one in the
				// log write, is swallowed.
				Intent intent = new Intent(AppContext.getContext(), DownloadBoxService.class);
				PendingIntent pintent = PendingIntent.getService(AppContext.getContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pintent);

				String logStr = TimeUtils.formatTime(System.currentTimeMillis())
						+ ":" + "Box_11398_alarm----end----<<<" + "\r\n";
				FileUtil.writeTextFile(logStr, StoragePaths.appRootDir, "log.txt", true);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
	 * 
	 */
	public static void clearCacheDir(Context context) {
		CacheDirs.deleteFolder(context.getCacheDir());
	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * 清除本应用内部配置文件缓存(/data/data/com.xxx.xxx/shared_prefs)
	 * 
	 */
	public static void clearSharedPrefs(Context context) {
		// The shared_prefs path is built by hand from the package name under /data/data rather
		// than obtained from Context.
		String path = "/data/data/" + context.getPackageName() + "/shared_prefs";
		CacheDirs.deleteFolder(new File(path));
	}

	/**
	 * Reports whether download work remains among records whose res_type is not 2. It returns true
	 * when any such record has res_progress other than 100, when no such record exists at all, or
	 * when a record at 100 has no file at its res_dst path. It returns false otherwise and on any
	 * exception.
	 */
	public static boolean hasUnfinishedDownloads() {
		String selection = "res_type!=? AND res_progress!=100";
		String[] args = {
				String.valueOf(2)
		};
		Cursor cursor = null;
		Cursor cursorComed = null;
		try {
			cursor = DownloadDatabase.getInstance(AppContext.getContext())
					.queryWhere(
							selection,
							args);
			// Finished records are examined only when no unfinished record was found.
			if (cursor == null
					|| (cursor != null && cursor.getCount() == 0)) {
				selection = "res_type!=? AND res_progress==100";
				cursorComed = DownloadDatabase.getInstance(
						AppContext.getContext())
						.queryWhere(
								selection,
								args);
				// no finished record either
				if (cursorComed == null || cursorComed.getCount() == 0) {
					return true;
				}
				cursorComed.moveToFirst();
				while (!cursorComed.isAfterLast()) {
					int idx = cursorComed
							.getColumnIndex("res_dst");
					// a finished record whose file is missing
					if (-1 != idx && !FileUtil.fileExists(cursorComed.getString(idx))) {
						return true;
					}
					cursorComed.moveToNext();
				}
				return false;
			} else {
				return cursor.getCount() > 0;
			}
		} catch (Exception e) {
		} finally {
			// This finally block runs before each return inside try, so both cursors are closed on
			// every path.
			if (cursor != null) {
				cursor.close();
			}
			if (cursorComed != null) {
				cursorComed.close();
			}
		}

		return false;
	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * 清除本应用所有的数据 (/data/data/com.xxx.xxx/files)
	 * 
	 */
	public static void clearFilesDir(Context context) {
		CacheDirs.deleteFolder(context.getFilesDir());
	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * 清除外部cache下的内容(/mnt/sdcard/android/data/com.xxx.xxx/cache)
	 * 
	 */
	public static void clearExternalCache(Context context) {
		// Skipped unless external storage is mounted, since getExternalCacheDir can return null
		// otherwise.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			CacheDirs.deleteFolder(context.getExternalCacheDir());
		}
	}

	/**
	 * 
	 * <p>
	 * <b>函数说明:</b><br/>
	 * 清除本应用所有的缓存
	 * 
	 */
	public static void clearAllCaches(Context context) {
		// Deletes internal cache, external cache, shared_prefs and files, in that order; no step
		// depends on the one before it.
		clearCacheDir(context);
		clearExternalCache(context);
		clearSharedPrefs(context);
		clearFilesDir(context);
	}

}
