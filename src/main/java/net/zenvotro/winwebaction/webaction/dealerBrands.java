/*
 * Opens the dealer brand page for a Cordova call by jumping to a fixed treecode, with the dealer
 * code and name in the extra bundle. The JS-bridge path is unsupported and returns false.
 */
package net.zenvotro.winwebaction.webaction;

import android.os.Bundle;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviTreecodeJump;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 经销商自主上架品牌页面跳转
 */
public class dealerBrands extends BaseWebAction {

    private final String TAG = dealerBrands.class.getSimpleName();

    public dealerBrands() {
    }

    public void dealerBrands(JSONArray js) throws JSONException {
        // Needs at least three elements: the code at index 0 and the name at index 2; index 1 is
        // not read. A null or shorter array does nothing.
        if (js != null && js.length() >= 3) {
            String dealerCode = js.getString(0);
            String dealerName = js.getString(2);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_dealer", dealerCode);
            bundle.putSerializable("key_dealer_name", dealerName);
            new NaviTreecodeJump(mActivity).setExtraBundle(bundle).doJump("jxszizhushangjiapinpai");
        }
    }

    @Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) throws JSONException {
		dealerBrands(args);
		return true;
	}

    @Override
    public boolean jsbridge(String args, JsBridgeCallback jsCallback) {
        return false;
    }
}
