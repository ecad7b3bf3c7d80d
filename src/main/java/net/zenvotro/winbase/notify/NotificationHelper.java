/*
 * Singleton that builds notifications with NotificationCompat and posts or cancels them through
 * the system NotificationManager, keeping a list of the ids it has posted. show posts under an id
 * chosen by the caller, while showNew assigns ids from a static counter that starts at 1. Any
 * posted notification that carries FLAG_NO_CLEAR is stored in static fields. resendLast can then
 * repost the most recent one as auto-cancel. cancel acts only on ids recorded in this helper's
 * list.
 */
package net.zenvotro.winbase.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.util.Vector;

import net.zenvotro.winbase.log.Logger;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();

    private NotificationManager manager;
    /**
     * Next id that showNew hands out. buildNotification also uses it as the PendingIntent request
     * code, so it equals the id the next showNew call would assign.
     */
    private static int nextId = 1;

    private static NotificationHelper instance;
    private Context context;
    /**
     * Ids posted through show or showNew. cancel consults this list, so ids posted elsewhere are
     * never cancelled here.
     */
    private Vector<Integer> activeIds;

    /**
     * Id and object of the latest posted FLAG_NO_CLEAR notification, which resendLast reposts.
     */
    private static int lastId = 0;
    private static Notification lastNotification = null;

    private NotificationHelper(Context context) {

        activeIds = new Vector<Integer>();

        // The system service is taken from the application context. The given context is kept for
        // builders and PendingIntents.
        manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
    }

    /**
     * Only the first caller's context is used, because later calls return the existing instance
     * and ignore their argument.
     */
    public static synchronized NotificationHelper getInstance(Context context) {

        if (instance == null) {

            instance = new NotificationHelper(context);
        }

        return instance;
    }

    private void rememberNotification(int notificationId, Notification notification) {

        lastId = notificationId;
        lastNotification = notification;
    }

    public int show(int notificationId, Notification notification) {

        manager.notify(notificationId, notification);
        // Reposting an id does not add it twice, so the single removal in cancel fully clears it.
        if (!activeIds.contains(notificationId)) {
            activeIds.add(notificationId);
        }

        // flag 32 no clear
        if ((notification.flags & Notification.FLAG_NO_CLEAR) != 0) {
            rememberNotification(notificationId, notification);
        }

        return notificationId;
    }

    public int showNew(Notification notification) {

        int notifyId = 0;

        synchronized (this) {

            // Post-increment under the lock: the first call gets id 1 and leaves the counter at 2,
            // so concurrent showNew calls never share an id.
            notifyId = nextId++;

            manager.notify(notifyId, notification);
            activeIds.add(notifyId);

            // flag 32 no clear
            if ((notification.flags & Notification.FLAG_NO_CLEAR) != 0) {
                rememberNotification(notifyId, notification);
            }
        }

        return notifyId;
    }

    public Notification buildSimpleNotification(Bitmap largeIcon, int smallIconId, String contentTitle, long when, String title, String text, Intent intent, int flags) {

        // Same as buildNotification with vibration as the only default.
        return buildNotification(largeIcon, smallIconId, contentTitle, when, title, text, intent, flags, Notification.DEFAULT_VIBRATE);
    }

    public Notification buildNotification(Bitmap largeIcon, int smallIconId, String contentTitle, long when, String title, String text, Intent intent, int flags, int defaultType) {

        Notification notification = null;
        // Returns null without building when there is no small icon or ticker text, so callers
        // must handle null before posting.
        if (smallIconId == 0 || contentTitle == null) {

            Logger.warn(TAG, "valid parameters, fail to create new Notification");
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setLargeIcon(largeIcon).setSmallIcon(smallIconId);
            builder.setTicker(contentTitle);
            builder.setAutoCancel(true).setDefaults(defaultType);
            // Content title and text are set only as a pair. If either is null, both are omitted.
            if (title != null && text != null) {

                builder.setContentTitle(title);
                builder.setContentText(text);
            }

            if (intent != null) {

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has
                // the same request code and an equal intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, nextId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }

            notification = builder.build();
            // Replaces every flag the builder set, including auto-cancel from setAutoCancel, so
            // the flags argument alone decides the final flags.
            notification.flags = flags;
        }

        return notification;
    }

    public Notification buildRichNotification(Bitmap largeIcon, int smallIconId, String contentTitle, long when, String title, String text,
                                              String summary, String detailTitle, String detailText, PendingIntent pendingIntent, int flags, int defaultType) {

        Notification notification = null;
        if (smallIconId == 0 || contentTitle == null) {

            Logger.warn(TAG, "valid parameters, fail to create new Notification");
        } else {

            // The expanded view shows title, text and summary. The collapsed view shows
            // detailTitle and detailText.
            NotificationCompat.BigTextStyle richStyle = new NotificationCompat.BigTextStyle();
            richStyle.setBigContentTitle(title)
                    .bigText(text)
                    .setSummaryText(summary);
            notification = new NotificationCompat.Builder(context)
                    .setLargeIcon(largeIcon).setSmallIcon(smallIconId).setTicker(contentTitle)
                    .setContentTitle(detailTitle).setContentText(detailText)
                    .setStyle(richStyle).setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(defaultType)
                    .build();
            notification.flags = flags;
        }

        return notification;
    }

    public void resendLast() {

        if (lastNotification != null) {

            // Setting the flags to only auto-cancel means show will not store the notification
            // again, although it remains in lastNotification, so a later call reposts it once
            // more.
            lastNotification.flags = Notification.FLAG_AUTO_CANCEL;

            show(lastId, lastNotification);
        }
    }

    public void cancel(int notificationId) {

        if (activeIds.contains(notificationId)) {
            manager.cancel(notificationId);
            // indexOf finds the position of the boxed id, and remove(int) then deletes that
            // position rather than looking up a value.
            activeIds.remove(activeIds.indexOf(notificationId));
        }
    }
}
