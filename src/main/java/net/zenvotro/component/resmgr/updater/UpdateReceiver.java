/*
 * Starts UpdateService when the resource update broadcast arrives; UpdateTask.schedule sets an
 * alarm for this broadcast when a task cannot run yet.
 */
package net.zenvotro.component.resmgr.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.winbase.log.Logger;

public class UpdateReceiver extends BroadcastReceiver {
    
    private static final String TAG = UpdateReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debugObjects(TAG, "receive action:" + intent.getAction());
        // Any other action is only logged.
        if (intent.getAction().equals("net.zenvotro.action.RESOURCE_UPDATE")) {
            context.startService(new Intent(context, UpdateService.class));
        }
    }

}
