/*
 * Cordova action that ignores its arguments, reads the saved id preference and passes it to
 * SeckillHelper.grabTicket, then reports the call as handled. The jsbridge channel is not handled.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillHelper;

import org.json.JSONArray;

public class seckill extends BaseWebAction {

    private static final String TAG = seckill.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) {

        // The id comes from PreferenceStore under the key "id", not from the page's array.
        String id = PreferenceStore.getString(mActivity,"id");
        SeckillHelper.grabTicket(mActivity,id);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo,
                            JsBridgeCallback bridgeCallback) {
        return false;
    }
}
