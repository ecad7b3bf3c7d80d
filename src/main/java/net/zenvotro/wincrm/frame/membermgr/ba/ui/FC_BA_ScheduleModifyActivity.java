/*
 * The activity creates, edits or deletes one schedule entry made of a date range, an hour range
 * and a counter. onCreate runs findViews, initData, setupViews and setupListeners in that order.
 * initData reads the operate code and an optional Reservation from the intent, the counter list
 * from CartCache, and today's date and hour into shared fields. Those year, month, day, hour and
 * minute fields are shared scratch state: onClick may reload them from a tapped view's text, a
 * picker dialog opens at their values, and its callback writes them back before refreshing that
 * view. Submit and delete pass the view texts, with ":00" removed, to
 * ProtocolDataManager.requestCustomers, and the reply arrives in operateCallback, which is
 * registered in setupListeners and removed in onDestroy.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.AgentList.Counter;
import net.zenvotro.component.protocol.datamodle.Employee;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.datamodle.Reservation;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

/**
 * 功能描述：BA排班新增、修改、删除页面
 *
 */
public class FC_BA_ScheduleModifyActivity extends BaseWinstatActivity implements View.OnClickListener {

    /**
     * 标题头部
     */
    private TitleBarView titleBar;
    /**
     * 起始时间
     */
    private TextView startView;
    /**
     * 终止时间
     */
    private TextView endView;
    /**
     * 专柜选择
     */
    private TextView counterNameView;
    /**
     * 上班时段段起始时间
     */
    private TextView existStartView;
    /**
     * 上班时段结束时间
     */
    private TextView existEndView;
    /**
     * 提示信息
     */
    private TextView alertView;
    /**
     * 上班操作
     */
    private Button operateButton;
    /**
     * 专柜选择框
     */
    private ListView counterListView;
    /**
     * 当前选中的 专柜Id
     */
    private String counterId;
    /**
     * 用于加载xml布局条目
     */
    private LayoutInflater inflater;
    /**
     * 排班项
     */
    private Reservation baSchedule;
    /**
     * 排班管理器
     */
    private ProtocolDataManager scheduleManager;
    /**
     * 专柜列表数据
     */
    private Employee counterData;
    /**
     * 专柜列表数据
     */
    private List<Counter> counters;
    /**
     * 操作标志
     */
    private int operateCode = 0;
    /**
     * 专柜选择列表
     */
    private PopupWindow counterPopup;
    /**
     * 月
     */
    private int month;
    /**
     * 天
     */
    private int day;
    /**
     * 年
     */
    private int year;
    /**
     * 小时
     */
    private int hour;
    /**
     * 分钟
     */
    private int minute;

    /**
     * 初始化布局控件
     */
    private void findViews() {
        // Must run after setContentView, because every lookup targets the inflated layout; the
        // later setup methods dereference these fields without null checks.
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        startView = (TextView) findViewById(R.id.sche_modify_start);
        endView = (TextView) findViewById(R.id.sche_modify_end);
        counterNameView = (TextView) findViewById(R.id.sche_modify_select_counter);
        existStartView = (TextView) findViewById(R.id.sche_modify_baexist_start);
        existEndView = (TextView) findViewById(R.id.sche_modify_baexist_end);
        alertView = (TextView) findViewById(R.id.sche_alert);
        operateButton = (Button) findViewById(R.id.sche_operate);
    }

    /**
     * 更新时间选择器UI
     *
     * @param dateView TextView
     */
    private void updateDateText(TextView dateView) {
        // Formats the shared fields as year-month-day; month is held 0-based, as Calendar and
        // DatePicker give it, so one is added, and values below 10 get a leading zero, e.g. month
        // 2 and day 7 give "03" and "07".
        dateView.setText(year + "-" + ((month + 1) < 10 ? ("0" + (month + 1)) : (month + 1)) + "-"
                + (day < 10 ? ("0" + day) : (day)));
    }

    /**
     *初始化业务数据
     */
    private void initData() {
        // With no extras, operateCode keeps 0 and baSchedule stays null, which setupViews treats
        // as a new entry; a missing "operatecode" key also reads as 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operateCode = extras.getInt("operatecode");
            baSchedule = (Reservation) extras.getSerializable("BaSchedule");
        }

