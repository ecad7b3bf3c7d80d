/*
 * Runs a scheduled alarm. The id carried as the intent action is the key of a JSON record in the
 * alarm key-value table. That record names the AlarmAction class to create and supplies the time
 * and arguments passed to it.
 */
package net.zenvotro.wincrm.frame.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Set;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.storage.KeyValueDatabase;
import net.zenvotro.winbase.storage.KeyValueTable;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debugObjects("AlarmReceiver.onReceive ");

        Set<String> cates = intent.getCategories();

        if (cates.contains("net.zenvotro.wincrm.ALARM_RECEIVER")) {

            // The action string must be the alarm id as decimal text, and it is also the key of
            // the stored record.
            long alarmId = Long.parseLong(intent.getAction());

            KeyValueDatabase db = new KeyValueDatabase(context, "alarm_db");

            KeyValueTable table = db.getTable("alarm_table");

            String content = table.get("" + alarmId);

            // The record is removed before it is parsed, so it is used at most once. A later
            // broadcast with the same id finds nothing and does nothing, even if this run fails.
            table.remove("" + alarmId);

            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject obj = new JSONObject(content);

                    // optJSONObject yields null when 'args' is missing, and that null is handed on
                    // to the action.
                    JSONObject args = obj.optJSONObject("args");

                    long atTime = obj.getLong("atTime");

                    // The stored alarm names the action class to instantiate and run
                    Class<?> clazz = Class.forName(obj.getString("class"));

                    ((AlarmAction) clazz.newInstance()).execute(alarmId, atTime, args);

                } catch (Exception e) {
                    // Parse errors, an unknown class, a class that cannot be instantiated or is
                    // not an AlarmAction, and exceptions thrown from execute all end here and are
                    // only logged.
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

        }
    }

}
