/*
 * Listens for package broadcasts. When a package is added, it looks up that package's display
 * label and records it as a statistics event. For the other package actions it only writes a trace
 * log.
 */
package net.zenvotro.wincrm.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;

public class AppPackageReceiver extends BroadcastReceiver {
	private final static String TAG = AppPackageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			String dataString = intent.getDataString();
			Logger.traceArgs(TAG, "有应用被被添加,包名是:"+dataString);
			// The data string is a URI such as "package:com.example.app". Taking everything after
			// the first colon yields "com.example.app".
			int indexOf = dataString.indexOf(":");
			String packageName = dataString.substring(indexOf + 1);
			PackageManager packageManager = context.getPackageManager();
			try {
				// Flags 0 asks for no extra metadata. If the package is gone by now,
				// NameNotFoundException is thrown and only logged, so the broadcast ends without
				// an event.
				ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
				if(info != null){
					// The event carries the user-visible label, not the package name.
					WinStatUtils.addEvent(context, "FC_APP_INSTALLED", (String)packageManager.getApplicationLabel(info));
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
		
		// Each remaining check compares against a different action constant, so at most one of
		// them matches a broadcast, and each only logs.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)){
		Logger.traceArgs(TAG, "有应用被安装,包名是:"+intent.getDataString());
		}
		
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_RESTARTED)){
		Logger.traceArgs(TAG, "有应用被重启，包名是："+intent.getDataString());
		}
		
		if(intent.getAction().equals(Intent.ACTION_PROVIDER_CHANGED)){
		Logger.traceArgs(TAG, "有应用被改变,包名是："+intent.getDataString());
		}
		
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
		Logger.traceArgs(TAG, "有应用被替换，包名是："+intent.getDataString());
		}
		
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
			Logger.traceArgs(TAG, "有应用被删除，包名是："+intent.getDataString());
		}
		
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_DATA_CLEARED)){
			Logger.traceArgs(TAG, "有应用在清除数据，包名是："+intent.getDataString());
		}
	}

}
