/*
 * Shows one month as a grid of day cells, under a header row (previous button, title, next button)
 * and a row of week names. init builds every view once and then fills it through updateTitle and
 * refreshDays. Each month change goes through changeMonth, which moves the shared calendar,
 * redraws and notifies the change listener. This covers the buttons, a horizontal swipe and a
 * click on a cell from a neighbouring month. refreshDays fills cells from the Monday on or before
 * the 1st to the Sunday on or after the last day, flags each cell and hides the rows it does not
 * use.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.zenvotro.component.widget.CalendarDayView.DayFlag;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;

public class WinCalendarView extends LinearLayout implements View.OnClickListener {

    private static final int titleColor = Color.parseColor("#333333");

    private static final int textColor = Color.parseColor("#333333");

    private static final int prevIconRes = R.drawable.component_ic_cldr_pre_small;

    private static final int nextIconRes = R.drawable.component_ic_cldr_next_small;

    private Context context;

    /**
     * The displayed month. month is 1-based, unlike Calendar.MONTH.
     */
    private int year;
    private int month;
    /**
     * Today's date, captured once in init and not updated afterwards.
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;
    /**
     * The selected day, 1-based. All three are 0 when nothing is selected or the selection is not
     * in the shown grid.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Keys must match formatDate output, zero-padded year-month-day, or contains() in getDayFlags
     * never matches.
     */
    private Set<String> logDates;
    private Set<String> vaccineDates;

    /**
     * Given in dp and converted to pixels in init; weekRowHeight is converted the same way.
     */
    private int buttonSize = 40;
    /**
     * Stays 0 until onWindowFocusChanged computes it from the measured width.
     */
    private int dayCellSize = 0;
    private int titleTextSize = 16;
    private int weekTextSize = 14;
    private int weekRowHeight = 30;

    /**
     * Set once the cell size is computed.
     */
    private boolean measured = false;

    private LayoutParams weekParams;
    private LinearLayout weeksContainer;
    private TextView titleView;
    /**
     * Holds the displayed month; changeMonth moves it, and getStartCalendar and getEndCalendar
     * work on clones of it.
     */
    private Calendar calendar;

    private int firstDayOfWeek = Calendar.MONDAY;

    private OnCalendarChangeListener calendarListener;
    private OnDayClickedListener dayClickListener;
    /**
     * When false, day cells ignore clicks, but the month buttons and swipes still work.
     */
    private boolean needClick = true;
    /**
     * Set as a side effect of getStartCalendar and getEndCalendar during each refreshDays.
     */
    private String startDate;
    private String endDate;

    public WinCalendarView(Context context) {
        this(context, null);
    }

    public WinCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private ImageView createIconView(int resId, int viewId) {
        // Integer division comes first, so a 120 px button gives a 120 / 3 * 2 = 80 px icon.
        LayoutParams params = new LayoutParams(buttonSize / 3 * 2, buttonSize / 3 * 2);

        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(resId);
        iconView.setLayoutParams(params);
        iconView.setId(viewId);
        iconView.setOnClickListener(this);

        return iconView;
    }

    private LinearLayout createRow(int orientation, int width, int height) {

        LinearLayout.LayoutParams lp = new LayoutParams(width, height);

        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(lp);
        row.setOrientation(orientation);
        row.setGravity(Gravity.CENTER_VERTICAL);

        return row;
    }

    private TextView createWeekLabel(String week) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setText(week);
        label.setTextColor(textColor);
        label.setTextSize(weekTextSize);
        return label;
    }

    /**
     * Each addView at getChildCount appends, so the vertical order is header, week names, then the
     * weeks container. Six rows of seven cells are enough for any month. The rows are created with
     * dayCellSize still 0 and are resized in onWindowFocusChanged.
     */
    private void buildGrid() {
        buildHeader();
        buildWeekNames();

        weeksContainer = createRow(LinearLayout.VERTICAL, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        this.addView(weeksContainer, getChildCount());

        // One LayoutParams object with weight 1 is shared by all cells, so each row splits into
        // seven equal columns.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(4, 4, 4, 4);

        for (int weekIdx = 1; weekIdx <= 6; weekIdx++) {

            LinearLayout weekLayout = createRow(LinearLayout.HORIZONTAL, LayoutParams.MATCH_PARENT,
                    dayCellSize);

            weeksContainer.addView(weekLayout, weeksContainer.getChildCount());

            for (int dayIdx = 1; dayIdx <= 7; dayIdx++) {
                CalendarDayView dayView = getDayItem();

                weekLayout.addView(dayView, lp);
            }
        }
    }

    private void buildHeader() {
        LinearLayout header = createRow(LinearLayout.HORIZONTAL, LayoutParams.MATCH_PARENT,
                buttonSize);

        ImageView preIconBtn = createIconView(prevIconRes, R.id.calendar_pre_btn);
        header.addView(preIconBtn, 0);

        titleView = new TextView(context);
        titleView.setLayoutParams(weekParams);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(titleTextSize);
        header.addView(titleView, 1);

        ImageView nextIconBtn = createIconView(nextIconRes, R.id.calendar_next_btn);
        header.addView(nextIconBtn, 2);

        this.addView(header, getChildCount());
    }

    private void buildWeekNames() {
        // One equal-width label per array entry. The array order has to match the Monday-first
        // grid, because nothing here reorders it.
        String[] weekNames = context.getResources().getStringArray(R.array.week_name);

        LinearLayout weekNamesRow = createRow(LinearLayout.HORIZONTAL, LayoutParams.MATCH_PARENT,
                weekRowHeight);

        for (String weekName : weekNames) {
            TextView label = createWeekLabel(weekName);
            weekNamesRow.addView(label, weekParams);
        }

        this.addView(weekNamesRow, getChildCount());
    }

    /**
     * refreshDays runs before the listener, so the startDate and endDate it passes already
     * describe the new grid. Calendar.add rolls the year, so month 12 plus 1 gives month 1 of the
     * next year.
     */
    private void changeMonth(int distance) {
        calendar.add(Calendar.MONTH, distance);
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);

        updateTitle();
        refreshDays();

        if (calendarListener != null) {
            calendarListener.onDateRangeChanged(startDate, endDate);
            calendarListener.onMonthChanged(year + "-" + month);
        }
    }

    /**
     * Pads month and day to two digits: month 3 and day 5 give "...-03-05".
     */
    private String formatDate(int year, int month, int day) {
        StringBuilder sb = new StringBuilder();
        sb.append(year)
          .append("-")
          .append(month >= 10 ? month : "0" + month)
          .append("-")
          .append(day >= 10 ? day : "0" + day);
        return sb.toString();
    }

    private Calendar getStartCalendar() {
        // The clone keeps this.calendar unchanged, and clear() drops the time fields before the
        // date is rebuilt.
        Calendar calendar = (Calendar)this.calendar.clone();

        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);

        calendar.setFirstDayOfWeek(firstDayOfWeek);

        // With Monday first, a 1st that falls on Wednesday (4) gives 4 - 2 = 2, so the grid starts
        // two days earlier. A Sunday (1) gives -1, so it starts six days earlier on the previous
        // Monday.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
        calendar.add(Calendar.DATE, -(offset < 0 ? 6 : offset));

        startDate = TimeUtils.formatDate(calendar.getTimeInMillis());
        return calendar;
    }

    /**
     * Starts from the last day of the displayed month and moves forward to the following Sunday. A
     * Thursday adds 3 days; a Sunday falls to the default and adds 0.
     */
    private Calendar getEndCalendar() {
        Calendar calendar = (Calendar)this.calendar.clone();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        calendar.setFirstDayOfWeek(firstDayOfWeek);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        int offset = 0;
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                offset = 6;
                break;

            case Calendar.TUESDAY:
                offset = 5;
                break;

            case Calendar.WEDNESDAY:
                offset = 4;
                break;

            case Calendar.THURSDAY:
                offset = 3;
                break;

            case Calendar.FRIDAY:
                offset = 2;
                break;

            case Calendar.SATURDAY:
                offset = 1;
                break;

            default:
                break;
        }
        calendar.add(Calendar.DAY_OF_MONTH, offset);

        endDate = TimeUtils.formatDate(calendar.getTimeInMillis());
        return calendar;
    }

    /**
     * Walks one day at a time from the grid start and writes date and flags into each cell until
     * it reaches the end date. The start-to-end span is whole weeks, so it takes four to six rows.
     */
    public void refreshDays() {

        Calendar startDayCal = getStartCalendar();

        Calendar endDayCal = getEndCalendar();

        int endDayYear = endDayCal.get(Calendar.YEAR);
        int endDayMonth = endDayCal.get(Calendar.MONTH) + 1;
        int endDayOfMonth = endDayCal.get(Calendar.DAY_OF_MONTH);

        boolean selectedDayFound = false;
        boolean endDayFound = false;

        for (int weekIdx = 0; weekIdx < 6; weekIdx++) {
            LinearLayout weekLayout = (LinearLayout)weeksContainer.getChildAt(weekIdx);
            weekLayout.setVisibility(View.VISIBLE);

            for (int dayIdx = 0; dayIdx < 7; dayIdx++) {
                CalendarDayView dayView = (CalendarDayView)weekLayout.getChildAt(dayIdx);

                int nowYear = startDayCal.get(Calendar.YEAR);
                int nowMonth = startDayCal.get(Calendar.MONTH) + 1;
                int nowDay = startDayCal.get(Calendar.DAY_OF_MONTH);

                dayView.setDate(nowYear, nowMonth, nowDay);
                DayFlag[] dayFlags = getDayFlags(dayView, nowYear, nowMonth, nowDay, startDayCal.get(Calendar.DAY_OF_WEEK));
                dayView.setFlag(dayFlags);

                if (nowYear == selectedYear && nowMonth == selectedMonth && nowDay == selectedDay) {
                    selectedDayFound = true;
                }

                // Stops at the end date. The remaining cells of this row are not touched, but the
                // span always ends on a Sunday, which is the last column.
                if (nowYear == endDayYear && nowMonth == endDayMonth
                        && nowDay == endDayOfMonth) {
                    endDayFound = true;
                    break;
                } else {
                    startDayCal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            if (endDayFound) {
                // 隐藏最后一天之后的所有行
                for (int idx = weekIdx + 1; idx < 6; idx++) {
                    LinearLayout next = (LinearLayout)weeksContainer.getChildAt(idx);
                    next.setVisibility(View.GONE);
                }
                break;
            }
        }

        // Drops a selection that lies outside the shown grid, so getSelectedDay returns null after
        // paging away from it.
        if (!selectedDayFound) {
            selectedDay = selectedMonth = selectedYear = 0;
        }
    }

    /**
     * Builds the cell's flags by checking the date against the log and vaccine sets, today, the
     * selection and the day of week. It then compares the date with the displayed month to mark
     * cells from the next or previous month.
     */
    public DayFlag[] getDayFlags(CalendarDayView dayView, int year, int month, int day, int weekDay) {
        String nowDatestr = formatDate(year, month, day);
        List<DayFlag> flags = new ArrayList<>();
        if (logDates.contains(nowDatestr)) {
            flags.add(DayFlag.LOG);
        }

        if (vaccineDates.contains(nowDatestr)) {
            flags.add(DayFlag.VACCINE);
        }

        if (year == todayYear && month == todayMonth && day == todayDay) {
            flags.add(DayFlag.TODAY);
        }

        if (year == selectedYear && month == selectedMonth && day == selectedDay) {
            flags.add(DayFlag.SELECTED);
        }

        // Calendar.DAY_OF_WEEK values: 1 is Sunday, 7 is Saturday.
        if (weekDay == 1 || weekDay == 7) {
            flags.add(DayFlag.WEEKEND);
        }

        if (year > this.year || (year == this.year && month > this.month)) {
            flags.add(DayFlag.NEXTMONTH);
        } else if (year < this.year || (year == this.year && month < this.month)) {
            flags.add(DayFlag.PREMONTH);
        }

        return flags.toArray(new DayFlag[flags.size()]);
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Returns null unless all three parts are positive, which matches the zeroing in refreshDays.
     */
    public String getSelectedDay() {
        if (selectedYear > 0 && selectedMonth > 0 && selectedDay > 0) {
            return formatDate(selectedYear, selectedMonth, selectedDay);
        } else {
            return null;
        }
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * weekParams must exist before buildGrid, because the header and week-name rows use it.
     * buildGrid must also run before updateTitle and refreshDays, since they need titleView and
     * weeksContainer.
     */
    private void init(Context context) {
        this.context = context;
        weekParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        this.setOrientation(VERTICAL);

        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setFirstDayOfWeek(firstDayOfWeek);

        year = calendar.get(Calendar.YEAR);
        todayYear = year;
        month = calendar.get(Calendar.MONTH) + 1;
        todayMonth = month;
        todayDay = calendar.get(Calendar.DATE);

        logDates = new HashSet<>(30);
        vaccineDates = new HashSet<>(5);

        buttonSize = ScreenUtils.dpToPx(this.context, buttonSize);
        weekRowHeight = ScreenUtils.dpToPx(this.context, weekRowHeight);

        buildGrid();
        updateTitle();
        refreshDays();
    }

    /**
     * X position of the last ACTION_DOWN, compared on release to detect a swipe.
     */
    private float touchDownX;

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.calendar_pre_btn) {
            changeMonth(-1);
        } else if (id == R.id.calendar_next_btn) {
            changeMonth(1);
        } else if (needClick){
            if (view instanceof CalendarDayView) {
                CalendarDayView dayView = (CalendarDayView)view;

                final String selectedDateString = dayView.getDateStr();
                selectedYear = dayView.getYear();
                selectedMonth = dayView.getMonth();
                selectedDay = dayView.getDay();

                if (selectedYear == year) {
                    if (selectedMonth < month) {
                        changeMonth(-1);
                    } else if (selectedMonth > month) {
                        changeMonth(1);
                    } else {
                        refreshDays();
                    }
                } else if (selectedYear < year){
                    changeMonth(-1);
                } else {
                    changeMonth(1);
                }

                if (dayClickListener != null) {
                    dayClickListener.onDayClicked(selectedDateString);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX(0);
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            float x = event.getX(0);

            if (Math.abs(x - touchDownX) >= 40.0f) {
                if (x > touchDownX) {// 向右滑动，上一个月
                    changeMonth(-1);
                } else {// 向左滑动，下一个月
                    changeMonth(1);
                }
                return true;
            }
        }

        // Otherwise returns the default result, so children still get the events and day cells
        // stay clickable.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && !measured) {
            measured = true;

            dayCellSize = (getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 7;

            for (int i = 0; i < 6; i++) {
                LinearLayout row = (LinearLayout)weeksContainer.getChildAt(i);
                LayoutParams lp = (LayoutParams)row.getLayoutParams();
                lp.height = dayCellSize;
                row.setLayoutParams(lp);
            }
        }
    }

    public void setLogDates(Set<String> logDateList) {
        // A null set throws from addAll. Like setVaccineDates, this refreshes right away.
        logDates.clear();
        logDates.addAll(logDateList);
        refreshDays();
    }

    public void setNeedClick(boolean needClick) {
        this.needClick = needClick;
    }

    public void setOnCalendarChangeListener(OnCalendarChangeListener listener) {
        this.calendarListener = listener;
    }

    public void setOnDayClickedListener(OnDayClickedListener listener) {
        this.dayClickListener = listener;
    }

    public void setVaccineDates(Set<String> vaccineDateList) {
        vaccineDates.clear();
        vaccineDates.addAll(vaccineDateList);
        // The grid exists from init on, so the new marks appear right away.
        refreshDays();
    }

    private void updateTitle() {
        // The title format resource receives the displayed year and the 1-based month as its
        // arguments.
        titleView.setText(context.getString(R.string.calendar_title, year, month));
    }

    private CalendarDayView getDayItem() {
        // Every cell routes clicks to this view's onClick, where needClick decides whether they
        // count.
        CalendarDayView view = new CalendarDayView(context);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * onMonthChanged receives year and month joined by "-" without padding, unlike formatDate;
     * onDateRangeChanged receives the grid's first and last dates.
     */
    public interface OnCalendarChangeListener {
        void onMonthChanged(String date);

        void onDateRangeChanged(String startDate, String endDate);
    }

    public interface OnDayClickedListener {
        void onDayClicked(String date);
    }
}