        inflater = LayoutInflater.from(this);
        // 获取专柜数据
        counterData = CartCache.getInstance().getConfig();
        if (counterData != null) {
            counters = counterData.getCounters();
        }

        // 无专柜数据时、用排班项构造默认专柜
        if (counters == null) {
            counters = new ArrayList<Counter>();
            if (baSchedule != null) {
                Counter counter = new Counter(baSchedule.getCounterId(), baSchedule.getCounterName());
                counters.add(counter);
            }
        }

        // Needs inflater, set just above, and the counters field already settled, since the
        // adapter reads it; setupListeners later relies on counterListView, which is created here.
        initCounterPopup();

        scheduleManager = ProtocolDataManager.getInstance();
        // 获取日历的一个实例，里面包含了当前的年月日
        Calendar calendar = Calendar.getInstance();
        // minute is not read from the calendar, so it stays 0 until a time is picked; hour becomes
        // the default for both time views in setupViews.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 选择和更新时间
     *
     * @param dateView TextView
     */
    private void pickDate(final TextView dateView) {
        // 绑定监听器
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                // The picked date replaces the shared fields, then the view passed to pickDate is
                // redrawn from them by updateDateText.
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
                updateDateText(dateView);
            }
        };
        // 弹出日期的对话框
        new DatePickerDialog(this, dateListener, year, month, day).show();
    }

    /**
     * @param timeView TextView
     */
    private void pickTime(final TextView timeView) {
        // 显示时间选择框
        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                // The picked minute is stored, but the text keeps only the hour, padded to two
                // digits with ":00" appended, e.g. 9 gives "09:00" and 14 gives "14:00".
                hour = selectedHour;
                minute = selectedMinute;
                timeView.setText(String.valueOf((hour < 10 ? ("0" + hour + ":00") : (hour + ":00"))));
            }

        };

        // Opens a 24-hour dialog at the shared hour and minute, which onClick may just have
        // reloaded from the tapped view.
        new TimePickerDialog(this, timeListener, hour, minute, true).show();
    }

    /**
     * 初始化界面数据
     */
    private void setupViews() {
        // The delete button starts visible and is hidden further down when there is no schedule to
        // delete.
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setTitle(this.getString(R.string.mmbr_loreal_ba_sche_title));
        titleBar.setRightBtnTitle(this.getString(R.string.del));
        // Code 1 locks both date views so only hours and counter can change; any other code leaves
        // the dates editable.
        if (operateCode == 1) {
            //编辑模式下不能更改日期
            startView.setEnabled(false);
            endView.setEnabled(false);
            operateButton.setText(this.getString(R.string.mmbr_loreal_ba_sche_confirm_update));
        } else {
            startView.setEnabled(true);
            endView.setEnabled(true);
            operateButton.setText(this.getString(R.string.mmbr_loreal_ba_sche_confirm_add));
        }
        // 根据不同入口，显示不同界面和操作
        if (baSchedule == null) {
            // New entry: both dates show today from initData, and both times show the current hour
            // unpadded, e.g. hour 9 gives "9:00".
            updateDateText(startView);
            updateDateText(endView);
            existStartView.setText(String.valueOf(hour) + ":00");
            existEndView.setText(String.valueOf(hour) + ":00");
            // 不可删
            titleBar.setRightBtnVisiable(View.GONE);
        } else {
            // 有预约关联的不可操作
            if (TextUtils.isEmpty(baSchedule.getReserveId()) && baSchedule.isActive()) {
                // Editing stays open only for an active schedule with an empty reserve id;
                // otherwise the counter, both times, submit and delete are disabled, and alertView
                // shows the inactive message, which takes precedence, or the booked message.
                counterNameView.setEnabled(true);
                existStartView.setEnabled(true);
                existEndView.setEnabled(true);
                operateButton.setEnabled(true);
                operateButton.setBackgroundColor(this.getResources().getColor(R.color.bg_color_golden));
                titleBar.setRightBtnEnabled(true);
                alertView.setVisibility(View.GONE);
            } else {
                counterNameView.setEnabled(false);
                existStartView.setEnabled(false);
                existEndView.setEnabled(false);
                operateButton.setEnabled(false);
                operateButton.setBackgroundColor(this.getResources().getColor(R.color.grey));
                titleBar.setRightBtnEnabled(false);
                // 历史记录或已预约
                if (!baSchedule.isActive()) {
                    alertView.setText(R.string.mmbr_loreal_ba_sche_oldhistory_warning);
                } else {
                    alertView.setText(R.string.mmbr_loreal_ba_sche_hasappoint_warning);
                }

                alertView.setVisibility(View.VISIBLE);
            }

            // 无日期时、日期默认为当天
            if (!TextUtils.isEmpty(baSchedule.getDate())) {
                // The date text is read at fixed offsets 0-4, 5-7 and 8-10, so it must be at least
                // ten characters in year-month-day layout, or parseInt or substring throws here.
                startView.setText(baSchedule.getDate());
                endView.setText(baSchedule.getDate());
                year = Integer.parseInt(baSchedule.getDate().substring(0, 4));
                month = Integer.parseInt(baSchedule.getDate().substring(5, 7));
                day = Integer.parseInt(baSchedule.getDate().substring(8, 10));
            } else {
                updateDateText(startView);
                updateDateText(endView);
            }

            if (!TextUtils.isEmpty(baSchedule.getTime())) {
                try {
                    // Offsets 0-2 and 3-5 are read as start and end hours, e.g. a value such as
                    // "09-18" gives "09:00" and "18:00"; a shorter string makes substring throw,
                    // and both views then fall back to the current hour.
                    existStartView.setText(baSchedule.getTime().substring(0, 2) + ":00");
                    existEndView.setText(baSchedule.getTime().substring(3, 5) + ":00");
                } catch (Exception e) {
                    Logger.timeTraceError(e);
                    existStartView.setText(String.valueOf(hour) + ":00");
                    existEndView.setText(String.valueOf(hour) + ":00");
                }
            } else {
                existStartView.setText(String.valueOf(hour) + ":00");
                existEndView.setText(String.valueOf(hour) + ":00");
            }

            // counterId comes straight from the schedule, so a submit without a new counter choice
            // sends the original counter.
            counterId = baSchedule.getCounterId();
            counterNameView.setText((baSchedule.getCounterName() != null) ? baSchedule.getCounterName() : "");
        }
    }

    /**
     * 添加控件监听
     */
    private void setupListeners() {
        // 返回
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through NaviEngine without setting a result, unlike a successful
                // operation in operateCallback.
                NaviEngine.doJumpBack(FC_BA_ScheduleModifyActivity.this);
            }
        });

        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete sends the schedule id and current view values with operate code 2; hours
                // are sent without ":00", e.g. "09:00" becomes "09". No request is made when there
                // is no schedule.
                if (baSchedule != null) {
                    scheduleManager.requestCustomers(counterId, baSchedule.getScheduleId(), startView.getText().toString(), endView.getText().toString(),
                            existStartView.getText().toString().replace(":00", ""),
                            existEndView.getText().toString().replace(":00", ""), 2);
                }
            }
        });

        // The activity's own onClick handles all six views by dispatching on view id.
        startView.setOnClickListener(this);
        endView.setOnClickListener(this);
        counterNameView.setOnClickListener(this);
        existStartView.setOnClickListener(this);
        existEndView.setOnClickListener(this);
        operateButton.setOnClickListener(this);

        // 专柜选择
        counterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // position indexes counters directly, the same list CounterAdapter draws from, so
                // the tapped row and the chosen counter match.
                counterPopup.dismiss();
                if (counters != null) {
                    counterId = counters.get(position).getCounterId();
                    counterNameView.setText(counters.get(position).getCounterName());
                }
            }

        });

        // Paired with removeListener in onDestroy so the singleton manager stops calling back into
        // this activity once it is destroyed.
        scheduleManager.addListener(operateCallback);
    }

    /**
     * 专柜展示对话框
     */
    private void initCounterPopup() {
        View contentView = inflater.inflate(R.layout.wincrm_dlg_lorealba_sche_counterselt_dialog_layout, null);
        // The popup wraps its content and takes focus; outside touches are enabled, and a fully
        // transparent background drawable is set along with them.
        counterPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        counterPopup.setOutsideTouchable(true);

        counterPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        counterPopup.setFocusable(true);

        counterListView = (ListView) contentView.findViewById(R.id.schelist_counterslet_lv);
        // The adapter reads the counters field on every call, so initData must fill that field
        // before this runs.
        CounterAdapter adapter = new CounterAdapter();
        counterListView.setAdapter(adapter);
    }

    /**
     * 校验输入信息
     *
     * @return boolean 是否校验通过
     */
    private boolean validateInput() {
        // 校验时间合理性
        if (TimeUtils.parseDateMillis(startView.getText().toString()) > TimeUtils.parseDateMillis(endView.getText().toString())) {
            // Checks run in order and stop at the first failure, each writing its message to
            // alertView: start after end, span over 14 days, start hour not before end hour, then
            // empty counter name.
            alertView.setVisibility(View.VISIBLE);
            alertView.setText(this.getString(R.string.mmbr_loreal_ba_sche_datewarning));
        } else if ((TimeUtils.parseDateMillis(endView.getText().toString()) - TimeUtils.parseDateMillis(startView.getText().toString())) > 1209600000L) {
            // 排班跨度不能超过14天
            alertView.setVisibility(View.VISIBLE);
            // 1209600000 ms is 14 × 24 × 3600 × 1000; the test is strictly greater-than, so a span
            // of exactly 14 days passes, e.g. start day 1 and end day 15 pass, day 16 fails.
            alertView.setText(this.getString(R.string.mmbr_loreal_ba_sche_error_44805));
        } else if (Integer.parseInt(existStartView.getText().toString().replace(":00", "")) >= Integer.parseInt(existEndView.getText().toString()
                .replace(":00", ""))) {
            // Hours are compared as integers after removing ":00", so "9:00" against "10:00"
            // compares 9 with 10; equal hours fail because of >=.
            alertView.setVisibility(View.VISIBLE);
            alertView.setText(this.getString(R.string.mmbr_loreal_ba_sche_timewarning));
        } else if (TextUtils.isEmpty(counterNameView.getText().toString())) {
            alertView.setVisibility(View.VISIBLE);
            alertView.setText(this.getString(R.string.mmbr_loreal_ba_sche_adress_null));
        } else {
            // Passing clears any earlier message, including the one setupViews may have shown.
            alertView.setVisibility(View.GONE);
            alertView.setText("");
            return true;
        }

        return false;
    }

    /**
     * 处理点击事件
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Date views are reparsed on each click so the picker opens at the shown date; the month
        // is reduced by one to the 0-based value DatePickerDialog expects, e.g. "03" gives 2.
        if (id == R.id.sche_modify_start) {
            String start = startView.getText().toString();
            year = Integer.parseInt(start.substring(0, 4));
            month = Integer.parseInt(start.substring(5, 7)) - 1;
            day = Integer.parseInt(start.substring(8, 10));
            pickDate(startView);
        } else if (id == R.id.sche_modify_end) {
            String end = endView.getText().toString();
            year = Integer.parseInt(end.substring(0, 4));
            month = Integer.parseInt(end.substring(5, 7)) - 1;
            day = Integer.parseInt(end.substring(8, 10));
            pickDate(endView);
        } else if (id == R.id.sche_modify_select_counter) {
            counterPopup.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else if (id == R.id.sche_modify_baexist_start) {
            // hour is reloaded from the view only for an existing schedule with a time; otherwise
            // the picker opens at whatever hour the shared field last held, the current hour or
            // the last pick.
            if (baSchedule != null && !TextUtils.isEmpty(baSchedule.getTime()))
                hour = Integer.valueOf(existStartView.getText().toString().replace(":00", ""));
            pickTime(existStartView);
        } else if (id == R.id.sche_modify_baexist_end) {
            if (baSchedule != null && !TextUtils.isEmpty(baSchedule.getTime()))
                hour = Integer.valueOf(existEndView.getText().toString().replace(":00", ""));
            pickTime(existEndView);
        } else if (id == R.id.sche_operate) {
            // Code 0 sends a null schedule id; code 1 sends the schedule's id and sends nothing
            // without a schedule; other codes send nothing. The outcome arrives later in
            // operateCallback.
            if (validateInput()) {
                switch (operateCode) {
                    case 0:
                        scheduleManager.requestCustomers(counterId, null, startView.getText().toString(), endView.getText().toString(), existStartView.getText()
                                .toString().replace(":00", ""), existEndView.getText().toString().replace(":00", ""), operateCode);
                        break;
                    case 1:
                        if (baSchedule != null) {
                            scheduleManager.requestCustomers(counterId, baSchedule.getScheduleId(), startView.getText().toString(), endView.getText()
                                    .toString(), existStartView.getText().toString().replace(":00", ""), existEndView.getText().toString()
                                    .replace(":00", ""), operateCode);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_schedulemodify_layout);
        // Order matters: initData needs nothing from the views, but setupViews needs the views and
        // data, and setupListeners needs counterListView from initData.
        findViews();
        initData();
        setupViews();
        setupListeners();
        setPageId("FC_BA_Schedule_Edit");
        updateStatAccount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // operateCallback is assigned at construction, and scheduleManager was set in initData, so
        // removal here reaches the same manager.
        if (operateCallback != null) {
            scheduleManager.removeListener(operateCallback);
        }
    }

    /**
     * 回调接口
     */
    ProtocolDataManager.DataListener operateCallback = new ProtocolDataManager.DataListener() {
        @Override
        public void onDataChanged(int type, Object data) {
            // The waiting dialog is dismissed on every callback from the shared manager, whatever its type.
            dismissLoading();
            // Only type 448 is handled; any other type only dismisses the loading dialog.
            switch (type) {
                case 448:
                    ResponseParser result = null;
                    if (data != null) {
                        result = (ResponseParser) data;
                        // Error 0 shows success, returns RESULT_OK to the caller and leaves the
                        // page; each listed code shows its own message and keeps the page open for
                        // correction; any other code, or null data, shows the generic failure
                        // message.
                        switch (result.error) {
                            case 0:
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_operate_sucess));
                                FC_BA_ScheduleModifyActivity.this.setResult(Activity.RESULT_OK);
                                NaviEngine.doJumpBack(FC_BA_ScheduleModifyActivity.this);
                                break;
                            case 44802:
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_error_44802));
                                break;
                            case 44803:
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_error_44803));
                                break;
                            case 44805:
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_error_44805));
                                break;
                            case 44806:
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_error_44806));
                                break;
                            case 44807:
                                // Code 44807 reuses the inactive-history warning that setupViews
                                // shows for inactive schedules.
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_oldhistory_warning));
                                break;
                            default:
                                // 操作失败
                                FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_operate_fail));
                                break;
                        }
                    } else {
                        FC_BA_ScheduleModifyActivity.this.showToast(FC_BA_ScheduleModifyActivity.this.getString(R.string.mmbr_loreal_ba_sche_operate_fail));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 专柜选择列表适配器
     */
    class CounterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows when the list is null, so the popup opens empty rather than throwing.
            return counters != null ? counters.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCounter(position);
        }

        public Counter getCounter(int position) {
            // Only a null list yields null; a position outside a non-null list throws from
            // List.get.
            return counters != null ? counters.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CounterViewHolder counterViewHolder;
            // A row is inflated only when no recycled view is offered; its holder is kept in the
            // view tag so recycled rows skip findViewById.
            if (convertView == null) {
                counterViewHolder = new CounterViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_schemodify_counter_layout, null);
                counterViewHolder.label = (TextView) convertView.findViewById(R.id.counter);
                convertView.setTag(counterViewHolder);
            } else {
                counterViewHolder = (CounterViewHolder) convertView.getTag();
            }

            if (counters != null) {
                // Reads counters by position, matching getCount, so every row index lies within
                // the list.
                counterViewHolder.label.setText(counters.get(position).getCounterName());
            } else {
                counterViewHolder.label.setText("");
            }

            return convertView;
        }

        class CounterViewHolder {
            TextView label;
        }
    }

}
