/*
 * Requests a url off the main thread and, if that fails, sets a one-shot alarm to try again later.
 * retryAction hands the url to a new thread. request makes one connection with 30-second connect
 * and read timeouts and counts only HTTP 200 as success. Any other code, and any exception, leads
 * to scheduleRetry.
 */
package net.zenvotro.winbase.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;

/**
 * A hidden action is a url that is requested without any screen. A failed request is retried by
 * a later broadcast of the hidden action, carrying the url.
 */
public class HiddenActionProcess {
    private static final String TAG = HiddenActionProcess.class.getSimpleName();

    /**
     * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private static final long RETRY_DELAY = 30 * 60 * 1000;

    public void retryAction(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A 204 or 404 answer is treated like a network error and is retried.
                if (!request(url)) {
                    scheduleRetry(AppContext.getContext(), url);
                }
            }
        }).start();
    }

    private boolean request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            NetworkUtils.appendUserAgentToConnection(connection);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            int code = connection.getResponseCode();
            Logger.debug(TAG, "hidden action " + url + " answered " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        } finally {
            // Runs on success and on failure alike, so each attempt releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void scheduleRetry(Context context, String url) {
        Intent intent = new Intent(context, ActionReceiver.class);
        intent.setAction(ActionNames.getHiddenActionName());
        intent.putExtra("url", url);
        // Using the url's hash as the request code keeps alarms for different urls apart. For the
        // same url, FLAG_UPDATE_CURRENT reuses the pending intent, so the new alarm replaces the
        // pending one instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, url.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP lets the retry fire even while the device sleeps.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY, pi);
    }
}
