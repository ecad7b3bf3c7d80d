/*
 * Builds a Monday-first month grid of six rows of seven inflated day views, then fills each cell
 * with a date and a set of state flags. The rows are created once. updateDays walks from the
 * Monday on or before the 1st to the Sunday on or after the month's last day, and hides the rows
 * after the one holding that Sunday. The setters for log dates, vaccine dates and the selected day
 * replace state and refill the grid. getDayFlags compares each cell with those lists, today, the
 * selection, weekends and the displayed month, and touches on every cell go to the listener given
 * at construction.
 */
package net.zenvotro.component.widget.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.util.TimeUtils;

public class MonthGridView extends LinearLayout {

    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * Holds the caller's Calendar reference; the range helpers move a TimeUtils copy, never this
     * object.
     */
    private Calendar month = null;
    private WinCalendarView.SelectedDate selectedDay;
    /**
     * Filled from the constructor's date argument; the matching cell gets the TODAY flag.
     */
    private WinCalendarView.SelectedDate today;
    /**
     * Entries match only when they equal formatDate output exactly, with zero-padded month and
     * day.
     */
    private List<String> logDates = null;
    private List<String> vaccineDates = null;
    /**
     * Set as a side effect of getStartCalendar and getEndCalendar, so both hold values once the
     * constructor's first updateDays has run.
     */
    private String startDate;
    private String endDate;
    private DayTouchListener dayTouchListener = null;

    public static interface DayTouchListener {
        boolean onDayTouch(View dayView, MotionEvent motionEvent);
    }

    private LinearLayout createRow(int orientation, int layoutW, int layoutH) {
        LinearLayout weekRow = new LinearLayout(context);
        weekRow.setLayoutParams(new LinearLayout.LayoutParams(layoutW, layoutH));
        weekRow.setOrientation(orientation);
        return weekRow;
    }

    public MonthGridView(Context context, Calendar calendar, WinCalendarView.SelectedDate selectedDate, DayTouchListener listener) {
        super(context);
        this.context = context;
        month = calendar;
        today = selectedDate;
        dayTouchListener = listener;
        logDates = new ArrayList<String>();
        vaccineDates = new ArrayList<String>();
        // Must come after the lists are created, because updateDays reaches getDayFlags, which
        // reads them.
        init();
    }

    private void init() {
        inflater = LayoutInflater.from(context);
        this.setOrientation(VERTICAL);

        LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(containerParams);

        // A zero width with weight 1 makes the seven cells share the row width equally.
        LinearLayout.LayoutParams dayItemParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
        dayItemParams.setMargins(7, 7, 7, 7);

        // Six rows cover the longest case: a 31-day month whose 1st is a Sunday has one day in row
        // one, 28 in rows two to five and 2 in row six.
        for (int w = 1; w <= 6; w++) {
            // The 35-pixel height is only initial; setGridWidth replaces it.
            LinearLayout weekRow = createRow(LinearLayout.HORIZONTAL, LayoutParams.MATCH_PARENT, 35);
            // Rows are appended in order, so child index w is week w in updateDays and
            // setGridWidth.
            this.addView(weekRow, getChildCount());
            for (int d = 1; d <= 7; d++) {
                weekRow.addView(getDayItem(), dayItemParams);
            }
        }
        updateDays();
    }

    /**
     * Month is 1-based; month 3 and day 7 produce the suffix "-03-07".
     */
    private String formatDate(int year, int month, int day) {
        return year + "-" + ((month >= 10) ? month : ("0" + month)) + "-" + ((day >= 10) ? day : ("0" + day));
    }

