/*
 * Jumps to the detail page named by a treecode, from either bridge. Both overloads run the same
 * steps. They store the second argument in TempData under the treecode key and, when there are
 * exactly three elements, the third under treecode + "_arg3", before jumping. A second argument of
 * "0" also pops the current page after the jump.
 */
package net.zenvotro.winwebaction.webaction;

import android.text.TextUtils;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class detailAction extends BaseWebAction {

    private final String TAG = detailAction.class.getSimpleName();

    /**
     * Unwraps getInterfaceInfo from the JSON string and then follows the same steps as the
     * JSONArray overload.
     */
    private void detailAction(String args) throws JSONException {
        JSONObject json = new JSONObject(args);
        JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
        String treecode = jsonArray.get(0).toString(); // 详情页的跳转的 treecode
        if (!TextUtils.isEmpty(treecode)) {
            boolean isJump = false;
            // A single element does nothing, and nothing is logged.
            if (jsonArray.length() >= 2) {
                // Only exactly three elements store the third; with four or more elements it is
                // not stored.
                if (jsonArray.length() == 3) {
                    String type = jsonArray.getString(2);
                    TempData.put(treecode + "_arg3", (Object) type);
                }
                // For example, ["P100","0"] stores "0" under P100, jumps to P100 and then calls
                // doJumpBack.
                if ("0".equals(jsonArray.getString(1))) {
                    isJump = true;
                }
                TempData.put(treecode, (Object) jsonArray.get(1).toString());
                // The jump runs before doJumpBack, so the page is popped only after the new one
                // has been requested.
                new NaviTreecodeJump(mActivity).doJump(treecode);
                if (isJump) {
                    NaviEngine.doJumpBack(mActivity);
                }
            }
        } else {
            Logger.timeTraceArgs(TAG, "There is no producttreecode");
        }
    }

    /**
     * The array must be non-null and non-empty, because get(0) throws otherwise.
     */
    private void detailAction(JSONArray jsonArray) throws JSONException {
        String treecode = jsonArray.get(0).toString(); // 详情页的跳转的 treecode
        if (!TextUtils.isEmpty(treecode)) {
            boolean isJump = false;
            if (jsonArray.length() >= 2) {

                if (jsonArray.length() == 3) {
                    String type = jsonArray.getString(2);
                    TempData.put(treecode + "_arg3", (Object) type);
                }

                if ("0".equals(jsonArray.getString(1))) {
                    isJump = true;
                }
                TempData.put(treecode, (Object) jsonArray.get(1).toString());
                new NaviTreecodeJump(mActivity).doJump(treecode);
                if (isJump) {
                    NaviEngine.doJumpBack(mActivity);
                }
            }
        } else {
            Logger.timeTraceArgs(TAG, "There is no producttreecode");
        }
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) throws JSONException {
        this.detailAction(args);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
        this.detailAction(args);
        return true;
    }
}
