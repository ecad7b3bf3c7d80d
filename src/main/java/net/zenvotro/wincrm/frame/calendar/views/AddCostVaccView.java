/*
 * Lets the user pick a start and end date within bounds supplied by setCalendars, and use two
 * check boxes to add the entry to the calendar and, on top of that, to the system calendar.
 * Clicking either date label sets selectingStart and opens a DatePickerDialog. The dialog's
 * callback reads the same flag to decide which date to check and replace. setCalendars must run
 * before any date click, because the picker will not open while the start or end calendar is null.
 * Callers read the result through getSCalendar, getECalendar, isAddedToCalendar and isAdded2Sys.
 */
package net.zenvotro.wincrm.frame.calendar.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class AddCostVaccView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = AddCostVaccView.class.getSimpleName();
    private Context context;

    private CheckBox addToSysBox;
    private CheckBox addToCalendarBox;

    private TextView startDateView;
    private TextView endDateView;
    /**
     * min and max are the bounds passed to setCalendars, held as the given instances; start and
     * end hold the current picks and are replaced by new objects, not edited, on each accepted
     * pick.
     */
    private Calendar minCalendar;
    private Calendar startCalendar;
    private Calendar endCalendar;
    private Calendar maxCalendar;

    /**
     * True when the picker was opened from the start label and false for the end label; onClick
     * sets it before showDatePicker, and both the dialog's initial date and its callback read it.
     */
    private boolean selectingStart;

    private View costToSysView;

    /**
     * Time in milliseconds of the last accepted pick, used to drop an onDateSet that arrives
     * within 30 ms of it; it stays 0 until the first accepted pick.
     */
    private long lastPickTime;

    public AddCostVaccView(Context context) {
        super(context);
        initView(context);
    }

    public AddCostVaccView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflates into this layout itself, so the findViewById calls below find the inflated
        // children.
        LayoutInflater.from(this.context).inflate(R.layout.wincrm_wgt_cldr_add_cost_vacc_layout, this);
        startDateView = (TextView) findViewById(R.id.calendar_add_start_date);
        startDateView.setOnClickListener(this);

        endDateView = (TextView) findViewById(R.id.calendar_add_end_date);
        endDateView.setOnClickListener(this);

        costToSysView = findViewById(R.id.cost_vacc_to_sys);

        addToCalendarBox = (CheckBox) findViewById(R.id.cost_vacc_def_to_cal_cb);

        // The system-calendar row is shown only while the calendar box is checked; INVISIBLE keeps
        // its space in the layout.
        addToCalendarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    costToSysView.setVisibility(VISIBLE);
                } else {
                    costToSysView.setVisibility(INVISIBLE);
                }
            }
        });

        addToSysBox = (CheckBox) findViewById(R.id.cost_vacc_to_sys_cal_cb);

    }

    private void showError(String error) {
        ToastHelper.showMessage(context, error);
    }

    private void showDatePicker() {

        // Stops a date click that comes before setCalendars has supplied the dates.
        if (startCalendar == null || endCalendar == null) {
            Logger.timeTraceArgs(TAG, "start calendar or end calendar is null");
            return;
        }

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker datePicker,
                                                  int year, int month, int day) {
                                long cur = System.currentTimeMillis();
                                // A callback within 30 ms of the last accepted pick is ignored; a
                                // rejected pick does not update lastPickTime, so it never blocks
                                // the next attempt.
                                if (cur - lastPickTime > 30) {
                                    // Starting from a copy of minCalendar keeps its fields other
                                    // than the date, so only year, month and day come from the
                                    // dialog.
                                    Calendar temp = TimeUtils.copyCalendar(minCalendar);
                                    temp.set(Calendar.YEAR, year);
                                    temp.set(Calendar.MONTH, month);
                                    temp.set(Calendar.DAY_OF_MONTH, day);

                                    // A start pick is kept only when compareDates(min, pick) and
                                    // compareDates(pick, end) are both non-negative; otherwise a
                                    // toast names the bound and the previous start stays.
                                    if (selectingStart) {
                                        if (TimeUtils.compareDates(minCalendar.getTime(), temp.getTime()) < 0) {
                                            showError(context.getString(R.string.calendar_date_selecte_error_0, TimeUtils.formatDate(minCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null)));
                                            return;
                                        }

                                        if (TimeUtils.compareDates(temp.getTime(), endCalendar.getTime()) < 0) {
                                            showError(context.getString(R.string.calendar_date_selecte_error_1, TimeUtils.formatDate(endCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null)));
                                            return;
                                        }
                                        startCalendar = temp;
                                        startDateView.setText(TimeUtils.formatDate(startCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null));
                                    } else {
                                        // An end pick is kept only when neither compareDates(max,
                                        // pick) nor compareDates(pick, start) is positive;
                                        // otherwise a toast names the bound and the previous end
                                        // stays.
                                        if (TimeUtils.compareDates(maxCalendar.getTime(), temp.getTime()) > 0) {
                                            showError(context.getString(R.string.calendar_date_selecte_error_1, TimeUtils.formatDate(maxCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null)));
                                            return;
                                        }
                                        if (TimeUtils.compareDates(temp.getTime(), startCalendar.getTime()) > 0) {
                                            showError(context.getString(R.string.calendar_date_selecte_error_0, TimeUtils.formatDate(startCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null)));
                                            return;
                                        }
                                        endCalendar = temp;
                                        endDateView.setText(TimeUtils.formatDate(endCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null));
                                    }
                                    lastPickTime = cur;
                                }

                            }

                        },
                        selectingStart ? startCalendar.get(Calendar.YEAR) : endCalendar.get(Calendar.YEAR),
                        selectingStart ? startCalendar.get(Calendar.MONTH) : endCalendar.get(Calendar.MONTH),
                        selectingStart ? startCalendar.get(Calendar.DAY_OF_MONTH) : endCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Call this before the date labels are clicked. min and max are stored as the given objects,
     * while start and end begin as copyCalendar results of them. Both labels use d/M/yyyy in
     * day-first format; otherwise formatDate gets a null pattern.
     */
    public void setCalendars(Calendar min, Calendar max) {
        minCalendar = min;
        startCalendar = TimeUtils.copyCalendar(minCalendar);
        maxCalendar = max;
        endCalendar = TimeUtils.copyCalendar(maxCalendar);
        startDateView.setText(TimeUtils.formatDate(startCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null));
        endDateView.setText(TimeUtils.formatDate(endCalendar.getTime(), AppContext.isDayFirstFormat() ? "d/M/yyyy" : null));
    }

    /**
     * True only when both boxes are checked; a checked system box alone does not count.
     */
    public boolean isAdded2Sys() {
        return isAddedToCalendar() && addToSysBox.isChecked();
    }

    public boolean isAddedToCalendar() {
        return addToCalendarBox.isChecked();
    }

    /**
     * Returns the instance the view holds; an accepted end pick replaces it with a new object, so
     * a caller's earlier reference does not follow later picks.
     */
    public Calendar getECalendar() {
        return endCalendar;
    }

    public Calendar getSCalendar() {
        return startCalendar;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.calendar_add_start_date) {
            selectingStart = true;
            showDatePicker();
        } else if (id == R.id.calendar_add_end_date) {
            selectingStart = false;
            showDatePicker();
        }
    }

    /**
     * When the state changes, the box's listener runs, so the system-calendar row's visibility
     * follows this call.
     */
    public void setAdded(boolean checked) {
        addToCalendarBox.setChecked(checked);
    }

    /**
     * Checking the box also disables it; unchecking leaves its enabled state as it was.
     */
    public void setAdded2Sys(boolean checked) {
        addToSysBox.setChecked(checked);
        if (checked) addToSysBox.setEnabled(false);
    }

    /**
     * addToSysBox is not touched here, so a box disabled by setAdded2Sys stays disabled even when
     * the view is enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        startDateView.setEnabled(enabled);
        endDateView.setEnabled(enabled);
        addToCalendarBox.setEnabled(enabled);
    }
}
