package net.zenvotro.winbase.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.util.TimeUtils;

/**
 * Sets the alarm that runs a stored action. When it fires, ActionReceiver passes the action on to
 * ActionService, which looks it up again by its hash.
 */
public class ActionScheduler {
    private static final String TAG = ActionScheduler.class.getSimpleName();

    /**
     * action is the route ActionService takes: 0 by type or url, 1 stats upload, 2 grouped
     * handlers. The alarm fires at the model's startTime, or delay ms after its timestamp (after
     * now when it has none); a time already past moves on by whole days. A period repeats it.
     */
    public static void schedule(Context context, int action, ActionModel model) {
        long now = System.currentTimeMillis();
        long trigger;
        if (!TextUtils.isEmpty(model.startTime)) {
            trigger = TimeUtils.parseTime(model.startTime);
            while (trigger < now) {
                trigger += AlarmManager.INTERVAL_DAY;
            }
        } else {
            trigger = (model.timestamp > 0 ? model.timestamp : now) + model.delay;
        }

        Intent intent = new Intent(context, ActionReceiver.class);
        intent.setAction(ActionNames.getActionName());
        // The hash-based type keeps the pending intents of different actions apart.
        intent.setType("action/" + model.contentHash);
        intent.putExtra("type", model.type);
        intent.putExtra("action", action);
        intent.putExtra("actionId", model.actionId);
        intent.putExtra("hash", model.contentHash);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Logger.debug(TAG, "schedule action " + model.type + " at " + TimeUtils.formatTime(trigger));
        if (model.period > 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, trigger, model.period, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, trigger, pi);
        }
    }
}
