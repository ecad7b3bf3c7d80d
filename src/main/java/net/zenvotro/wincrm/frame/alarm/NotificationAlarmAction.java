/*
 * Alarm action that posts a notification built from the 'title' and 'text' arguments; tapping it
 * opens StartFragmentActivity. Nothing is posted when the text is empty.
 */
package net.zenvotro.wincrm.frame.alarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.notify.NotificationHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;

import org.json.JSONObject;

public class NotificationAlarmAction implements AlarmAction {

    @SuppressLint("SimpleDateFormat")
    private void showNotification(Context context, String title,  String text) {

        Logger.debugObjects("Notify: ",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS")
                        .format(new Date(System.currentTimeMillis())));


        Bitmap  bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // The auto-cancel flag and the default sound and vibration are passed to the shared
        // NotificationHelper, which builds the notification and then shows it.
        Notification noti = NotificationHelper.getInstance(context).buildNotification(
                bm, R.drawable.ic_launcher, text, 100L, title, text,
                new Intent(context, StartFragmentActivity.class),
                Notification.FLAG_AUTO_CANCEL,
                Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        NotificationHelper.getInstance(context).showNew(noti);
    }

    @Override
    public void execute(long alarmId, long atTime, JSONObject args) {
        // args must be non-null here. An alarm stored without 'args' arrives as null, and the
        // resulting exception is caught and logged by AlarmReceiver. Missing keys give empty
        // strings.
        String title = args.optString("title");

        String text = args.optString("text");

        if (!TextUtils.isEmpty(text)) {
            // execute receives no Context, so the application context is used.
            showNotification(WinCRMApp.getAppContext(), title, text);
        }

    }
}
