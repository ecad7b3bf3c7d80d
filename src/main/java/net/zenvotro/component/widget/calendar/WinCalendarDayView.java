/*
 * Renders one cell of a month grid: setDate stores the date and shows the day number, and setFlag
 * replaces the cell's DayState set and restyles the cell from that set. The child views are looked
 * up in onFinishInflate, so both setters rely on the cell having been inflated from a layout
 * first. refreshStyle derives the background, the text colour and up to two marker icons from the
 * current states, and for vaccine-only days also from whether the stored date lies in the future.
 */
package net.zenvotro.component.widget.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.util.TimeUtils;

@SuppressLint("ViewConstructor")
public class WinCalendarDayView extends RelativeLayout {

    private TextView dayText;
    private LinearLayout iconLayout;
    private ImageView firstIcon;
    private ImageView secondIcon;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * Replaced as a whole by setFlag; apart from the stored date, this is all refreshStyle reads.
     */
    private Set<DayState> states = new HashSet<DayState>();
    
    private static final int todayBackground = R.drawable.component_bg_cldr_today;
    private static final int logBackground = R.drawable.component_bg_cldr_log_sct;
    private static final int vaccineBackground = R.drawable.component_bg_cldr_vacc_sct;

    private static final int logIcon = R.drawable.component_ic_cldr_only_has_log;
    private static final int vaccineIcon = R.drawable.component_ic_cldr_only_has_vacc;
    private static final int futureVaccineIcon = R.drawable.component_ic_cldr_has_vacc_future;
    private static final int  weekendColor = Color.parseColor("#666666");
    private static final int  normalColor = Color.parseColor("#666666");
    private static final int  outOfMonthColor = Color.parseColor("#BBBBBB");
    private static final int  futureVaccineColor = Color.parseColor("#ff0000");

    public enum DayState {
        LOG, VACCINE, TODAY, SELECTED, PREMONTH, NEXTMONTH, WEEKEND
    }

    public WinCalendarDayView(Context context) {
        super(context);
    }

    public WinCalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing -1 as second hides the second icon, while the first icon and the icon row are always
     * made visible.
     */
    private void showIcons(int first, int second) {
        if (second == -1) {
            this.secondIcon.setVisibility(View.GONE);
        } else {
            this.secondIcon.setImageResource(second);
            this.secondIcon.setVisibility(View.VISIBLE);
        }
        this.firstIcon.setImageResource(first);
        this.iconLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A selected cell gets a filled background and white text and hides its icons; the vaccine
     * background is used only when VACCINE is set without LOG. An unselected cell is transparent,
     * coloured by month membership, and shows its markers. Later steps override earlier ones: a
     * future vaccine day's red text replaces the out-of-month colour, and TODAY's background
     * replaces the transparent one.
     */
    private void refreshStyle() {
        if (this.states.contains(DayState.SELECTED)) {
            if (this.states.contains(DayState.LOG)) {
                setBackgroundResource(logBackground);
                this.dayText.setTextColor(Color.WHITE);
            } else if (this.states.contains(DayState.VACCINE)) {
                setBackgroundResource(vaccineBackground);
                this.dayText.setTextColor(Color.WHITE);
            } else {
                setBackgroundResource(logBackground);
                this.dayText.setTextColor(Color.WHITE);
            }
         
            this.iconLayout.setVisibility(View.GONE);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            if (this.states.contains(DayState.PREMONTH) ||
                this.states.contains(DayState.NEXTMONTH)) {
                this.dayText.setTextColor(outOfMonthColor);
            } else {
                if (this.states.contains(DayState.WEEKEND)) {
                    this.dayText.setTextColor(weekendColor );
                } else {
                    this.dayText.setTextColor(normalColor);
                }
            }
            if (this.states.contains(DayState.LOG) && this.states.contains(DayState.VACCINE)) {
                showIcons(logIcon, vaccineIcon);
            } else if (this.states.contains(DayState.LOG)) {
                showIcons(logIcon, -1);
            } else if (this.states.contains(DayState.VACCINE)) {
                // Only a vaccine-only day checks the date; a day with both LOG and VACCINE keeps
                // the ordinary icons and text colour.
                if (TimeUtils.isFutureDate(year, month, day)) {
                    this.dayText.setTextColor(futureVaccineColor );
                    showIcons(futureVaccineIcon, -1);
                }
                else {
                    showIcons(vaccineIcon, -1);
                }
            } else {
                this.iconLayout.setVisibility(View.GONE);
            }
            if (this.states.contains(DayState.TODAY)) {
                setBackgroundResource(todayBackground);
            }
        }
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayText.setText(Integer.toString(this.day));
    }

    public boolean isPreMonth() {
        return this.states.contains(DayState.PREMONTH);
    }

    public boolean isNextMonth() {
        return this.states.contains(DayState.NEXTMONTH);
    }

    /**
     * Month and day below 10 get a leading zero, so month 3 and day 7 give "-03-07" after the
     * year; the year itself is written unpadded.
     */
    public String getDateStr() {
        String dateStr = this.year + "-" + (this.month >= 10 ? this.month : "0" + this.month)
                + "-" + (this.day >= 10 ? this.day : "0" + this.day);
        return dateStr;
    }

    public int getDay() {
        return this.day;
    }

    public int getMonth() {
        return this.month;
    }

    public int getYear() {
        return this.year;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.dayText = (TextView) findViewById(R.id.win_calendar_day_tv);
        this.iconLayout = (LinearLayout) findViewById(R.id.win_calendar_day_img_ll);
        this.firstIcon = (ImageView) findViewById(R.id.win_calendar_day_img_1);
        this.secondIcon = (ImageView) findViewById(R.id.win_calendar_day_img_2);
    }

    /**
     * Any flag not passed is cleared, so callers must pass every state at once; passing null or no
     * arguments leaves the set empty and gives the plain unselected style.
     */
    public void setFlag(DayState... flags) {
        this.states.clear();
        if (flags != null) {
            for (DayState d : flags) {
                this.states.add(d);
            }
        }
        refreshStyle();
    }
}
