/*
 * Arms one wake-up alarm that broadcasts the sync action at a given wall-clock time in
 * milliseconds.
 */
package net.zenvotro.winbase.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SyncAlarm
{
    static void scheduleNextSync(Context context, long nextTimeStamp)
    {
        // The same action, request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent on
        // each call, so cancel removes the earlier alarm before the new one is set.
        PendingIntent syncIntent = PendingIntent.getBroadcast(context, 0, new Intent(SyncAction.getSyncAction()), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // first, cancel previous pending intent
        alarmManager.cancel(syncIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeStamp, syncIntent);
    }
}
