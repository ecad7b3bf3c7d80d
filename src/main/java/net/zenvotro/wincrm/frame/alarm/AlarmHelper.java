package net.zenvotro.wincrm.frame.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.storage.KeyValueDatabase;
import net.zenvotro.winbase.storage.KeyValueTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores alarms in the "alarm_table" of "alarm_db" and arms them with the AlarmManager, in the
 * form AlarmReceiver reads back: the alarm id as intent action, the class, atTime and args as
 * JSON under that id.
 */
public class AlarmHelper {

    private static final String TAG = AlarmHelper.class.getSimpleName();

    private static Context appContext;

    /**
     * Called once from WinCRMApp; the alarms below use this context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAlarm(long alarmId, long atTime, Class<? extends AlarmAction> action, JSONObject args) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("class", action.getName());
            obj.put("atTime", atTime);
            if (args != null) {
                obj.put("args", args);
            }

            KeyValueDatabase db = new KeyValueDatabase(appContext, "alarm_db");
            KeyValueTable table = db.getTable("alarm_table");
            table.put("" + alarmId, obj.toString());

            Intent intent = new Intent(String.valueOf(alarmId));
            intent.addCategory("net.zenvotro.wincrm.ALARM_RECEIVER");
            intent.setClass(appContext, AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, atTime, pi);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
