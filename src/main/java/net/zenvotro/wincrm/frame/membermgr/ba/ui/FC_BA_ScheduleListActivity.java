/*
 * Lists schedules grouped by date in a drag list that grows one date group at a time, and lets the
 * user check schedules and delete the checked ones. groups holds the shown window of CartCache
 * groups. startIndex and endIndex are the cache indices just before its first and just after its
 * last group, so onRefresh prepends group startIndex and onLoadMore appends group endIndex. Every
 * addition goes through loadItems, which posts an AddItemTask, and then insertItem, which uses
 * loadDirection to pick the end and move the matching index. Checkbox clicks write the selection
 * into CartCache and keep its set of checked group names in step. Flags 145 and 448 with no error,
 * or an OK edit result, re-sync the window with the cache through loadItems(null, false).
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.datamodle.Reservation;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.view.DragListView;

public class FC_BA_ScheduleListActivity extends BaseWinstatActivity implements OnClickListener, ProtocolDataManager.DataListener, DragListView.DragListener {
    private DragListView listView;
    /**
     * The date groups shown, in display order; ParentAdapter draws from it, and loadItems,
     * insertItem and the checkbox handlers read or change it.
     */
    private LinkedList<SparseArray<Object>> groups;
    private ParentAdapter parentAdapter;
    private LayoutInflater inflater;
    private TitleBarView titleBar;
    /**
     * A value of 1 makes insertItem prepend the next group; any other value appends it.
     */
    private int loadDirection = 0;
    /**
     * Cache index of the group one before the first shown group; onRefresh fetches it.
     */
    private int startIndex = 0;
    /**
     * Cache index of the group one after the last shown group; onLoadMore fetches it.
     */
    private int endIndex = 0;
    /**
     * Title and checked state of the group checkbox clicked last.
     */
    private String selectedKey = "";
    private boolean selectedChecked = false;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_schedulelist_layout);
        initViews();
        setupData();
        setupTitleBar();
        setPageId("FC_BA_ScheduleList");
        updateStatAccount();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Also drops any AddItemTask this screen still has queued on the shared main handler.
        UtilsThread.getMainHandler().removeCallbacksAndMessages(this);
    }

    private void addItem(SparseArray<Object> item) {
        // Always takes the add path of loadItems.
        loadItems(item, true);
    }

    // groups are SparseArrays: key 8211 holds the date title, key 8212 the schedules of that date
    private synchronized void loadItems(SparseArray<Object> item, boolean add) {
        if (add) {
            // A null group, or one already in the window, is ignored and no waiting dialog is
            // shown.
            if (item != null && !this.groups.contains(item)) {
                // The waiting dialog shown here is dismissed in insertItem.
                showWaitingDialog();
                AddItemTask task = new AddItemTask(this, item);
                // Posted with this activity as the token, 100 ms ahead, so onDestroy can cancel
                // it; the insertion itself happens in insertItem.
                UtilsThread.getMainHandler().postAtTime(task, this, SystemClock.uptimeMillis() + 100);
            }
        } else {
            // The shown groups go back to the cache before the indices are recomputed from it.
            CartCache.getInstance().replaceGroups(this.groups);
            if (this.groups != null && this.groups.size() > 0) {
                // The indices are rebuilt around the titles of the first and last shown groups: if
                // those sit at cache indices 3 and 6, startIndex becomes 2 and endIndex becomes 7.
                this.startIndex = CartCache.getInstance().findGroupIndex((String) groups.get(0).get(8211)) - 1;
                this.endIndex = CartCache.getInstance().findGroupIndex((String) groups.get(groups.size() - 1).get(8211)) + 1;
                // Posted without the activity token, so onDestroy's
                // removeCallbacksAndMessages(this) does not cancel it.
                UtilsThread.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        parentAdapter.notifyDataSetChanged();
                        dismissLoading();
                    }
                });
            } else {
                // With nothing shown, the window restarts on the current group exactly as
                // setupData does, appending it.
                int current = CartCache.getInstance().findCurrentGroupIndex();
                this.startIndex = current - 1;
                this.endIndex = current;
                this.loadDirection = 0;
                addItem(CartCache.getInstance().getGroup(current));
            }
        }
    }

    /**
     * Static, with a weak reference, so a queued task does not keep a finished activity alive; it
     * carries the group to insert.
     */
    static class AddItemTask implements Runnable {
        private WeakReference<FC_BA_ScheduleListActivity> activityRef;
        private SparseArray<Object> item;

        public AddItemTask(FC_BA_ScheduleListActivity activity, SparseArray<Object> item) {
            this.activityRef = new WeakReference<FC_BA_ScheduleListActivity>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            FC_BA_ScheduleListActivity activity = activityRef.get();
            if (activity != null) {
                activity.insertItem(item);
            }
        }
    }

    private void insertItem(SparseArray<Object> group) {
        // Prepending lowers startIndex and appending raises endIndex, so each index keeps pointing
        // one past the window. Starting from current group 5, the window is [5] with startIndex 4
        // and endIndex 6; onLoadMore then adds group 6 and moves endIndex to 7.
        if (this.loadDirection == 1) {
            this.startIndex--;
            this.groups.addFirst(group);
        } else {
            this.endIndex++;
            this.groups.addLast(group);
        }
        this.parentAdapter.notifyDataSetChanged();
        dismissLoading();
    }

    private void initViews() {
        this.listView =  (DragListView) this.findViewById(R.id.schelist_lv);
        this.titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        deleteButton = (Button) findViewById(R.id.schelist_del);
    }

    private void setupData() {
        // With no cached items a one-button dialog is shown whose button runs doJumpBack; setup
        // still continues below and builds the empty list.
        if (CartCache.getInstance().getItems() == null || CartCache.getInstance().getItems().size() <= 0) {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.title = getString(R.string.alert_title);
            options.message = getString(R.string.mmbr_loreal_ba_sche_nosche);
            options.buttonCallback = new Runnable() {
                @Override
                public void run() {
                    NaviEngine.doJumpBack(FC_BA_ScheduleListActivity.this);
                }
            };
            DialogFactory.createOneButtonDialog(this.hostActivity, options);
        }
        this.inflater = LayoutInflater.from(this);
        this.groups = new LinkedList<SparseArray<Object>>();
        this.parentAdapter = new ParentAdapter();
        this.listView.setAdapter(this.parentAdapter);
        // This activity receives the list's onRefresh and onLoadMore callbacks.
        this.listView.setDListViewListener(this);
        ProtocolDataManager.getInstance().addListener(this);
        int current = CartCache.getInstance().findCurrentGroupIndex();
        // The window starts empty around the current group, with startIndex one below it and
        // endIndex on it, so the insertion that follows moves endIndex one past it.
        this.startIndex = current - 1;
        this.endIndex = current;
        addItem(CartCache.getInstance().getGroup(current));
    }

    private void setupTitleBar() {
        this.titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_ScheduleListActivity.this);
            }
        });
        // The back button is hidden; the right button runs the same doJumpBack as the back
        // listener.
        this.titleBar.setBackBtnVisiable(View.GONE);
        this.titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.mmbr_loreal_ba_sche_calendar));
        titleBar.setTitle(getString(R.string.mmbr_loreal_ba_sche_title));
        titleBar.setRightBtnListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_ScheduleListActivity.this);
            }
        });
        this.deleteButton.setOnClickListener(this);
    }

    @Override
    public void onDataChanged(int basiclflag, Object object) {
        switch (basiclflag) {
            case 145:
                ResponseParser wbe = (ResponseParser) object;
                if (wbe.error == 0) {
                    loadItems(null, false);
                }
                break;
            // For flag 448 the loading dialog is dismissed before the error check, so it closes
            // whether or not the call succeeded.
            case 448:
                dismissLoadingAsync();
                ResponseParser bean = (ResponseParser) object;
                if (bean.error == 0) {
                    loadItems(null, false);
                }
                break;
            default:
                break;
        }
    }

    class ParentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One row per shown date group; each row holds its own nested list of that date's
            // schedules.
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return getGroup(position);
        }

        public SparseArray<Object> getGroup(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ParentHolder holder;
            if (convertView == null) {
                holder = new ParentHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_schelist_parent_layout, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.parent_title);
                holder.childList = (ListView) convertView.findViewById(R.id.parent_lv);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.parent_cb);
                convertView.setTag(holder);
            } else {
                holder = (ParentHolder) convertView.getTag();
            }
            final SparseArray<Object> group = groups.get(position);
            // The 8211 title doubles as the group's key in CartCache name lookups, and the 8212
            // list feeds a fresh child adapter and click listener on every bind.
            holder.titleText.setText((CharSequence) group.get(8211));
            ChildAdapter adapter = new ChildAdapter((List<Reservation>) group.get(8212));
            holder.childList.setAdapter(adapter);
            holder.childList.setOnItemClickListener(new ChildItemClickListener((List<Reservation>) group.get(8212)));
            // The group checkbox is enabled from hasMissingRequired for the title, and it is
            // checked only when the title is among the cache's names.
            holder.checkBox.setEnabled(CartCache.getInstance().hasMissingRequired((String) group.get(8211)));
            if (CartCache.getInstance().getNames() != null && CartCache.getInstance().getNames().contains((String) group.get(8211))) {holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View v) {
                    // The checked state and title are kept in fields, then applied to every
                    // schedule of the group through setChecked before the groups are written back.
                    FC_BA_ScheduleListActivity.this.selectedChecked = ((CheckBox) v).isChecked();
                    FC_BA_ScheduleListActivity.this.selectedKey = (String) group.get(8211);
                    CartCache.getInstance().setChecked((List<Reservation>) group.get(8212), selectedChecked);
                    CartCache.getInstance().replaceGroups(groups);
                    if (selectedChecked) {
                        // The name is added only when absent, so a title is never listed twice;
                        // unchecking removes it.
                        if (CartCache.getInstance().getNames() == null || !CartCache.getInstance().getNames().contains(selectedKey)) {
                            CartCache.getInstance().addName(selectedKey);
                        }
                    } else {
                        CartCache.getInstance().removeName(selectedKey);
                    }
                    // Rebinding all rows redraws the child checkboxes from their updated selected
                    // flags.
                    parentAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ParentHolder {
            TextView titleText;
            ListView childList;
            CheckBox checkBox;
        }
    }

    class ChildAdapter extends BaseAdapter {
        List<Reservation> items;

        public ChildAdapter(List<Reservation> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return getItemAt(arg0);
        }

        public Reservation getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_schelist_child_layout, null);
                holder.addressText = (TextView) convertView.findViewById(R.id.child_adress);
                holder.timeText = (TextView) convertView.findViewById(R.id.child_time);
                holder.alertText = (TextView) convertView.findViewById(R.id.child_alert);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.child_cb);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            final Reservation item = items.get(position);
            // A null counter name shows as an empty string.
            String addressText = (item.getCounterName() != null) ? item.getCounterName() : "";
            holder.addressText.setText(addressText);
            if (!TextUtils.isEmpty(item.getTime())) {
                String[] time = item.getTime().split("\\-");
                // Same time format as FC_BA_ScheduleActivity: "9-11" shows as 9:00 over 11:00.
                holder.timeText.setText(time[0] + ":00\n" + time[1] + ":00");
            } else {
                holder.timeText.setText("--:--\n--:--");
            }
            if (!TextUtils.isEmpty(item.getReserveId())) {
                holder.alertText.setText(getString(R.string.mmbr_loreal_ba_sche_havedanappoint));
            } else {
                holder.alertText.setText("");
            }
            // schedules that already have an appointment cannot be selected
            if (item.isActive() && TextUtils.isEmpty(item.getReserveId())) {
                holder.checkBox.setEnabled(true);
            } else {
                holder.checkBox.setEnabled(false);
            }
            // Read from the item on every bind, so recycled rows never keep another item's checked
            // state.
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item's date serves as its group name. Unchecking one schedule always
                    // removes that name, so the group checkbox clears. Checking adds the name only
                    // once isGroupComplete reports the group done; otherwise the rows are not
                    // redrawn.
                    CartCache.getInstance().setItemChecked(item.getScheduleId(), ((CheckBox) v).isChecked());
                    CartCache.getInstance().replaceGroups(groups);
                    if (!((CheckBox) v).isChecked()) {
                        CartCache.getInstance().removeName(item.getDate());
                        parentAdapter.notifyDataSetChanged();
                    } else if (CartCache.getInstance().isGroupComplete(item.getDate())) {
                        CartCache.getInstance().addName(item.getDate());
                        parentAdapter.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        class ChildHolder {
            TextView addressText;
            TextView timeText;
            TextView alertText;
            CheckBox checkBox;
        }

    }

    @Override
    public synchronized void onRefresh() {
        this.loadDirection = 1;
        addItem(CartCache.getInstance().getGroup(this.startIndex));
    }

    @Override
    public synchronized void onLoadMore() {
        this.loadDirection = 0;
        addItem(CartCache.getInstance().getGroup(this.endIndex));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 2102036:
                // After a successful edit the window is rebuilt from the cache; other results
                // change nothing.
                if (resultCode == Activity.RESULT_OK) {
                    loadItems(null, false);
                }
                break;
            default:
                break;
        }
    }

    class ChildItemClickListener implements OnItemClickListener {
        private List<Reservation> items;

        public ChildItemClickListener(List<Reservation> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The child list has no header, so the position indexes the group's schedules
            // directly.
            Reservation reservation = items.get(position);
            Intent intent = new Intent(FC_BA_ScheduleListActivity.this, FC_BA_ScheduleModifyActivity.class);
            Bundle data = new Bundle();
            data.putSerializable("BaSchedule", reservation);
            // Opens the edit screen with operate code 1 and request code 2102036, the same values
            // FC_BA_ScheduleActivity uses.
            data.putInt("operatecode", 1);
            intent.putExtras(data);
            NaviEngine.doJumpForwardWithResult(FC_BA_ScheduleListActivity.this, intent, 2102036);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.schelist_del:
            // Only the schedule ids of the cache's selected items are sent; with nothing selected,
            // no dialog is shown and no request is made.
            List<Reservation> reservations = CartCache.getInstance().getSelectedItems();
            if (reservations != null && reservations.size() > 0) {
                List<String> reservationIds = new ArrayList<String>();
                for(Reservation reservation : reservations)
                {
                    reservationIds.add(reservation.getScheduleId());
                }
                showWaitingDialog();
                ProtocolDataManager.getInstance().requestRemoveSchedules(reservationIds);
            }
            break;
        }
    }
}
