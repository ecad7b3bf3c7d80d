/*
 * Keeps vaccine calendar items and their reminders in the local ScheduleDao store, pulls them from
 * the server one page at a time, and copies reminders into the device calendar. syncFromServer
 * asks for the page after the one saved in VaccinationPrefs and upserts each item by s_id. It
 * rebuilds each item's reminders through fillAlert, then, on the main thread, notifies listeners
 * and asks for the next page; it stops at an empty page or an error. A Reminder points back to its
 * item through repeatInterval, which fillAlert sets and buildAlertText reads; insertCalendarEvents
 * later stores the device event id in endMillis.
 */
package net.zenvotro.wincrm.frame.calendar.vaccine;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ScheduleDao;
import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.component.protocol.datamodle.ActivityPage;
import net.zenvotro.component.protocol.datamodle.Reminder;
import net.zenvotro.component.protocol.p3xx.CtypeRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.CalendarUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.calendar.prefs.VaccinationPrefs;

public class CalendarAlertManager {

    private static final String TAG = CalendarAlertManager.class.getSimpleName();

    private static CalendarAlertManager instance = null;

    /**
     * True while a sync request is outstanding; syncFromServer does nothing while it is set. Every
     * result path clears it.
     */
    private static boolean syncing;
    private static ScheduleDao database;
    private static Set<String> knownNames;
    private static List<AlertListener> listeners;

    private CtypeRequest vaccRequest;

    private Handler mainHandler;

    /**
     * Lazily creates the single instance. It is synchronized so that two threads calling it first
     * cannot both construct it and reset the static listener list.
     */
    public static synchronized CalendarAlertManager getInstance() {
        if (instance == null) {
            instance = new CalendarAlertManager();
        }
        return instance;
    }

