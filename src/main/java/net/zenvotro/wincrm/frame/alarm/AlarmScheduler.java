/*
 * Wraps the text in an args object and hands it to AlarmHelper.setAlarm, with
 * NotificationAlarmAction as the class to run.
 */
package net.zenvotro.wincrm.frame.alarm;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules a notification alarm: at atTime NotificationAlarmAction posts the text.
 */
public class AlarmScheduler {

    private static final String TAG = AlarmScheduler.class.getSimpleName();

    public static void scheduleAlarm(long alarmId, long atTime, String text) {
        try {
            JSONObject args = new JSONObject();
            // The args become {"text": text}, stored under "args" in the alarm's saved JSON.
            args.put("text", text);
            AlarmHelper.setAlarm(alarmId, atTime, NotificationAlarmAction.class, args);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
