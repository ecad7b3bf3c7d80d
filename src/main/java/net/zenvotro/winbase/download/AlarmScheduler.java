/*
 * Schedules and cancels wall-clock broadcast alarms for timed downloads through AlarmManager.
 * scheduleAlarm acts only for the time-download action. It packs the url and both flags into the
 * intent's data URI, so cancelAlarm must get the same action, url, retry and fromDb to rebuild a
 * matching PendingIntent. fromDb chooses a daily repeating alarm; otherwise the alarm fires once.
 */
package net.zenvotro.winbase.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.TimeUtils;

public class AlarmScheduler
{
    private static final String TAG = AlarmScheduler.class.getSimpleName();

    /**
     * trigger is wall-clock milliseconds, because both alarm types below use RTC_WAKEUP; any other
     * action does nothing.
     */
    public static void scheduleAlarm(Context ctx, String action, long trigger, String url, boolean retry, boolean fromDb)
    {
        if (action != null  && DownloadActions.getTimeDownloadAction().equals(action))
        {
            Logger.debug(TAG, "start alarm: " + action + " at: " + TimeUtils.formatTime(trigger) + " with url: " + url
                    + " enable: " + retry + " refire:" + fromDb);
            Intent intent = new Intent(action);
            // the data uri keeps pending intents for different urls and flags apart
            intent.setData(Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse(url), String.valueOf(retry)), String.valueOf(fromDb)));
            intent.putExtra("extra_download_url", url);
            intent.putExtra("extra_enable", retry);
            // Request code 0 is shared by every alarm, so only the action and data tell them
            // apart; FLAG_UPDATE_CURRENT replaces the extras when the same url and flags are
            // scheduled again.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            if (true == fromDb)
            {
                // First fires at trigger, then every INTERVAL_DAY after it, until cancelled.
                am.setRepeating(AlarmManager.RTC_WAKEUP, trigger, AlarmManager.INTERVAL_DAY, pi);
            }
            else
            {
                am.set(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        }
    }

    public static void cancelAlarm(Context ctx, String action, String url, boolean retry, boolean fromDb)
    {
        if (action != null)
        {
            Intent intent = new Intent(action);
            intent.setData(Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse(url), String.valueOf(retry)), String.valueOf(fromDb)));
            // Matching ignores extras, so rebuilding action and data is enough for cancel to find
            // the alarm set by scheduleAlarm.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, 0);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }

}
