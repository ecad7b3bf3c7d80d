/*
 * Turns the sync alarm broadcast and connectivity changes into SyncService starts, passing a code:
 * 0 for the alarm, or 1 when the network changed and is available.
 */
package net.zenvotro.winbase.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;

public class SyncReceiver extends BroadcastReceiver
{
    private static final String TAG = SyncReceiver.class.getSimpleName();

    private void startSyncService(Context context, int actionFlags)
    {
        // The code travels as an int extra keyed by the sync action string, which SyncService
        // reads with a default of 2.
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(SyncAction.getSyncAction(), actionFlags);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Logger.debug(TAG, "received action: " + action);

        if (SyncAction.getSyncAction().equals(action))
        {
            startSyncService(context, 0);
        }
        else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action) && NetworkUtils.isNetworkAvailable(context))
        {
            // A connectivity broadcast while no network is available starts nothing.
            startSyncService(context, 1);
        }
    }
}
