/*
 * Opens the mall product-detail screen for a product code sent by the page, taking the first array
 * element as the extra_prod_code extra. The jsbridge path reads the array from getInterfaceInfo
 * and sends nothing back. The Cordova path returns the input array through onArrayResult.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.wincrm.frame.mall.activity.MallProdDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示商品详情
 */
public class showProdDetail extends BaseWebAction {

    private static final String TAG = showProdDetail.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array, WinCordovaCallback callback) throws JSONException {
        showProdDetail(array, callback);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo, JsBridgeCallback bridgeCallback) throws JSONException {
        showProdDetail(interfaceInfo);
        return true;
    }

    private void showProdDetail(String message) throws JSONException {
        JSONObject jsonRoot = new JSONObject(message);
        JSONArray array = jsonRoot.getJSONArray("getInterfaceInfo");
        // An empty array returns before navigation; a missing getInterfaceInfo key makes
        // getJSONArray throw instead.
        if (array == null || array.length() <= 0) {
            return;
        }
        final String PROD_CODE = "extra_prod_code";
        Intent intent = new Intent(mActivity, MallProdDetailActivity.class);
        intent.putExtra(PROD_CODE, array.getString(0));
        NaviEngine.doJumpForward(mActivity, intent);
    }

    private void showProdDetail(JSONArray array, WinCordovaCallback callback) throws JSONException {
        // Navigation is skipped for a null or empty array, but the callback below still runs with
        // that same array.
        if (array != null && array.length() > 0) {
            final String PROD_CODE = "extra_prod_code";
            Intent intent = new Intent(mActivity, MallProdDetailActivity.class);
            intent.putExtra(PROD_CODE, array.getString(0));
            NaviEngine.doJumpForward(mActivity, intent);
        }
        callback.onArrayResult(array);
    }


}
