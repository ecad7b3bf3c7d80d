/*
 * Shows a wheel picker built from getInterfaceInfo: index 1 is the left button text, index 2 is
 * the item list and index 3 is the right button text; index 0 is not read. Nothing chosen is sent
 * back to the page. Confirm dismisses the dialog and cancel does nothing in this listener.
 */
package net.zenvotro.winwebaction.webaction;

import java.util.ArrayList;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.widget.ChannelPickDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *[ 操作描述]:滚轮选择（只需在页面上显示，并不实现跳转功能）
 */
public class chooser extends BaseWebAction {

	private static final String TAG = chooser.class.getSimpleName();

	public chooser() {

	}

	private void selectPickerDialog(String args) throws JSONException {
		JSONObject json = new JSONObject(args);
		ArrayList<String> mList = new ArrayList<String>();
		JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
		String buttonLK = jsonArray.getString(1);
		JSONArray jsonArry = jsonArray.getJSONArray(2);
		String buttonRK = jsonArray.getString(3);
		// Each element is converted with toString, so numbers and nested values appear as text
		// items.
		for (int i = 0; i < jsonArry.length(); i++) {
			mList.add(jsonArry.get(i).toString());
		}
		// The last constructor argument is passed as an empty string.
		final ChannelPickDialog dialog = new ChannelPickDialog(mActivity, buttonLK, mList, buttonRK, "");
		ChannelPickDialog.ChannelPickListener listener = new ChannelPickDialog.ChannelPickListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();

			}

			@Override
			public void onCancel() {

			}
		};
		dialog.setListener(listener);
		dialog.show();
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		return false;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
		this.selectPickerDialog(args);
		return true;
	}
}
