/*
 * On boot delivery, starts the app's download service and then initialises the beacon helper, both
 * with the receiving context.
 */
package net.zenvotro.wincrm.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.component.libadapter.winbeacon.WinBeaconHelper;
import net.zenvotro.wincrm.WinCRMApp;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WinCRMApp.startDownloadService(context);
        WinBeaconHelper.winBeaconInit(context);
    }
}
