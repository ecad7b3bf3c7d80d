/*
 * Shows a calendar above a list of the schedules on the selected day, with buttons to add a
 * schedule, edit one or open the list view. onCreate registers for ProtocolDataManager callbacks
 * and requests all schedules. A successful flag-145 callback, an OK result from the edit screen or
 * a later resume feeds CartCache items into loadSchedules, which keeps the schedules whose day has
 * not passed and posts a RefreshTask. That task marks the kept days on the calendar and runs
 * filterByDate, which refills dateSchedules for selectedDate. The adapter is built on that same
 * dateSchedules list, so the list is refilled in place and never replaced.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.datamodle.Reservation;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.WinCalendarView;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

public class FC_BA_ScheduleActivity extends BaseWinstatActivity implements ProtocolDataManager.DataListener
{
    private static final String TAG = FC_BA_ScheduleActivity.class.getSimpleName();
    private TitleBarView titleBar;
    private ListView scheduleList;
    private LayoutInflater inflater;
    private Context context;
    private Set<String> appointDates;
    private WinCalendarView calendarView;
    /**
     * Every schedule from the last load whose day has not yet passed; filterByDate draws from it.
     */
    private ArrayList<Reservation> allSchedules;
    /**
     * Schedules on selectedDate only; ScheduleAdapter holds this exact list object, so it must be
     * cleared and refilled rather than reassigned.
     */
    private ArrayList<Reservation> dateSchedules;
    private String datePattern = "yyyy-MM-dd";
    /**
     * The day being shown, in datePattern form; filterByDate compares it by exact string equality.
     */
    private String selectedDate;
    private LinearLayout calendarContainer;
    private ScheduleAdapter adapter;
    private TextView dateHeader;
    private TextView alertText;
    private Button addButton;
    /**
     * True from onCreate until the first onResume, which then skips its reload.
     */
    private boolean pendingReload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before any content view is set, and initViews sets
        // the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.context = this;
        allSchedules = new ArrayList<Reservation>();
        dateSchedules = new ArrayList<Reservation>();
        // Builds every view, so it must run before initTitleBar and updateDateHeader, which
        // use titleBar, addButton and dateHeader.
        initViews();
        initTitleBar();
        updateDateHeader();
        ProtocolDataManager.getInstance().addListener(this);
        ProtocolDataManager.getInstance().requestAllSchedules();
        pendingReload = true;
        setPageId("FC_BA_Schedule");
        setPageEvent(WinAccountManager.getInstance(this).getBaid(null));
    }

    @SuppressLint("InlinedApi")
    private void initViews()
    {
        setContentView(R.layout.wincrm_acvt_cmmn_fv_ba_schedule_layout);
        inflater = LayoutInflater.from(context);
        appointDates = new HashSet<String>();
        // Inflated without a parent; the date header is appended below the calendar in this
        // container, and the whole container becomes the list header.
        calendarContainer = (LinearLayout) inflater.inflate(R.layout.wincrm_wgt_preorder_calendar_layout, null);
        dateHeader = new TextView(context);
        dateHeader.setPadding(30, 0, 0, 0);
        dateHeader.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dateHeader.setBackgroundResource(R.color.white);
        dateHeader.setWidth(LayoutParams.MATCH_PARENT);
        dateHeader.setHeight(100);
        dateHeader.setTextSize(16);
        dateHeader.setTextColor(getResources().getColor(R.color.black));
        calendarContainer.addView(dateHeader);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        alertText = (TextView) this.findViewById(R.id.alert_no);
        scheduleList = (ListView) this.findViewById(R.id.detailcontrollerlistview);
        addButton = (Button) this.findViewById(R.id.schelist_add);
        calendarView = (WinCalendarView) calendarContainer.findViewById(R.id.calendarView);
        calendarView.setOnDayClickedListener(dayClickListener);
        // Adding the header makes it list position 0, so every schedule row sits one position
        // after its index in dateSchedules.
        scheduleList.addHeaderView(calendarContainer);
        adapter = new ScheduleAdapter(dateSchedules);
        scheduleList.setAdapter(adapter);
        scheduleList.setOnItemClickListener(itemClickListener);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the callbacks this screen queued on the shared main handler, including a pending
        // RefreshTask.
        UtilsThread.getMainHandler().removeCallbacksAndMessages(this);
    }

    protected void onResume()
    {
        super.onResume();
        // the first resume after onCreate skips the reload, onCreate already requested the data
        if (!pendingReload) {
            reload();
        }
        pendingReload = false;
    }

    private void loadSchedules(List<Reservation> schedules)
    {
        // Both collections are cleared first so a repeated load replaces the old data; a null list
        // leaves them empty, and the refresh still runs, which empties the list and shows the
        // alert.
        allSchedules.clear();
        appointDates.clear();
        if (schedules != null) {
            for (Reservation schedule : schedules) {
                // keep only schedules whose day has not fully passed
                long currentDay = TimeUtils.parseDateMillis(schedule.getDate()) + 24 * 3600 * 1000;
                // The added term is 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an
                // int without overflow; a schedule stays while the current time is at or before
                // its parsed date plus that day.
                if (currentDay >= System.currentTimeMillis()) {
                    appointDates.add(schedule.getDate());
                    allSchedules.add(schedule);
                }
            }
        }
        RefreshTask task = new RefreshTask(this);
        // Posted with this activity as the token so onDestroy can cancel it, and run 300 ms later
        // on the main handler; the task holds only a weak reference, so it does nothing once the
        // activity is gone.
        UtilsThread.getMainHandler().postAtTime(task, this, SystemClock.uptimeMillis() + 300);
    }

    /**
     * Sets up the title bar back and list buttons and the add button. It needs the views created
     * in initViews.
     */
    private void initTitleBar()
    {
        titleBar.setTitle(getString(R.string.mmbr_loreal_ba_sche_title));
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                NaviEngine.doJumpBack(FC_BA_ScheduleActivity.this);
            }
        });
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.poi_showlist));
        titleBar.setRightBtnListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, FC_BA_ScheduleListActivity.class);
                NaviEngine.doJumpForward(FC_BA_ScheduleActivity.this, intent);
            }
        });
        addButton.setOnClickListener(addClickListener);
    }

    private void updateDateHeader()
    {
        SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
        // Starts on today, formatted with the same pattern that calendar dates must use for
        // filterByDate to match them.
        this.selectedDate = formatter.format(new Date());
        dateHeader.setText(this.selectedDate);
    }

    private void reload()
    {
        // With no cached items the schedules are requested again and arrive through onDataChanged;
        // otherwise the cached items are reloaded at once.
        if (CartCache.getInstance().getItems() == null) {
            ProtocolDataManager.getInstance().requestAllSchedules();
        } else {
            loadSchedules(CartCache.getInstance().getItems());
        }
    }

    private void refreshAppointDates()
    {
        // Hands the calendar the set of days that still have schedules, as collected by
        // loadSchedules, then narrows the list to the selected day.
        calendarView.setVaccineDates(appointDates);
        filterByDate();
    }

    private void filterByDate()
    {
        dateSchedules.clear();
        for (int i = 0; i < allSchedules.size(); i++) {
            Reservation reservation = allSchedules.get(i);
            String date = reservation.getDate();
            if (date.equals(selectedDate)) {
                dateSchedules.add(reservation);
            }
        }
        // The alert text is shown exactly when the selected day has no schedules.
        if (dateSchedules.size() == 0) {
            alertText.setVisibility(View.VISIBLE);
        } else {
            alertText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private class ScheduleAdapter extends BaseAdapter
    {
        private ArrayList<Reservation> items;

        public ScheduleAdapter(ArrayList<Reservation> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wincrm_item_ba_preorder_list_layout, null);
            }
            // Rows are recycled through convertView, so every field below is set again on each
            // call, including visibility.
            Reservation schedule = items.get(position);
            TextView adressText = (TextView) convertView.findViewById(R.id.name);
            TextView timeText = (TextView) convertView.findViewById(R.id.appointtime);
            TextView reservedText = (TextView) convertView.findViewById(R.id.appointnum);
            if (schedule != null) {
                adressText.setText(schedule.getCounterName());
                if (!TextUtils.isEmpty(schedule.getTime())) {
                    // The time is two hour values joined by a hyphen; for example "9-11" splits
                    // into "9" and "11" and shows as 9:00 over 11:00.
                    String[] time = schedule.getTime().split("\\-");
                    timeText.setText(time[0] + ":00\n" + time[1] + ":00");
                } else {
                    timeText.setText("--:--\n--:--");
                }
                // The reserved marker shows only when the schedule carries a non-empty reserve id.
                if (!TextUtils.isEmpty(schedule.getReserveId())) {
                    reservedText.setVisibility(View.VISIBLE);
                } else {
                    reservedText.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // position 0 is the calendar header
            if (position <= 0 || allSchedules == null || allSchedules.size() <= 0) {
                return;
            }
            // The header offset is removed here: list position 3 is the third schedule, at
            // dateSchedules index 2.
            Reservation reservation = dateSchedules.get(position - 1);
            Intent intent = new Intent(context, FC_BA_ScheduleModifyActivity.class);
            Bundle data = new Bundle();
            data.putSerializable("BaSchedule", reservation);
            // Operate code 1 with the schedule under "BaSchedule" opens the edit screen on an
            // existing schedule; the add button sends code 0 and no schedule. Both use request
            // code 2102036, which onActivityResult checks.
            data.putInt("operatecode", 1);
            intent.putExtras(data);
            NaviEngine.doJumpForwardWithResult(FC_BA_ScheduleActivity.this, intent, 2102036);
        }
    };

    private WinCalendarView.OnDayClickedListener dayClickListener = new WinCalendarView.OnDayClickedListener() {
        @Override
        public void onDayClicked(String date)
        {
            // The clicked day replaces selectedDate as given, so it only matches schedules whose
            // date string is written the same way.
            selectedDate = date;
            filterByDate();
            dateHeader.setText(selectedDate);
        }
    };

    /**
     * Static, with a weak reference, so a queued task does not keep a finished activity in memory.
     */
    static class RefreshTask implements Runnable
    {
        private WeakReference<FC_BA_ScheduleActivity> activityRef;

        public RefreshTask(FC_BA_ScheduleActivity activity)
        {
            this.activityRef = new WeakReference<FC_BA_ScheduleActivity>(activity);
        }

        @Override
        public void run()
        {
            FC_BA_ScheduleActivity activity = activityRef.get();
            if (activity != null) {
                activity.refreshAppointDates();
            }
        }
    }

    private OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Only the add button uses this listener; any other id falls through and does nothing.
            switch (v.getId()) {
                case R.id.schelist_add:
                    Intent intent = new Intent(context, FC_BA_ScheduleModifyActivity.class);
                    Bundle data = new Bundle();
                    data.putInt("operatecode", 0);
                    intent.putExtras(data);
                    NaviEngine.doJumpForwardWithResult(FC_BA_ScheduleActivity.this, intent, 2102036);
                    break;
            }
        }
    };

    @Override
    public void onDataChanged(int basiclflag, Object object)
    {
        // Only flag 145 is handled, and only when its error code is 0; the schedules are then read
        // from CartCache, not from the callback object.
        if (basiclflag == 145) {
            ResponseParser wbe = (ResponseParser) object;
            if (wbe.error == 0) {
                loadSchedules(CartCache.getInstance().getItems());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 2102036:
                // A canceled or failed edit leaves the shown schedules unchanged; on success they
                // are reloaded from CartCache without a new request.
                if (resultCode == Activity.RESULT_OK) {
                    loadSchedules(CartCache.getInstance().getItems());
                }
                break;
            default:
                break;
        }
    }
}
