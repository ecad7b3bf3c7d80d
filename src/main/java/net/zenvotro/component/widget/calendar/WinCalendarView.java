/*
 * Shows a swipeable month calendar built from three MonthGridView pages laid side by side in
 * monthContainer: index 0 is the previous month, 1 the current one and 2 the next. The container's
 * left margin is kept at minus one page width so the middle page is visible. Dragging, the arrow
 * buttons and taps on out-of-month days all move that margin through shiftBy, either directly or
 * in small steps from MonthScrollTask. When the margin reaches a neighbour page, shiftBy makes it
 * the current month, drops the far page, builds a new one on the other side, recentres and reports
 * the new range to the change listener. The page width is only known after the first layout, which
 * onGlobalLayout uses to size the pages and centre the container.
 */
package net.zenvotro.component.widget.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.TimeUtils;

public class WinCalendarView extends LinearLayout implements GestureDetector.OnGestureListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = WinCalendarView.class.getSimpleName();

    private Context context;

    /**
     * Passed to every page's constructor; initView fills it with today's date, with a 1-based
     * month.
     */
    private SelectedDate selectedDate;

    private LinearLayout monthContainer;

    /**
     * The month currently shown; shiftBy updates its year and month when a neighbour page becomes
     * current, and the add*Month methods derive the neighbour months from it.
     */
    private Calendar calendar;

    /**
     * Width of one page in pixels. It is zero until onGlobalLayout runs, and all margin arithmetic
     * works in multiples of it.
     */
    private int monthWidth;

    private GestureDetector gestureDetector;

    /**
     * Set by touchListener when a gesture starts on a day cell; cleared by the container's own
     * listener and again after a tap is handled.
     */
    private WinCalendarDayView touchedDay;

    private TextView titleView;

    private View preMonthButton;

    private View nextMonthButton;

    // 日志日期
    // 疫苗日期
    private Set<String> logDates, vaccineDates;
    /** 是否发生了滚动 */
    private boolean scrolling = false;

    /**
     * Guards the margin read-modify-write and the page swap, which are shared by drag handling,
     * the settle step and the scroll task's progress updates.
     */
    private Object scrollLock = new Object();

    private OnCalendarChangeListener calendarChangeListener;

    private OnDayClickedListener dayClickListener;

    /**
     * The day the user last tapped, null until the first tap; the same object is handed to all
     * three pages and to every page built later.
     */
    private SelectedDate selectedDay;

    /**
     * 
     * 滚动月历
     * 
     */
    private class MonthScrollTask extends AsyncTask<Integer, Integer, Void> {

        /**
         * Runs on the UI thread, so each step's layout change happens there while doInBackground
         * only paces the steps.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            shiftBy(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Takes the total distance and a signed step, then publishes ceil(gap / |step|) steps,
            // so the last step may overshoot by less than one step; shiftBy's clamping absorbs
            // that at a page boundary. For example, a button press with 720 px pages gives 720 / 7
            // = 102 remainder 6, so 103 steps of 7 px.
            try {
                int gap = params[0]; // 移动的距离
                int step = params[1]; // 每步移动的距离，正负表示方向

                int count = Math.abs(step);

                // 计算需要移动的次数
                int move;
                if (gap % count == 0) {
                    move = gap / count;
                } else {
                    move = gap / count + 1;
                }

                for (int i = 0; i < move; i++) {
                    publishProgress(step);
                    // Pauses between steps so the movement is spread over time rather than
                    // published in one burst.
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
            return null;
        }

    }

    /**
     * The fraction of a pixel carried between onScroll calls, since margins are whole pixels.
     */
    float scrollOffset = 0;

    private ScrollView scrollView;

    /**
     * A positive gap moves the pages left toward the next month and a negative gap moves them
     * right toward the previous one; zero does nothing.
     */
    private void shiftBy(int gap) {
        synchronized (scrollLock) {

            if (gap > 0) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monthContainer
                        .getLayoutParams();

                gap = params.leftMargin - gap;
                // Clamps at two page widths so the next page lands exactly in view. With 720 px
                // pages, a margin of -1438 shifted by 7 becomes -1440 rather than -1445.
                if (Math.abs(gap) >= monthWidth * 2) {
                    gap = -monthWidth * 2;
                }
                params.leftMargin = gap;
                monthContainer.setLayoutParams(params);

                // The next page is now fully visible, so it becomes current. The previous page at
                // index 0 is dropped, which moves the others down to 0 and 1, and a new next page
                // is built from the updated calendar before recentring. The change listener is
                // called without a null check, so it must be set before the first month change.
                if (gap == -monthWidth * 2) {
                    MonthGridView monthGridView = (MonthGridView) monthContainer.getChildAt(2);
                    Calendar cal = monthGridView.getCalendar();
                    calendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                    updateTitle();

                    monthContainer.removeViewAt(0);
                    addNextMonth();

                    params.leftMargin = -monthWidth;
                    monthContainer.setLayoutParams(params);
                    calendarChangeListener.onCalendarChanged(monthGridView.getStartDate(),
                            monthGridView.getEndDate());
                }
            } else if (gap < 0) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monthContainer
                        .getLayoutParams();
                gap = params.leftMargin - gap;

                // Clamps at zero, where the previous page is fully in view.
                gap = gap > 0 ? 0 : gap;

                params.leftMargin = gap;
                monthContainer.setLayoutParams(params);

                // Mirror of the forward case: the previous page becomes current, the next page at
                // index 2 is dropped, and a new previous page is inserted at index 0, pushing the
                // others to 1 and 2.
                if (gap == 0) {

                    MonthGridView monthGridView = (MonthGridView) monthContainer.getChildAt(0);
                    Calendar cal = monthGridView.getCalendar();
                    calendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                    updateTitle();

                    monthContainer.removeViewAt(2);
                    addPreviousMonth();
                    params.leftMargin = -monthWidth;
                    monthContainer.setLayoutParams(params);
                    calendarChangeListener.onCalendarChanged(monthGridView.getStartDate(),
                            monthGridView.getEndDate());
                }
            }
        }
    }

    /**
     * 用户松开手后让月历滚动到位
     * 
     * @param event
     */
    private void settleAfterTouch(MotionEvent event) {
        // Runs for every touch event so an enclosing ScrollView does not take over a horizontal
        // drag.
        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }
        // A release without any drag needs no settling; taps are handled in onSingleTapUp instead.
        if (!scrolling) {
            return;
        }

        synchronized (scrollLock) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monthContainer
                    .getLayoutParams();

            int gap = 0;
            int step = 0;
            // absGap is how far the pages sit from the centred position of -monthWidth.
            int marginLeft = Math.abs(params.leftMargin);
            int absGap = Math.abs(marginLeft - monthWidth);
            // Dragged a third of a page or more, so the move to the neighbour is finished. With
            // 720 px pages and a margin of -1000, absGap is 280 (at least 240), so gap is 440 with
            // step +7; that gives 63 steps, which reach the -1440 clamp and switch to the next
            // month.
            if (absGap >= monthWidth / 3) {
                gap = monthWidth - absGap;
                if (params.leftMargin > -monthWidth) {
                    step = -7;
                } else {
                    step = 7;
                }
            } else {
                gap = absGap;
                if (params.leftMargin < -monthWidth) {
                    step = -7;
                } else {
                    step = 7;
                }
            }

            new MonthScrollTask().execute(gap, step);
        }

    }

    /**
     * 添加上月
     */
    private void addPreviousMonth() {
        Calendar calendar = TimeUtils.copyCalendar(this.calendar);
        calendar.add(Calendar.MONTH, -1);
        MonthGridView monthGridView = new MonthGridView(context, calendar, selectedDate,
                touchListener);
        monthGridView.setLogDates(logDates);
        monthGridView.setVaccineDates(vaccineDates);
        monthGridView.setGridWidth(monthWidth);
        // Carries an existing selection into the new page so it is marked like the other pages.
        if (selectedDay != null) {
            monthGridView.setSelectedDay(selectedDay);
        }
        // Inserting at index 0 shifts the existing pages up by one.
        monthContainer.addView(monthGridView, 0);
    }

    /**
     * 添加当前月历
     */
    private void addCurrentMonth() {
        Calendar calendar = TimeUtils.copyCalendar(this.calendar);
        MonthGridView monthGridView = new MonthGridView(context, calendar, selectedDate,
                touchListener);
        monthGridView.setLogDates(logDates);
        monthGridView.setVaccineDates(vaccineDates);
        monthGridView.setGridWidth(monthWidth);
        // Added after the previous page, so index 1 is the middle slot. Unlike the neighbours it
        // never receives selectedDay, which is still null when initView calls this.
        monthContainer.addView(monthGridView, 1);
    }

    /**
     * 添加下月
     */
    private void addNextMonth() {
        Calendar calendar = TimeUtils.copyCalendar(this.calendar);
        calendar.add(Calendar.MONTH, 1);
        MonthGridView monthGridView = new MonthGridView(context, calendar, selectedDate,
                touchListener);
        monthGridView.setLogDates(logDates);
        monthGridView.setVaccineDates(vaccineDates);
        monthGridView.setGridWidth(monthWidth);
        if (selectedDay != null) {
            monthGridView.setSelectedDay(selectedDay);
        }
        // In shiftBy this runs after index 0 was removed, so index 2 is the end of the container.
        monthContainer.addView(monthGridView, 2);
    }

    public WinCalendarView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public WinCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {

        // The layout must be inflated first, since every findViewById below depends on it.
        LayoutInflater.from(getContext()).inflate(R.layout.component_wgt_cldr_layout, this);

        gestureDetector = new GestureDetector(getContext(), this);
        gestureDetector.setIsLongpressEnabled(false);
        logDates = new HashSet<String>(30);
        vaccineDates = new HashSet<String>(5);

        monthContainer = (LinearLayout) findViewById(R.id.win_calendar_main);
        // Touches on the container itself, not on a day cell, clear touchedDay so that a following
        // tap selects nothing.
        monthContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedDay = null;
                settleAfterTouch(event);
                // The detector's result is returned so that ACTION_DOWN is consumed (onDown
                // returns true) and the rest of the gesture keeps arriving.
                return gestureDetector.onTouchEvent(event);
            }
        });

        titleView = (TextView) findViewById(R.id.win_calendar_title);
        preMonthButton = findViewById(R.id.win_calendar_pre_month);
        preMonthButton.setOnClickListener(this);
        nextMonthButton = findViewById(R.id.win_calendar_next_month);
        nextMonthButton.setOnClickListener(this);

        getViewTreeObserver().addOnGlobalLayoutListener(this);

        calendar = Calendar.getInstance(Locale.getDefault());
        selectedDate = new SelectedDate();
        selectedDate.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the stored month is 1-based.
        selectedDate.month = calendar.get(Calendar.MONTH) + 1;
        selectedDate.day = calendar.get(Calendar.DAY_OF_MONTH);
        updateTitle();

        // Order matters: the three adds fill indices 0, 1 and 2, which shiftBy and the getters
        // rely on. monthWidth is still zero here; onGlobalLayout sets the real width later.
        addPreviousMonth();

        addCurrentMonth();

        addNextMonth();
    }

    /**
     * 更新月历标题
     */
    private void updateTitle() {
        String title;
        if (AppContext.isEnglish()) {
            // Calendar.MONTH is zero-based, hence the +1. English shows year/month; otherwise the
            // year and month are each followed by the Chinese year and month characters.
            title = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1);
        } else {
            title = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月";
        }
        titleView.setText(title);
    }

    /**
     * 返回本月的结束日期
     * 
     * @return
     */
    public String getEndDate() {
        // This and the other getters read the middle page at index 1, which is the month on
        // screen.
        MonthGridView currentmonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        return currentmonthGridView.getEndDate();
    }

    public String getMonthEndDate() {
        MonthGridView currentmonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        Calendar cal = currentmonthGridView.getCalendar();
        cal = TimeUtils.copyCalendar(cal);
        // getActualMaximum gives the real length of that month, for example 30 for April or 29 for
        // February of a leap year.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String date = TimeUtils.formatDate(cal.getTimeInMillis());
        return date;
    }

    public String getMonthStartDate() {
        MonthGridView currentmonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        Calendar cal = currentmonthGridView.getCalendar();
        cal = TimeUtils.copyCalendar(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return TimeUtils.formatDate(cal.getTimeInMillis());
    }
    
    /**
     * 返回当前选中的月历的日期
     * 
     * @return 日期字符串
     */
    public String getSelectedDay() {
        MonthGridView currentmonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        return currentmonthGridView.getSelectedDay();
    }

    /**
     * 返回当前月历的开始日期
     * 
     * @return
     */
    public String getStartDate() {
        MonthGridView currentMonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        return currentMonthGridView.getStartDate();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.win_calendar_pre_month) {
            // A full page width at 7 px per step moves the pages until the neighbour boundary is
            // hit and shiftBy switches the month.
            new MonthScrollTask().execute(monthWidth, -7);
        } else if (id == R.id.win_calendar_next_month) {
            new MonthScrollTask().execute(monthWidth, 7);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each new gesture starts with no drag and no leftover fraction.
        scrolling = false;
        scrollOffset = 0;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onGlobalLayout() {
        // Called after the first layout pass; the listener is removed right away so later layouts
        // do not recentre the pages in the middle of a drag.
        monthWidth = getWidth();

        getViewTreeObserver().removeGlobalOnLayoutListener(this);

        int count = monthContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            MonthGridView monthGridView = (MonthGridView) monthContainer.getChildAt(i);
            monthGridView.setGridWidth(monthWidth);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monthContainer.getLayoutParams();
        // Centres the middle page.
        params.leftMargin = -monthWidth;
        monthContainer.setLayoutParams(params);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = true;
        // distanceX is positive while the finger moves left, so a positive offset reveals the next
        // month. Only the fraction not yet applied is carried on; onDown resets it for every new
        // gesture.
        scrollOffset += distanceX;
        int offset = (int) scrollOffset;
        scrollOffset -= offset;
        shiftBy(offset);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // All three pages get the same selectedDay object, so the selection shows on whichever
        // page is later scrolled into view.
        if (touchedDay != null) {
            for (int i = 0; i < 3; i++) {
                MonthGridView monthGridView = (MonthGridView) monthContainer.getChildAt(i);
                if (selectedDay == null) {
                    selectedDay = new SelectedDate();
                }
                selectedDay.year = touchedDay.getYear();
                selectedDay.month = touchedDay.getMonth();
                selectedDay.day = touchedDay.getDay();
                monthGridView.setSelectedDay(selectedDay);
            }
            // A tapped day from a neighbouring month also scrolls a full page toward that month.
            if (touchedDay.isPreMonth()) {
                new MonthScrollTask().execute(monthWidth, -7);
            } else if (touchedDay.isNextMonth()) {
                new MonthScrollTask().execute(monthWidth, 7);
            }
            // dayClickListener is used without a null check, so it must be set before the user can
            // tap a day.
            dayClickListener.onDayClicked(touchedDay.getDateStr());
            touchedDay = null;
        }
        return false;
    }

    /**
     * Only the current page is refreshed here; neighbour pages receive logDates when they are next
     * built. A null collection fails at addAll.
     */
    public void setLogDates(Collection<String> dates) {
        logDates.clear();
        logDates.addAll(dates);
        MonthGridView currentmonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        currentmonthGridView.setLogDates(logDates);
    }

    public void setOnCalendarChangeListener(OnCalendarChangeListener listener) {
        calendarChangeListener = listener;
    }

    public void setOnDayClickedListener(OnDayClickedListener listener) {
        dayClickListener = listener;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Works like setLogDates, but for the vaccine markers.
     */
    public void setVaccineDates(Collection<String> dates) {
        vaccineDates.clear();
        vaccineDates.addAll(dates);
        MonthGridView currentmonthGridView = (MonthGridView) monthContainer.getChildAt(1);
        currentmonthGridView.setVaccineDates(vaccineDates);
    }

    /**
     * 日期改变监听器
     * 
     */
    public interface OnCalendarChangeListener {

        /**
         * 日期发生改变
         * 
         * @param firstDate
         * @param lastDate
         */
        void onCalendarChanged(String firstDate, String lastDate);
    }

    /**
     * 日期点击监听器
     * 
     */
    public interface OnDayClickedListener {
        /**
         * 点击了某一天
         * 
         * @param date
         */
        void onDayClicked(String date);
    }

    /**
     * A plain holder; month values filled into it from Calendar are 1-based.
     */
    public static class SelectedDate {

        public int year;

        public int month;

        public int day;

    }

    /**
     * Given to every page so that touches on day cells record the cell, settle drags and feed the
     * same gesture detector as the container.
     */
    private MonthGridView.DayTouchListener touchListener = new MonthGridView.DayTouchListener() {

        @Override
        public boolean onDayTouch(View v, MotionEvent event) {
            touchedDay = (WinCalendarDayView) v;
            settleAfterTouch(event);
            return gestureDetector.onTouchEvent(event);
        }
    };

}