    private CalendarAlertManager() {
        database = ScheduleDao.getInstance();
        listeners = new ArrayList<AlertListener>();
        knownNames = new HashSet<String>();
        syncing = false;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the reminder memo. For items in the "4accine" category, a localized label and the
     * item's start and end dates are added after it. The item is looked up by the reminder's
     * repeatInterval, which fillAlert set to the item's position; with no item found, or another
     * category, the memo alone is returned. onlyMonthDay drops the year from both dates.
     */
    public String buildAlertText(Reminder reminder, boolean onlyMonthDay) {
        String alertText;
        Activity3 event = database.getCalendarItem(reminder.getRepeatInterval());
        if (event == null) {
            alertText = reminder.getMemo();
        } else {
            if ("4accine".equals(event.getCategory())) {
                StringBuffer buff = new StringBuffer();
                buff.append(reminder.getMemo());
                buff.append("\n").append(WinCRMApp.getAppContext().getString(R.string.calendar_refer_vacc_date));
                boolean isEuAm = AppContext.isEnglish();
                String startDate = event.getStartDate();
                if (!TextUtils.isEmpty(startDate)) {
                    // Only the first 10 characters are kept, so a trailing time part is cut off
                    // before the split on '-' into year, month and day.
                    if (startDate.length() > 10) {
                        startDate = startDate.substring(0, 10);
                    }
                    // A date is skipped unless the split gives exactly three fields. Each field
                    // goes through Integer.parseInt, so a part of 03 prints as 3, and a
                    // non-numeric part throws NumberFormatException out of this method.
                    String[] ds = startDate.split("-");
                    if (ds.length == 3) {
                        // The English layout puts the day before the month, with the year first
                        // when kept, separated by '/'. Otherwise the 年, 月 and 日 suffixes follow
                        // year, month and day in that order.
                        if (isEuAm) {
                            if (!onlyMonthDay) {
                                buff.append(Integer.parseInt(ds[0])).append("/");
                            }
                            buff.append(Integer.parseInt(ds[2])).append("/");
                            buff.append(Integer.parseInt(ds[1]));
                        } else {
                            if (!onlyMonthDay) {
                                buff.append(Integer.parseInt(ds[0])).append("年");
                            }
                            buff.append(Integer.parseInt(ds[1])).append("月");
                            buff.append(Integer.parseInt(ds[2])).append("日");
                        }
                    }
                }
                String endDate = event.getEndDate();
                if (!TextUtils.isEmpty(endDate)) {
                    if (endDate.length() > 10) {
                        endDate = endDate.substring(0, 10);
                    }
                    String[] endDates = endDate.split("-");
                    if (endDates.length == 3) {
                        buff.append(" - ");
                        if (isEuAm) {
                            if (!onlyMonthDay) {
                                buff.append(Integer.parseInt(endDates[0])).append("/");
                            }
                            buff.append(Integer.parseInt(endDates[2])).append("/");
                            buff.append(Integer.parseInt(endDates[1]));
                        } else {
                            if (!onlyMonthDay) {
                                buff.append(Integer.parseInt(endDates[0])).append("年");
                            }
                            buff.append(Integer.parseInt(endDates[1])).append("月");
                            buff.append(Integer.parseInt(endDates[2])).append("日");
                        }
                    }

                }
                alertText = buff.toString();
            } else {
                alertText = reminder.getMemo();
            }
        }
        return alertText;
    }

    public List<Reminder> queryAlertsBefore(String date) {
        return database.getCalendarAlerts(
                "alert_date<=?", new String[] {date}, "alert_date desc");
    }

    /**
     * Returns the first row, ordered by s_date ascending, among items with this s_id that belong
     * to owner or have no owner, or null when there is none.
     */
    public Activity3 findVaccineEvent(String serverId, String owner) {
        List<Activity3> events = database.getCalendarItems(
                "s_id=? and (owner=? or owner IS NULL)",
                new String[] { serverId, owner }, "s_date asc", "0,1");
        Activity3 retEv = null;
        if (events != null && !events.isEmpty()) {
            retEv = events.get(0);
            events.clear();
        }
        return retEv;
    }

    /**
     * Queries on a background thread for items overlapping the range, meaning those starting on or
     * before end and ending on or after start, that belong to owner or have no owner. It then
     * passes them, with the same owner and range, to every registered listener on the main thread.
     */
    public void loadEventsAndNotify(String owner, String start, String end) {
        new AsyncTask<String, Void, List<Activity3>>() {
            String owner;
            String start;
            String end;

            @Override
            protected List<Activity3> doInBackground(String... params) {
                owner = params[0];
                start = params[1];
                end = params[2];
                // The arguments line up with the placeholders: end for s_date, start for e_date,
                // owner for the owner test.
                return database.getCalendarItems(
                        "s_date<=? and e_date>=? and (owner=? or owner IS NULL)",
                        new String[] { end, start, owner });
            }

            @Override
            protected void onPostExecute(List<Activity3> result) {
                if (listeners != null) {
                    for (AlertListener listener : listeners) {
                        listener.onAlertsLoaded(result, owner, start, end);
                    }
                }
            }

        }.execute(owner, start, end);
    }

    /**
     * Links a reminder to its item and stores it. repeatInterval gets the item's position, and tag
     * gets its title, which insertCalendarEvents uses for ${title}. Status and both millis fields
     * are reset to 0; endMillis later receives the device event id from insertCalendarEvents.
     */
    public void fillAlert(Activity3 event, Reminder alert) {
        alert.setRepeatInterval(event.getPosition());
        alert.setStatus(0);
        alert.setTag(event.getTitle());
        alert.setEndMillis(0L);
        alert.setStartMillis(0L);
        database.saveCalendarAlert(alert);
    }

    /**
     * Fetches the next page of the customer's items for owner and stores them; it does nothing
     * while a request is outstanding. Each successful page with items raises the page number in
     * VaccinationPrefs and triggers another call, so pages are pulled one after another until the
     * server returns none. For example, with page 3 saved, page 4 is requested; once it is stored
     * the pref becomes 4 and the follow-up call requests page 5.
     */
    public void syncFromServer(final CustomerInfo customer,
                               final Context context, final String owner) {
        // This is read on every call, so the follow-up call sees the number saved by the previous
        // page.
        final int localVersion = VaccinationPrefs.getLoadedVaccinationPage();
        final int newVersion = localVersion + 1;

        if (!syncing) {
            synchronized (TAG) {
                syncing = true;
            }
            vaccRequest = new CtypeRequest(context, customer.getCustomerId(),
                    owner,
                    newVersion,
                    ChannelChecks.isRegionalVaccineChannel()
                            || ChannelChecks.isVaccineChannel());
            vaccRequest
                    .setListener(new BaseRequest.ProtocolListener() {

                        @Override
                        public void onProtocolResult(int type,
                                                     ResponseParser result, String msg) {
                            // Every branch clears syncing so that a later call can start a new
                            // request. The success branch clears it before posting the follow-up,
                            // which would otherwise stop at the flag check.
                            switch (result.error) {
                                case 0:
                                    ActivityPage page = vaccRequest.getResult();
                                    if (page != null) {
                                        List<Activity3> events = page.getItems();
                                        if (events != null && !events.isEmpty()) {
                                            boolean saved;
                                            for (Activity3 event : events) {
                                                Cursor cur = null;
                                                try {
                                                    // Looks up the local _id of an item with the same
                                                    // s_id. When one is found it becomes the event's
                                                    // position, and the event is updated instead of
                                                    // inserted.
                                                    cur = database.query("calendar_item", new String[] { "_id" }, "s_id=?", new String[] { event.getId() }, null, null);
                                                    if (cur != null && cur.moveToNext()) {
                                                        event.setPosition(cur.getInt(0));
                                                    }
                                                } finally {
                                                    database.closeCursor(cur);
                                                }
                                                boolean updated = false;
                                                // updated is true only when an existing row was
                                                // updated successfully, so only then are its
                                                // previous reminders deleted before the page's
                                                // reminders are added.
                                                if (event.getPosition() > 0) {
                                                    saved = database.updateCalendarItem(event);
                                                    updated = saved;
                                                } else {
                                                    saved = database.saveCalendarItem(event);
                                                }
                                                if (saved) {
                                                    if (updated) {
                                                        database.deleteCalendarAlerts(event.getPosition());
                                                    }

                                                    // Reminders are stored only when the whole page has
                                                    // the "4accine" ctype. On other pages the item is
                                                    // saved but gets no new reminders.
                                                    if ("4accine".equals(page.getCtype())) {
                                                        final List<Reminder> alerts = event.getAlerts();
                                                        if (alerts != null && !alerts.isEmpty()) {
                                                            for (Reminder alert : alerts) {
                                                                fillAlert(event, alert);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The page number is saved only after every item on
                                            // the page has been processed, including items whose
                                            // save failed.
                                            VaccinationPrefs.setLoadedVaccinationPage(newVersion);
                                            syncing = false;
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the main thread: listeners are told about
                                                    // the change first, then the next page is requested.
                                                    if (!listeners.isEmpty()) {
                                                        notifyListeners();
                                                    }
                                                    // Request the next version until the server returns no items.
                                                    syncFromServer(customer, context, owner);
                                                }
                                            });
                                        } else {
                                            syncing = false;
                                        }
                                    } else {
                                        syncing = false;
                                    }
                                    break;

                                // Error -1 shows the no-network message. Any other error shows the
                                // text ErrorCodes maps it to, if there is one.
                                case -1:
                                    syncing = false;
                                    ToastHelper.showMessage(context,
                                            R.string.load_acvt_no_nw);
                                    break;

                                default:
                                    syncing = false;
                                    String errorMsg = ErrorCodes
                                            .getErrorMessage(result.error);
                                    if (!TextUtils.isEmpty(errorMsg)) {
                                        ToastHelper.showMessage(context,
                                                errorMsg);
                                    }
                                    break;
                            }
                        }
                    });
            vaccRequest.send(true);
        }
    }

    /**
     * Returns the reminders joined to items whose custom_type equals type, whose _type equals
     * category, and whose owner is customerId or unset. On a query error it logs and returns what
     * was read so far, never null.
     */
    private List<Reminder> queryAlerts(String customerId, String category, int type) {
        StringBuffer sql = new StringBuffer();
        sql.append("select alert.");
        sql.append("_id");
        sql.append(", alert.");
        sql.append("alert_date");
        sql.append(", alert.");
        sql.append("alert_des");
        sql.append(", alert.");
        sql.append("event_id");
        sql.append(", alert.");
        sql.append("exe_times");
        sql.append(", alert.");
        sql.append("remind_id");
        sql.append(", alert.");
        sql.append("calendar_id");
        sql.append(", alert.");
        sql.append("_title");
        sql.append(" from ");
        sql.append("calendar_alert");
        sql.append(" alert");
        sql.append(", ");
        sql.append("calendar_item");
        sql.append(" v");
        sql.append(" where alert.");
        sql.append("calendar_id");
        sql.append("=v.");
        sql.append("_id");
        sql.append(" and v.");
        sql.append("custom_type");
        sql.append("=? and ");
        sql.append("_type");
        sql.append("=? ");
        sql.append("and (v.");
        sql.append("owner");
        sql.append("=? or v.");
        sql.append("owner");
        sql.append(" IS NULL)");

        final List<Reminder> result = new ArrayList<Reminder>();
        Cursor cur = null;
        try {
            // The arguments follow placeholder order: type for custom_type, category for _type,
            // customerId for owner.
            cur = database.rawQuery(sql.toString(), new String[] {
                    String.valueOf(type), category, customerId });

            while (cur != null && cur.moveToNext()) {
                result.add(database.alertFromCursor(cur));
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getAlerts ERROR:" + e.getMessage());
        } finally {
            database.closeCursor(cur);
        }
        return result;
    }

    /**
     * Listeners are kept in a plain ArrayList with no locking, and adding the same listener twice
     * makes it be called twice.
     */
    public void addListener(AlertListener listener) {
        listeners.add(listener);
    }

    /**
     * Copies the child's stored reminders for category and type into the device calendar in one
     * batch. Returns true when applyBatch returns results, and in that case sets the
     * VaccinationPrefs flag for type 0 or 1; other types set no flag.
     */
    public boolean insertCalendarEvents(UserAccount2.ChildItem currentUser, String category, int type) {
        List<Reminder> alerts = queryAlerts(currentUser.getItemId(), category, type);

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Reminder alert : alerts) {
            String memo = alert.getMemo();
            // Placeholders left in the memo by the scheduler are filled here: ${name} with the
            // child's name and ${title} with the tag that fillAlert copied from the item title.
            memo = memo.replace("${name}", currentUser.getName()).replace("${title}", alert.getTag());
            Calendar startTime = Calendar.getInstance();
            // Each event spans 8:00 to 12:00 on the reminder's date, parsed as yyyy-MM-dd, in the
            // default time zone; the same Calendar is moved to 12:00 to get the end.
            startTime.setTime(TimeUtils.parseDate(alert.getDate(), "yyyy-MM-dd"));
            startTime.set(Calendar.HOUR_OF_DAY, 8);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            long startMillis = startTime.getTimeInMillis();
            startTime.set(Calendar.HOUR_OF_DAY, 12);
            long endMillis = startTime.getTimeInMillis();

            ContentProviderOperation ev = CalendarUtils.buildEventInsert(
                    WinCRMApp.getAppContext().getApplicationContext(), alert.getTag(), memo, startMillis, endMillis);
            ops.add(ev);
        }
        ContentProviderResult[] results = CalendarUtils.applyBatch(
                WinCRMApp.getAppContext().getApplicationContext(), ops);
        boolean success = false;
        if (results != null) {
            success = true;
            int count = ops.size();
            for (int i = 0; i < count; i++) {
                Reminder alert = alerts.get(i);
                // Results are matched to reminders by index, one per operation. The id at the end
                // of each inserted event's URI is kept in endMillis and saved.
                alert.setEndMillis(Long.parseLong(results[i].uri.getLastPathSegment()));
                database.updateCalendarAlert(alert);
            }
        }
        if (success) {
            if (type == 0) {
                VaccinationPrefs.setAddedFreeVaccToSys(true);
            } else if (type == 1) {
                VaccinationPrefs.setAdded7VaccToSys(true);
            }
        }
        return success;
    }

    /**
     * Calls onChanged on every listener in registration order. A listener that adds or removes
     * listeners inside the callback can make the loop throw ConcurrentModificationException.
     */
    public void notifyListeners() {
        for (AlertListener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Removes only the first matching entry, so a listener added twice stays registered once.
     */
    public void removeListener(AlertListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the distinct _info values of items with custom_type 0 and _type "4accine". The
     * HashSet drops duplicates and gives no order, and a query error is logged and yields whatever
     * was read.
     */
    public Collection<String> loadFreeVaccineNames() {
        String[] columns = new String[] { "_info" };
        String[] selectionArgs = new String[] { Integer.toString(0), "4accine" };

        Set<String> titles = new HashSet<String>();
        Cursor cur = null;
        try {
            cur = database.query("calendar_item", columns, "custom_type=? and _type=?",
                            selectionArgs, null, null);
            while (cur != null && cur.moveToNext()) {
                String title = cur.getString(cur.getColumnIndex("_info"));
                titles.add(title);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, "getAllFreeVaccNames ERROR:" + e.getMessage());
        } finally {
            database.closeCursor(cur);
        }
        return titles;
    }
}