    private void updateDays() {
        boolean isLast = false;
        Calendar currentDay = getStartCalendar();
        Calendar lastDay = getEndCalendar();

        int lastYear = lastDay.get(Calendar.YEAR);
        int lastMonth = lastDay.get(Calendar.MONTH) + 1;
        int lastDayOfMonth = lastDay.get(Calendar.DAY_OF_MONTH);

        for (int w = 0; w < 6; w++) {
            LinearLayout weekRow = (LinearLayout) this.getChildAt(w);
            // Rows hidden by an earlier, shorter month must be shown again before refilling.
            weekRow.setVisibility(View.VISIBLE);
            for (int d = 0; d < 7; d++) {
                WinCalendarDayView dayItem = (WinCalendarDayView) weekRow.getChildAt(d);

                int year = currentDay.get(Calendar.YEAR);
                int month = currentDay.get(Calendar.MONTH) + 1;
                int day = currentDay.get(Calendar.DAY_OF_MONTH);

                dayItem.setDate(year, month, day);
                // The flags use this cell's weekday, read before currentDay moves to the next day.
                dayItem.setFlag(getDayFlags(dayItem, year, month, day, currentDay.get(Calendar.DAY_OF_WEEK)));

                // Stops at the Sunday from getEndCalendar; isLast then ends the outer loop as
                // well.
                if (year == lastYear && month == lastMonth && day == lastDayOfMonth) {
                    isLast = true;
                    break;
                }

                // Calendar.add rolls over month and year ends, so a grid can run into the next
                // year.
                currentDay.add(Calendar.DATE, 1);
            }

            if (isLast) {
                // Hide the week rows that are not needed for this month
                for (w++; w < 6; w++) {
                    weekRow = (LinearLayout) this.getChildAt(w);
                    weekRow.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    private WinCalendarDayView getDayItem() {
        // The inflated layout's root must be a WinCalendarDayView, or this cast fails.
        WinCalendarDayView dayItem = (WinCalendarDayView) inflater.inflate(R.layout.component_wgt_cldr_day_layout, null);
        dayItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener's return value decides whether the touch is consumed.
                return dayTouchListener.onDayTouch(v, event);
            }
        });
        return dayItem;
    }

    /**
     * Moves a copy to the month's last day, then forward to the Sunday that closes its week. For
     * example, a last day on Wednesday gets 4 days added. It also records endDate.
     */
    private Calendar getEndCalendar() {
        Calendar lastDayOfMonth = TimeUtils.copyCalendar(this.month);

        lastDayOfMonth.set(Calendar.DATE, lastDayOfMonth.getActualMaximum(Calendar.DATE));
        lastDayOfMonth.setFirstDayOfWeek(Calendar.MONDAY);

        int dayOfWeek = lastDayOfMonth.get(Calendar.DAY_OF_WEEK);
        int addDays = 0;

        switch (dayOfWeek) {
            case Calendar.MONDAY:
                addDays = 6;
                break;
            case Calendar.TUESDAY:
                addDays = 5;
                break;
            case Calendar.WEDNESDAY:
                addDays = 4;
                break;
            case Calendar.THURSDAY:
                addDays = 3;
                break;
            case Calendar.FRIDAY:
                addDays = 2;
                break;
            case Calendar.SATURDAY:
                addDays = 1;
                break;
            case Calendar.SUNDAY:
                addDays = 0;
                break;
        }

        lastDayOfMonth.add(Calendar.DATE, addDays);
        endDate = TimeUtils.formatDate(lastDayOfMonth.getTimeInMillis());

        return lastDayOfMonth;
    }

    private Calendar getStartCalendar() {
        Calendar firstDayOfMonth = TimeUtils.copyCalendar(this.month);
        firstDayOfMonth.set(Calendar.DATE, 1);
        firstDayOfMonth.setFirstDayOfWeek(Calendar.MONDAY);

        int dayOfWeek = firstDayOfMonth.get(Calendar.DAY_OF_WEEK);
        // Calendar.MONDAY is 2, so dayOfWeek - 2 counts back to Monday, for example Thursday (5)
        // gives 3. Sunday (1) would give -1, so it is set to 6.
        int subDays = (dayOfWeek == Calendar.SUNDAY) ? 6 : dayOfWeek - 2;

        // A negative amount moves back, possibly into the previous month or year.
        firstDayOfMonth.add(Calendar.DATE, -subDays);
        startDate = TimeUtils.formatDate(firstDayOfMonth.getTimeInMillis());

        return firstDayOfMonth;
    }

    /**
     * Makes cells square. Width 700 gives rows 100 pixels high, and integer division drops any
     * remainder. The cast relies on the LinearLayout params set in init.
     */
    public void setGridWidth(int width) {
        int dayH = width / 7;

        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) getLayoutParams();
        containerParams.width = width;
        setLayoutParams(containerParams);

        // Hidden rows are resized too, so they already fit when a later month shows them.
        for (int w = 0; w < 6; w++) {
            LinearLayout weekRow = (LinearLayout) this.getChildAt(w);
            LinearLayout.LayoutParams weekRowParams = (LinearLayout.LayoutParams) weekRow.getLayoutParams();
            weekRowParams.height = dayH;
            weekRow.setLayoutParams(weekRowParams);
        }
    }

