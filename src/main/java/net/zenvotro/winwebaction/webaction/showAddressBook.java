/*
 * Lets a Cordova page pick a shipping address. The call opens the mall address-check screen for a
 * result and finishes the callback at once, and the selection later reaches mCordovaCallback. A
 * chosen address is sent as JSON text through onMessage. No choice, a cancelled screen, a missing
 * or wrong-typed extra, or an address without JSON is reported as onProgress(0).
 */
package net.zenvotro.winwebaction.webaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.AddressBook;
import net.zenvotro.wincrm.frame.mall.activity.MallAddressCheckActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class showAddressBook extends BaseWebAction {

    private static final String TAG = showAddressBook.class.getSimpleName();
    /**
     * Shared between the launch in showAddress and the check in onActivityResult.
     */
    private static final int CHOICE_ADDRESS_REQUEST_CODE = 3;

    @Override
    public boolean cordova(JSONArray array, WinCordovaCallback callback) {
        showAddress(array, callback);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo, JsBridgeCallback bridgeCallback) {
        return false;
    }

    private void showAddress(JSONArray array, WinCordovaCallback callback) {

        Intent intent = new Intent(mActivity, MallAddressCheckActivity.class);
        NaviEngine.doJumpForwardWithResult(mActivity, intent, CHOICE_ADDRESS_REQUEST_CODE);
        // onFinish runs right after launching, before the user picks; the address arrives later
        // through onActivityResult.
        callback.onFinish();
    }

    /**
     * 受理选择地址页面的返回结果
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        boolean processRet = false;
        do {
            // Returns true for this request code even when mCordovaCallback is null and nothing is
            // sent; other codes return false.
            if (requestCode == CHOICE_ADDRESS_REQUEST_CODE) {
                if (mCordovaCallback != null) {
                    AddressBook addressBook = null;
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // The extra must be an AddressBook parcelable; any other type is treated
                        // as no selection.
                        Parcelable receiver = data.getParcelableExtra("shopping_addressbook");
                        if (receiver instanceof AddressBook) {
                            addressBook = (AddressBook) receiver;
                        }
                    }

                    if (addressBook == null) {
                        //未选择地址
                        mCordovaCallback.onProgress(0);
                    } else {
                        JSONObject jsonObj = addressBook.toJsonObject();
                        if (jsonObj != null) {
                            mCordovaCallback.onMessage(jsonObj.toString());
                        } else {
                            mCordovaCallback.onProgress(0);
                        }
                    }
                }
                processRet = true;
                break;
            }

        } while (false);

        return processRet;
    }


}
