/*
 * Writes events and reminders into the Android calendar provider through a ContentResolver. An
 * event goes into the first calendar the provider lists and gets the device's default time zone.
 * insertEvent inserts it at once and returns its id. buildEventInsert only builds an insert
 * operation, which applyBatch can run later together with others. addReminder attaches an alert to
 * an existing event id, such as one returned by insertEvent.
 */
package net.zenvotro.winbase.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;

import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.TimeZone;

public class CalendarUtils {
    private static final String TAG = CalendarUtils.class.getSimpleName();

    /**
     * 日历事件相关的字段名.
     */
    public static final String[] eventFields = { "event_id", "begin", "title", "description", "rdate", "eventTimezone" };
    /**
     * Content URIs of the provider's calendars, events and reminders tables; applyBatch targets
     * CalendarContract.AUTHORITY, the same authority these URIs name.
     */
    private static Uri calendarsUir = Uri.parse("content://com.android.calendar/calendars");
    private static Uri eventsUri = Uri.parse("content://com.android.calendar/events");
    private static Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");

    /**
     * ReminderMethod
     */
    public enum ReminderMethod{
        /**
         * Declaration order does not fix the stored code; addReminder maps ALERT to 1 through
         * ALARM to 4, and DEFAULT falls to 0.
         */
        DEFAULT,ALERT,EMAIL,SMS,ALARM;
    }

    /**
     * 添加日历提醒.
     *
     * @param context
     * @param event_id 事件Id
     * @param minutes 提醒的分钟数
     * @param method 提醒模式
     * @return 添加日历提醒的id
     */
    public static long addReminder(Context context,long event_id,int minutes,ReminderMethod method) {
        ContentValues values = new ContentValues();
        values.put("event_id", event_id);
        values.put("minutes", minutes);
        // A null method throws NullPointerException at this switch, before anything is inserted.
        switch(method){
            case ALERT:
                values.put("method", 1);
                break;

            case EMAIL:
                values.put("method", 2);
                break;

            case SMS:
                values.put("method", 3);
                break;

            case ALARM:
                values.put("method", 4);
                break;

            default:
                values.put("method", 0);
        }

        Uri uri = context.getContentResolver().insert(remindersUri, values);
        // The provider answers with the new row's URI, whose last path segment is the numeric id,
        // e.g. .../reminders/42 gives 42.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * 构建添加日历事件的操作
     * @param context
     * @return 插入事件的操作
     */
    public static ContentProviderOperation buildEventInsert(Context context, String title, String description, long dtstart, long dtend) {
        // 获得第一个日历帐户ID，这里简单处理，获取第一个
        String calId = "";
        Cursor userCursor = null;
        try {
            // Only the first row is used: with several calendars the event lands in whichever the
            // provider lists first, and with none calId stays empty.
            userCursor = context.getContentResolver().query(calendarsUir, null, null, null, null);
            if (userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                calId = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Calendars._ID));
            }
        } finally {
            // The cursor is closed even if reading the id throws.
            if (userCursor != null)
                userCursor.close();
        }

        // 添加日历事件
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.CALENDAR_ID, calId); // 插入账户ID
        event.put(CalendarContract.Events.DTSTART, dtstart);
        event.put(CalendarContract.Events.DTEND, dtend);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        // dtstart and dtend are stored exactly as given; only the time zone ID comes from the
        // device default, read when the operation is built.
        event.put(CalendarContract.Events.EVENT_TIMEZONE,  TimeZone.getDefault().getID());

        // Nothing is written yet; the operation runs only when passed to applyBatch, and unlike
        // insertEvent a dtend of -1 gets no special handling.
        return ContentProviderOperation.newInsert(eventsUri).withValues(event).build();
    }

    /**
     * 添加日历事件.
     * @param context
     * @return 事件的id
     */
    public static long insertEvent(Context context , String title, String description, long dtstart, long dtend) {
        // 获得第一个日历帐户ID，这里简单处理，获取第一个
        String calId = "";
        Cursor userCursor = null;
        try {
            // Same first-calendar lookup as buildEventInsert, so a change to how the calendar is
            // chosen must be made in both.
            userCursor = context.getContentResolver().query(calendarsUir, null, null, null, null);
            if (userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                calId = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Calendars._ID));
            }
        } finally {
            if (userCursor != null)
                userCursor.close();
        }

        // 添加日历事件
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.CALENDAR_ID, calId); // 插入账户ID
        event.put(CalendarContract.Events.DTSTART, dtstart);

        // A dtend of -1 means no end time: DTEND is set to DTSTART and ALL_DAY is set to 0.
        if(dtend == -1){
            event.put(CalendarContract.Events.DTEND, dtstart);
            event.put(CalendarContract.Events.ALL_DAY, 0);
        } else{
            event.put(CalendarContract.Events.DTEND, dtend);
        }
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        event.put(CalendarContract.Events.EVENT_TIMEZONE,  TimeZone.getDefault().getID());
        Uri newEvent = context.getContentResolver().insert(eventsUri, event);

        // The new event id is the last path segment of the returned URI; this is the value
        // addReminder takes as event_id.
        return Long.parseLong(newEvent.getLastPathSegment());
    }

    /**
     * 日历的批量操作
     * @param ops
     */
    public static ContentProviderResult[] applyBatch(Context context, ArrayList<ContentProviderOperation> ops) {
        ContentProviderResult[] results = null;
        try {
            // Operations run in list order against the calendar authority, and the results line up
            // index by index with ops.
            results = context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            // Both failures are only logged, so callers get null and must check for it before
            // reading results.
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return results;
    }
}