    /**
     * Flags accumulate, so one cell can be LOG, VACCINE, TODAY, SELECTED and WEEKEND together.
     * Cells in the displayed month get neither PREMONTH nor NEXTMONTH.
     */
    public WinCalendarDayView.DayState[] getDayFlags(WinCalendarDayView dayItem, int year, int month, int date, int dayOfWeek) {
        String currentDate = formatDate(year, month, date);
        List<WinCalendarDayView.DayState> flags = new ArrayList<WinCalendarDayView.DayState>();

        if (logDates.contains(currentDate)) {
            flags.add(WinCalendarDayView.DayState.LOG);
        }

        if (vaccineDates.contains(currentDate)) {
            flags.add(WinCalendarDayView.DayState.VACCINE);
        }

        if (today != null) {
            if (year == today.year && month == today.month && date == today.day) {
                flags.add(WinCalendarDayView.DayState.TODAY);
            }
        }

        if (selectedDay != null) {
            if (year == selectedDay.year && month == selectedDay.month && date == selectedDay.day) {
                flags.add(WinCalendarDayView.DayState.SELECTED);
            }
        }

        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            flags.add(WinCalendarDayView.DayState.WEEKEND);
        }

        // Within the same year, months are compared. Otherwise the year alone decides, so leading
        // December days before a January grid get PREMONTH.
        if (this.month.get(Calendar.YEAR) == year) {
            if (month > (this.month.get(Calendar.MONTH) + 1)) {
                flags.add(WinCalendarDayView.DayState.NEXTMONTH);
            } else if (month < (this.month.get(Calendar.MONTH) + 1)) {
                flags.add(WinCalendarDayView.DayState.PREMONTH);
            }
        } else if (this.month.get(Calendar.YEAR) > year) {
            flags.add(WinCalendarDayView.DayState.PREMONTH);
        } else {
            flags.add(WinCalendarDayView.DayState.NEXTMONTH);
        }

        return flags.toArray(new WinCalendarDayView.DayState[flags.size()]);
    }

    public Calendar getCalendar() {
        return this.month;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getSelectedDay() {
        // Returns null when no day is selected, otherwise the same padded string that getDayFlags
        // compares.
        return (selectedDay != null) ? formatDate(selectedDay.year, selectedDay.month, selectedDay.day) : null;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * A null collection just empties the list. Elements are copied into this view's own list, then
     * the grid is refilled at once.
     */
    public void setLogDates(Collection<String> dates) {
        logDates.clear();

        if (dates != null) {
            logDates.addAll(dates);
        }

        updateDays();
    }

    /**
     * A selection is kept only if the grid shows it: the displayed month, the leading days of the
     * previous month, or the trailing days of the next. Otherwise it is cleared before refilling.
     * A null argument clears the field without a refill, so an old SELECTED flag stays until the
     * next updateDays.
     */
    public void setSelectedDay(WinCalendarView.SelectedDate selectedDate) {
        selectedDay = selectedDate;

        if (selectedDay != null) {
            if (this.month.get(Calendar.YEAR) == selectedDay.year && (this.month.get(Calendar.MONTH) + 1) == selectedDay.month) {
                updateDays();
            } else {
                Calendar firstCal = getStartCalendar();

                // If the month starts on Thursday, the grid starts three days earlier. Only
                // previous-month days from that Monday onward count as visible.
                if (firstCal.get(Calendar.YEAR) == selectedDay.year && (firstCal.get(Calendar.MONTH) + 1) == selectedDay.month && selectedDay.day >= firstCal.get(Calendar.DATE)) {
                    updateDays();
                } else {
                    Calendar lastCal = getEndCalendar();

                    if (lastCal.get(Calendar.YEAR) == selectedDay.year && (lastCal.get(Calendar.MONTH) + 1) == selectedDay.month && selectedDay.day <= lastCal.get(Calendar.DATE)) {
                        updateDays();
                    } else {
                        selectedDay = null;
                        updateDays();
                    }
                }
            }
        }
    }

    /**
     * Same rules as setLogDates: null empties the list, then the grid is refilled.
     */
    public void setVaccineDates(Collection<String> dates) {
        vaccineDates.clear();

        if (dates != null) {
            vaccineDates.addAll(dates);
        }

        updateDays();
    }
}
