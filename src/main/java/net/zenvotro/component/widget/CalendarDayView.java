/*
 * A calendar cell for one day: the day number sits centred over a row of two equal-width icon
 * slots, and a set of DayFlag values decides the background, text colour and icons. setDate stores
 * the date and shows the number, but only setFlag restyles the cell. It replaces the flags and
 * then calls updateStyle, which reads the stored date for the future-vaccine check. So setDate
 * must come before setFlag, or that check uses the previous date.
 */
package net.zenvotro.component.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.zenvotro.winbase.util.TimeUtils;

@SuppressLint("ViewConstructor")
public class CalendarDayView extends RelativeLayout {

    public static enum DayFlag {
        LOG,
        VACCINE,
        TODAY,
        SELECTED,
        PREMONTH,
        NEXTMONTH,
        WEEKEND,
    }

    /**
     * Static, so every cell shares it; each constructor reloads it from resources before any
     * styling reads it.
     */
    static private int weekendColor;

    private static final int todayBackground = R.drawable.component_bg_cldr_today;
    private static final int logSelectedBackground = R.drawable.component_bg_cldr_log_sct;
    private static final int vaccineSelectedBackground = R.drawable.component_bg_cldr_vacc_sct;
    private static final int logIcon = R.drawable.component_ic_cldr_only_has_log;
    private static final int vaccineIcon = R.drawable.component_ic_cldr_only_has_vacc;
    private static final int futureVaccineIcon = R.drawable.component_ic_cldr_has_vacc_future;
    private static final int grayTextColor = Color.parseColor("#999999");
    private static final int lightGrayTextColor = Color.parseColor("#BBBBBB");
    private static final int redTextColor = Color.parseColor("#ff0000");

    private int day = 0;
    private int month = 0;
    private int year = 0;
    /**
     * setFlag replaces this set's contents on each call, and updateStyle only ever reads it.
     */
    private Set<DayFlag> flags = new HashSet<DayFlag>();
    private TextView dayText;
    private LinearLayout iconLayout;
    private ImageView primaryIcon;
    private ImageView secondaryIcon;
    /**
     * TextView.setTextSize(float) takes scaled pixels, so this is 14sp.
     */
    private int textSize = 14;

    public CalendarDayView(Context context) {
        super(context);
        weekendColor=context.getResources().getColor(R.color.weekend_color);
        initViews();
    }

    private void initViews() {
        // Added first and filling the cell, the icon row is drawn behind the day text that is
        // added later.
        LayoutParams fillparent = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        iconLayout = new LinearLayout(getContext());
        iconLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(iconLayout, fillparent);

        // Width 0 with weight 1 splits the row evenly between the icons; when the secondary is
        // GONE, the primary takes the whole width. Both icons share this one params object.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f);
        primaryIcon = new ImageView(getContext());
        primaryIcon.setAdjustViewBounds(true);
        primaryIcon.setLayoutParams(iconParams);
        iconLayout.addView(primaryIcon, 0);

        secondaryIcon = new ImageView(getContext());
        secondaryIcon.setAdjustViewBounds(true);
        secondaryIcon.setLayoutParams(iconParams);
        iconLayout.addView(secondaryIcon, 1);

        LayoutParams textParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dayText = new TextView(getContext());
        dayText.setId(Integer.MAX_VALUE);
        dayText.setGravity(Gravity.CENTER);
        dayText.setTextSize(textSize);
        // Centring lets the number overlay the icons whatever their size.
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        dayText.setLayoutParams(textParams);
        addView(dayText);
    }

    /**
     * A secondary of -1 means no second icon. Making it GONE rather than INVISIBLE gives the
     * primary the full row.
     */
    private void setIcons(int primary, int secondary) {
        if (secondary == -1) {
            secondaryIcon.setVisibility(View.GONE);
        } else {
            secondaryIcon.setImageResource(secondary);
            secondaryIcon.setVisibility(View.VISIBLE);
        }
        primaryIcon.setImageResource(primary);
        iconLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A selected day ignores the other flags for colour and hides the icons; LOG beats VACCINE for
     * the background. Unselected text is light gray for a PREMONTH or NEXTMONTH day, otherwise the
     * weekend colour, otherwise gray, and a future vaccine day overrides this with red. TODAY is
     * checked last, so its background replaces the transparent one.
     */
    private void updateStyle() {
        if (flags.contains(DayFlag.SELECTED)) {
            if (flags.contains(DayFlag.LOG)) {
                setBackgroundResource(logSelectedBackground);
            } else if (flags.contains(DayFlag.VACCINE)) {
                setBackgroundResource(vaccineSelectedBackground);
            } else {
                setBackgroundResource(logSelectedBackground);
            }
            dayText.setTextColor(Color.WHITE);
            iconLayout.setVisibility(View.GONE);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            if (flags.contains(DayFlag.PREMONTH) || flags.contains(DayFlag.NEXTMONTH)) {
                dayText.setTextColor(lightGrayTextColor);
            } else if(flags.contains(DayFlag.WEEKEND)) {
                dayText.setTextColor(weekendColor);
            } else {
                dayText.setTextColor(grayTextColor);
            }
            if (flags.contains(DayFlag.LOG) && flags.contains(DayFlag.VACCINE)) {
                setIcons(logIcon, vaccineIcon);
            } else if (flags.contains(DayFlag.LOG)) {
                setIcons(logIcon, -1);
            } else if (flags.contains(DayFlag.VACCINE)) {
            	// Uses the year, month and day stored by setDate, which is why setDate has to run
            	// first.
            	if (TimeUtils.isFutureDate(year, month, day)) {
            		setIcons(futureVaccineIcon, -1);
            		dayText.setTextColor(redTextColor);
            	} else {
            		setIcons(vaccineIcon, -1);
            	}
            } else {
                iconLayout.setVisibility(View.GONE);
            }
            if (flags.contains(DayFlag.TODAY)) {
                setBackgroundResource(todayBackground);
            }
        }
    }

    /**
     * Restyles nothing; call setFlag afterwards to refresh the colours and icons.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        dayText.setText(Integer.toString(this.day));
    }

    /**
     * Month and day are padded to two digits while the year is left as is: month 3 and day 7
     * become "03" and "07".
     */
    public String getDateStr() {
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append("-");
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month);
        sb.append("-");
        if (day < 10) {
            sb.append("0");
        }
        sb.append(day);
        return sb.toString();
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * Clearing first means the arguments become the complete flag set. Calling it with no
     * arguments, or with a null array, leaves no flags, and duplicates collapse in the set.
     */
    public void setFlag(DayFlag... flags) {
        this.flags.clear();
        if (flags != null) {
            for (DayFlag flag : flags) {
                this.flags.add(flag);
            }
        }
        updateStyle();
    }
}
