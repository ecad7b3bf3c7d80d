/*
 * Downloads the source at getInterfaceInfo[0] to the destination at index 1 through
 * FileUtil.downloadFile for a JS-bridge call; nothing is reported back to the page. The Cordova
 * path is unsupported and returns false.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载资源
 */
public class download extends BaseWebAction {

	private static final String TAG = download.class.getSimpleName();

	public download() {

	}

	/**
	 * A missing element throws JSONException to the caller before any download starts.
	 */
	private void downloadFile(String args) throws JSONException {
		JSONObject json = new JSONObject(args);
		JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
		String source = jsonArray.getString(0);
		String destination = jsonArray.getString(1);
		FileUtil.downloadFile(mActivity, source, destination);
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		return false;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		this.downloadFile(args);
		return true;
	}
}
