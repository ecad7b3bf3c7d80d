/*
 * Builds a child's vaccine dose schedule in two steps. startScheduling runs on a background
 * thread, takes the first child of the current user, and works out the child's age in months and a
 * first dose window. It reports the window through onRangeReady, or reports onUserLoaded(false).
 * The caller then passes a window to setScheduleRange, which saves one calendar item per dose,
 * each with two reminders, through CalendarAlertManager.fillAlert. setScheduleRange relies on
 * owner, currentUser and ageInMonths set by startScheduling, so the two must be called in that
 * order.
 */
package net.zenvotro.wincrm.frame.calendar.vaccine;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zenvotro.component.common.ScheduleDao;
import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.component.protocol.datamodle.Reminder;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class VaccineReminderScheduler {

    public interface ScheduleCallback {
        void onUserLoaded(boolean success);
        void onRangeReady(Calendar start, Calendar end);

        void onLoading();
    }

    private ScheduleCallback callback;
    private Context context;

    private int ageInMonths;
    private UserAccount2.ChildItem currentUser;

    private ScheduleDao dataStore;
    private CalendarAlertManager alertManager;

    private Calendar startDate;
    private Calendar endDate;
    private String owner;

    private String toChineseNumeral(int index) {
        switch (index) {
            case 1:
                return "一";
            case 2:
                return "二";
            case 3:
                return "三";
            case 4:
                return "四";
            default:
                return "";
        }
    }

    /**
     * Saves dose 1 for the chosen window, then later doses by age. start refers to startDate
     * itself, so the adds are cumulative and move startDate: at 3 to 6 months, doses 2 and 3 begin
     * 1 and 2 months after the window start; at 7 to 11 months, 2 and 5 months after. At 2 months
     * or younger, doses 2, 3 and 4 fall 4, 5 and 12 months after birth. At 3 to 6 months, dose 4
     * also falls 12 months after birth. At 12 to 23 months only dose 2 is added, 3 months on, and
     * older children get dose 1 alone.
     */
    private void scheduleDoses() {
        Calendar start = startDate;
        Calendar end = endDate;
        addDoseEvents(start, end, 1);

        if (ageInMonths <= 2) {
            start = getBirthCalendar();
            start.add(Calendar.MONTH, 4);
            scheduleDose(start, 2);

            start = getBirthCalendar();
            start.add(Calendar.MONTH, 5);
            scheduleDose(start, 3);

            start = getBirthCalendar();
            start.add(Calendar.MONTH, 12);
            scheduleDose(start, 4);
        } else if (ageInMonths <= 6) {
            start.add(Calendar.MONTH, 1);
            scheduleDose(start, 2);

            start.add(Calendar.MONTH, 1);
            scheduleDose(start, 3);

            start = getBirthCalendar();
            start.add(Calendar.MONTH, 12);
            scheduleDose(start, 4);
        } else if (ageInMonths <= 11) {
            start.add(Calendar.MONTH, 2);
            scheduleDose(start, 2);

            start.add(Calendar.MONTH, 3);
            scheduleDose(start, 3);
        } else if (ageInMonths <= 23) {
            start.add(Calendar.MONTH, 3);
            scheduleDose(start, 2);
        }
    }

    /**
     * The dose window is one month minus a day from the start; for example, a window starting on
     * the 10th ends on the 9th of the next month.
     */
    private void scheduleDose(Calendar from, int doseIndex) {
        Calendar end = TimeUtils.copyCalendar(from);
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);

        addDoseEvents(from, end, doseIndex);
    }

    /**
     * Saves one item for the window, with the owner as its id and the child's id as its owner,
     * then two reminders through fillAlert: one on the window start and one 15 days later. start
     * is copied before the 15-day shift so the caller's Calendar stays put, which scheduleDoses
     * relies on as it keeps adding months to it. The memos keep ${name} and ${title} for
     * insertCalendarEvents to fill.
     */
    private void addDoseEvents(Calendar start, Calendar end, int doseIndex) {
        Activity3 event = new Activity3();
        event.setOwner(currentUser.getItemId());
        event.setEndDate(TimeUtils.formatDate(end.getTime()));
        event.setStartDate(TimeUtils.formatDate(start.getTime()));
        event.setId(owner);
        if (AppContext.isEnglish()) {
            // The title is the base label plus the dose ordinal; indexes outside 1 to 4 add
            // nothing.
            event.setTitle(context.getString(R.string.calendar_vacc_7_2) + toEnglishOrdinal(doseIndex));
        } else {
            event.setTitle(context.getString(R.string.calendar_vacc_7_2) + context.getString(R.string.calendar_injection_num, toChineseNumeral(doseIndex)));
        }
        event.setRuleType(1);
        event.setCategory("4accine");
        event.setInfo(context.getString(R.string.calendar_vacc_7_2));
        dataStore.saveCalendarItem(event);

        String dateText = TimeUtils.formatDate(start.getTime());
        String firstTips = context.getString(R.string.calendar_vacc_first_tips, "${name}", "${title}");
        Reminder firstAlert = new Reminder();
        firstAlert.setDate(dateText);
        firstAlert.setMemo(firstTips);
        alertManager.fillAlert(event, firstAlert);

        // The second reminder comes 15 days after the start of the dose window.
        start = TimeUtils.copyCalendar(start);
        start.add(Calendar.DAY_OF_MONTH, 15);
        String secondDate = TimeUtils.formatDate(start.getTime());
        String secondTips = context.getString(R.string.calendar_vacc_second_tips, "${name}", "${title}");
        Reminder secondAlert = new Reminder();
        secondAlert.setDate(secondDate);
        secondAlert.setMemo(secondTips);
        alertManager.fillAlert(event, secondAlert);
    }

    private String toEnglishOrdinal(int index) {
        switch (index) {
            case 1:
                return "First";
            case 2:
                return "Second";
            case 3:
                return "Third";
            case 4:
                return "Fourth";
            default:
                return "";
        }
    }

    /**
     * Returns a new Calendar on each call, so callers can add months without moving the birth date
     * used by later doses.
     */
    private Calendar getBirthCalendar() {
        Date birthDate = TimeUtils.parseDate(currentUser.getBirthday(), "yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);
        return cal;
    }

    private void computeAgeInMonths() {
        GrowthRecordManager mgr = GrowthRecordManager.getInstance();
        ageInMonths = mgr.getMonthAge(currentUser.getBirthday(), -1);
    }

    public VaccineReminderScheduler(Context context,
                                    ScheduleCallback callback) {
        this.context = context;
        this.callback = callback;
        this.dataStore = ScheduleDao.getInstance();
        this.alertManager = CalendarAlertManager.getInstance();
    }

    public void startScheduling(String owner) {
        this.owner = owner;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                callback.onLoading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                UserManager um = UserManager.getInstance(context);
                if (um.getCurrentUser() != null) {
                    UserAccount2 current = um.getUserToken();
                    if (current != null) {
                        List<UserAccount2.ChildItem> children = current.getItems();
                        if (children != null && !children.isEmpty()) {
                            currentUser = children.get(0);
                        }
                    }
                }

                // When no child was found on this run or an earlier one, failure is returned.
                if (currentUser == null) {
                    return false;
                }

                Calendar start, end;
                computeAgeInMonths();
                // For children 2 months old or younger, a one-month window starts 3 months after
                // birth. Older children get a window from today; for example, starting on the 10th
                // it ends on the 9th of the next month.
                if (ageInMonths <= 2) {
                    start = getBirthCalendar();
                    start = TimeUtils.copyCalendar(start);
                    start.add(Calendar.MONTH, 3);
                    startDate = start;
                    end = TimeUtils.copyCalendar(start);
                    end.add(Calendar.MONTH, 1);
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = end;
                } else {
                    start = Calendar.getInstance();
                    startDate = TimeUtils.copyCalendar(start);
                    start.add(Calendar.MONTH, 1);
                    start.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = TimeUtils.copyCalendar(start);
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    callback.onUserLoaded(false);
                    return;
                }
                callback.onRangeReady(startDate, endDate);
            }
        }.execute();
    }

    /**
     * The Calendars passed in are stored and moved by scheduleDoses. After the items are saved, an
     * entry for owner is written to DownloadDatabase.
     */
    public void setScheduleRange(Calendar start, Calendar end) {
        this.startDate = start;
        this.endDate = end;
        scheduleDoses();
        DownloadDatabase downloadDatabase = DownloadDatabase.getInstance(context);
        ErrorInfo info = new ErrorInfo("vaccine", "疫苗", 1);
        downloadDatabase.saveVotes(owner, 0L, Arrays.asList(info), 1);
    }
}
