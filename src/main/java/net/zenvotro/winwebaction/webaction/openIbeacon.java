/*
 * Lets a web page start beacon support: both the cordova and jsbridge entry points pass the host
 * activity to WinBeaconHelper.winBeaconInit and return true so the call counts as handled.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.winbeacon.WinBeaconHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;

import org.json.JSONArray;

public class openIbeacon extends BaseWebAction {

    private static final String TAG = openIbeacon.class.getSimpleName();

    public openIbeacon() {
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback){

        // The arguments and callback are ignored, and no result is sent back to the page.
        WinBeaconHelper.winBeaconInit(this.mActivity);

        return true;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) {

        WinBeaconHelper.winBeaconInit(this.mActivity);

        return true;
    }
}
