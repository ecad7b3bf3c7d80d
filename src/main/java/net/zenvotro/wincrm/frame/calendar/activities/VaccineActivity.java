/*
 * Loads the child's free vaccine names and cost-vaccine state in onCreate through
 * loadVaccineState, and finishes at once when there are no free vaccine names. For a cost vaccine
 * not yet on the calendar, VaccineReminderScheduler works out a suggested range and hands it back
 * through onRangeReady. The title bar back button and the back key both call saveAndGoBack, which
 * writes the choices in an AsyncTask and then navigates back. The dataLoaded and saving flags gate
 * that path.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.prefs.VaccinationPrefs;
import net.zenvotro.wincrm.frame.calendar.vaccine.CalendarAlertManager;
import net.zenvotro.wincrm.frame.calendar.vaccine.VaccineReminderScheduler;
import net.zenvotro.wincrm.frame.calendar.views.AddCostVaccView;

/**
 * Shows the free vaccine names, a box to add them to the system calendar, and the cost vaccine
 * range. Choices are written only when the user leaves, through saveAndGoBack.
 */
public class VaccineActivity extends GrowthBaseActivity implements VaccineReminderScheduler.ScheduleCallback {

    private TitleBarView titleBarView;

    private TextView freeVaccNamesText;

    private CheckBox syncCheckBox;

    /**
     * Source of vaccine names and events, and writer of system calendar events.
     */
    private CalendarAlertManager vaccineManager;

    private AddCostVaccView addCostVaccView;

    /**
     * Scheduler created with this activity as its callback; it supplies the range for onRangeReady
     * and stores the chosen range on save.
     */
    private VaccineReminderScheduler presenter;

    /**
     * Set only when loadVaccineState found names; while it is false, saveAndGoBack navigates back
     * without saving.
     */
    private boolean dataLoaded = false;

    private ProgressDialog progressDialog;

    /**
     * True while the save task runs, so a repeated leave request is ignored until it finishes.
     */
    private boolean saving = false;

    private void initViews() {

        initTitleBar();

        freeVaccNamesText = (TextView) findViewById(R.id.free_vacc_names);
        syncCheckBox = (CheckBox) findViewById(R.id.vacc_to_sys_cal_cb);

        addCostVaccView = (AddCostVaccView) findViewById(R.id.add_cost_vacc_view);
    }

