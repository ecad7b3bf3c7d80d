/*
 * Lists the names in the www folder on external storage for a jsbridge call, joined with
 * underscores; Cordova calls are not handled. getSDPath finds the storage root.
 * getFileResourceRootPath then creates the folder if it is absent or lists it otherwise, and cuts
 * the final underscore before replying.
 */
package net.zenvotro.winwebaction.webaction;

import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;

public class getResourceRootPath extends BaseWebAction {
	private static final String TAG = getResourceRootPath.class.getSimpleName();

	/**
	 * 遍历SD卡，如果是文件的话进行设置，如果是文件夹，进行递归
	 */
	private String getAllFiles(File root) {
		File files[] = root.listFiles();
		StringBuilder result = new StringBuilder();
		if (files != null) {
			// Each entry, file or folder, appends its name and an underscore, e.g. "a.html" and
			// "img" give "a.html_img_".
			for (File f : files) {
				if (f.isDirectory()) {
					getAllFiles(f);
					result.append(f.getName());
					if (result.length() != -1) {
						result.append("_");
					}
				} else {
					result.append(f.getName());
					if (result.length() != -1) {
						result.append("_");
					}
				}
			}
		}
		return result.toString();
	}

	private void getFileResourceRootPath(JsBridgeCallback callbackContext) {

		@SuppressWarnings("deprecation")
		File sdPath = getSDPath();

		String docPath = sdPath + "/www";
		File docfile = new File(docPath);
		String doclists = "";
		// A missing folder is created and the page receives an empty string.
		if (!docfile.exists()) {
			docfile.mkdir();
		} else {
			doclists = getAllFiles(new File(docPath)).trim();
			if (!doclists.isEmpty()) {
				// Drops the trailing underscore, so "a.html_img_" is returned as "a.html_img".
				doclists = doclists.substring(0, doclists.length() - 1);
			}
		}
		callbackContext.onResult(doclists);
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) {
		return false;
	}

	/**
	 * 取SD卡路径
	 */
	public File getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		// When storage is not mounted, a toast is shown, the activity is finished and null is
		// returned.
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();//获取根目录
		} else {
			Toast.makeText(mActivity, "没有SD卡", Toast.LENGTH_LONG).show();
			mActivity.finish();
		}
		return sdDir;
	}

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) {
		getFileResourceRootPath(callbackContext);
		return true;
	}
}