    private void initTitleBar() {

        this.titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        this.titleBarView.setBackColor(Color.WHITE);
        this.titleBarView.setTitle(getString(R.string.calendar_vacc_activity_title));
        this.titleBarView.setTitleColor(Color.WHITE);
        this.titleBarView.setRightBtnVisiable(View.GONE);
        this.titleBarView.setBackTitle("");
        this.titleBarView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveAndGoBack();
            }
        });
    }

    /**
     * Joins the names with "、", sets the sync box from VaccinationPrefs and disables the box once
     * free vaccines were added. It then looks up the cost vaccine event "a" for the child: if
     * found, its start and end dates fill the view and the view is disabled; if not, the scheduler
     * is asked for a range. A null or empty name list finishes the activity.
     */
    private void loadVaccineState() {

        Collection<String> vacNames = vaccineManager.loadFreeVaccineNames();
        if (vacNames != null && !vacNames.isEmpty()) {

            StringBuffer buffer = new StringBuffer();
            for (String name : vacNames) {
                buffer.append(name).append("、");
            }
            // Drops the trailing separator. Example: [A, B] builds "A、B、", which becomes "A、B".
            if (buffer.lastIndexOf("、") == buffer.length() - 1) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            freeVaccNamesText.setText(buffer);

            boolean added2Sys = VaccinationPrefs.isAddedFreeVaccToSys();
            syncCheckBox.setChecked(added2Sys);
            if (added2Sys) {

                syncCheckBox.setEnabled(false);
            }

            // check if added
            Activity3 vaccinEvent = vaccineManager.findVaccineEvent(
                    "a", child.getChildId());

            boolean added = vaccinEvent != null;
            addCostVaccView.setAdded(added);
            addCostVaccView.setAdded2Sys(VaccinationPrefs.isAdded7VaccToSys());

            addCostVaccView.setEnabled(!added);

            if (added) {

                // The event stores its dates as yyyy-MM-dd strings.
                Date date = TimeUtils.parseDate(vaccinEvent.getStartDate(), "yyyy-MM-dd");
                Calendar sCalendar = Calendar.getInstance();
                sCalendar.setTime(date);

                date = TimeUtils.parseDate(vaccinEvent.getEndDate(), "yyyy-MM-dd");
                Calendar eCalendar = Calendar.getInstance();
                eCalendar.setTime(date);

                addCostVaccView.setCalendars(sCalendar, eCalendar);

            } else {

                presenter.startScheduling("a");
            }

            dataLoaded = true;

        } else {

            // dataLoaded stays false, so a back press would not save.
            finish();
        }
    }

    /**
     * Opens a new indeterminate, cancelable dialog unless one is already showing.
     */
    private void showProgress() {

        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(VaccineActivity.this, null,
                    getString(R.string.calendar_onprocing), true, true);
        }
    }

    private void hideProgress() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ----------------------------------------------------------
    //
    // Callbacks of super class
    //
    // ----------------------------------------------------------

    @Override
    protected String getPageId() {
        return "FC_VACCINE";
    }

    @Override
    protected void updateBirthDays() {
    }

    @Override
    public void onUserLoaded(boolean loadSuccess) {
    }

    @Override
    public void onLoading() {
    }

    /**
     * Scheduler result: fills the cost vaccine view with the suggested range.
     */
    @Override
    public void onRangeReady(Calendar startCalendar, Calendar endCalendar) {

        addCostVaccView.setCalendars(startCalendar, endCalendar);
    }

    @Override
    protected String getPageDescription() {
        return getString(R.string.calendar_vacc_activity_title);
    }

    /**
     * Returns at once while a save runs, and before data has loaded it only navigates back.
     * Otherwise an AsyncTask shows progress and writes the choices, then clears both flags and
     * navigates back in onPostExecute.
     */
    public void saveAndGoBack() {

        if (saving) {
            return;
        }

        if (!dataLoaded) {

            NaviEngine.doJumpBack(VaccineActivity.this);

        } else {

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                    showProgress();
                }

                @Override
                protected void onPostExecute(Void result) {

                    hideProgress();
                    dataLoaded = false;
                    saving = false;
                    NaviEngine.doJumpBack(VaccineActivity.this);
                }

                @Override
                protected Void doInBackground(Void... params) {

                    // Free vaccines are inserted into the system calendar only when the box is
                    // checked and the preference does not already mark them as added.
                    if (syncCheckBox.isChecked()) {

                        if (!VaccinationPrefs.isAddedFreeVaccToSys()) {

                            vaccineManager.insertCalendarEvents(child,
                                    "4accine",
                                    0);

                            WinStatUtils.addEvent(VaccineActivity.this,
                                    "FC_VACCINE_SYS_CLDR_1",
                                    getString(R.string.FC_VACCINE_SYS_CLDR_1));
                        }

                    } else {

                        if (VaccinationPrefs.isAddedFreeVaccToSys()) {
                        }
                    }

                    // The cost vaccine event is looked up again here instead of reusing the state
                    // found by loadVaccineState.
                    Activity3 vaccinEvent = vaccineManager.findVaccineEvent(
                            "a",
                            child.getChildId());
                    boolean added = vaccinEvent != null;

                    // Not yet added: if the user added it in the view, the chosen range is stored
                    // through the scheduler, and system calendar events with argument 1 are
                    // inserted when requested and not already marked as added.
                    if (!added) {

                        if (addCostVaccView.isAddedToCalendar()) {

                            presenter.setScheduleRange(addCostVaccView.getSCalendar(),
                                    addCostVaccView.getECalendar());
                            WinStatUtils.addEvent(VaccineActivity.this,
                                    "FC_VACCINE_CLDR_2",
                                    getString(R.string.FC_VACCINE_CLDR_2));

                            if (addCostVaccView.isAdded2Sys() &&
                                !VaccinationPrefs.isAdded7VaccToSys()) {

                                vaccineManager.insertCalendarEvents(child,
                                        "4accine",
                                        1);

                                WinStatUtils.addEvent(VaccineActivity.this,
                                        "FC_VACCINE_SYS_CLDR_2",
                                        getString(R.string.FC_VACCINE_SYS_CLDR_2));
                            }
                        }

                    } else {

                        // Already added: only the system calendar choice can still change, and
                        // events with argument 1 are inserted when requested and not already
                        // marked as added.
                        if (addCostVaccView.isAdded2Sys() &&
                            !VaccinationPrefs.isAdded7VaccToSys()) {

                            vaccineManager.insertCalendarEvents(child,
                                    "4accine",
                                    1);
                            WinStatUtils.addEvent(VaccineActivity.this,
                                    "FC_VACCINE_SYS_CLDR_2",
                                    getString(R.string.FC_VACCINE_SYS_CLDR_2));

                        } else if (!addCostVaccView.isAdded2Sys() &&
                                    VaccinationPrefs.isAdded7VaccToSys()) {
                        }
                    }

                    return null;
                }
            };

            // saving is set before execute, so a second back press during the task is ignored.
            saving = true;
            task.execute();
        }
    }

    // ----------------------------------------------------------
    //
    // Life cycle
    //
    // ----------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_cldr_vaccine_layout);

        initViews();

        // vaccineManager and presenter must exist before loadVaccineState runs below; initViews
        // runs first because loading writes into the views.
        vaccineManager = CalendarAlertManager.getInstance();

        presenter = new VaccineReminderScheduler(this, this);

        loadVaccineState();
    }
    
    // ----------------------------------------------------------
    //
    // Event handling
    //
    // ----------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // saveAndGoBack does its own navigation, so the key is not passed to the superclass here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            
            saveAndGoBack();
            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
