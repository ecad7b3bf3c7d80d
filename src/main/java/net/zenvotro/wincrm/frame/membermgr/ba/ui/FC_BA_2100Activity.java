/*
 * Shows a BA's work calendar. On creation it requests the current account's reservation list,
 * splits the returned orders by their enabled status into pending and completed lists, and marks
 * the dates of pending orders on the calendar. Clicking a day fills displayedOrders with that
 * day's pending orders for the list under the calendar. Clicking a row opens FC_BA_2101 for a
 * result, and a confirmed result moves that order into the completed list. The title bar's right
 * button passes the completed list to FC_BA_2102. The listeners, the adapter and the result
 * callback all share the lists, the date set and the selected id held in fields.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.SelectableItem;
import net.zenvotro.component.protocol.datamodle.ShopGroup;
import net.zenvotro.component.protocol.datamodle.ShopInfo;
import net.zenvotro.component.protocol.p3xx.ReservationListRequest;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.WinCalendarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.wincrm.R;

/**
 * BA工作日历界面
 */
public class FC_BA_2100Activity extends BaseWinstatActivity {

    private static final String TAG = FC_BA_2100Activity.class.getSimpleName();

    /**
     * 标题栏
     */
    private TitleBarView titleBar;

    /**
     * 预约详情控制栏
     */
    private RelativeLayout detailLayout;

    /**
     * 预约详情控制栏中的展开箭头
     */
    private ImageView directionImage;

    /**
     * 预约详情列表
     */
    private ListView detailListView;
    
    private Context context;
    
    private WinCalendarView calendarView; 
    
    /**
     * Dates of pending orders, taken from each order's type field and handed to the calendar for
     * marking; because it is a set, several orders on one day give a single entry.
     */
    private Set<String> vaccineDates;
    
    /**
     * Day currently shown in dateText: today in dateFormat at start, then the calendar's day
     * string after each click.
     */
    private String selectedDate;
    
    /**
     * 选中日期的未完成预约
     */
    private List<ShopInfo> displayedOrders;
    
    /**
     * 未完成的预约
     */
    private List<ShopInfo> preorders; 
    
    /**
     * 已完成的预约
     */
    private List<ShopInfo> completedOrders;
    
    private TextView dateText;
    
    /**
     * Whether the reservation list under the calendar is visible; flipped by toggleClickListener
     * and forced to false after a confirmed result.
     */
    private boolean expanded = true;
    
    private String dateFormat = "yyyy-MM-dd";
    
    /**
     * Tag of the order last opened from the list, which onActivityResult uses to find the order to
     * move into completedOrders; it stays null until a row is clicked.
     */
    private String selectedOrderId = null;
    
    /**
     * Creates the empty collections, so that initViews can build the adapter over displayedOrders
     * and later callbacks only clear and refill them.
     */
    private void initData() {

        this.context = this;
        this.vaccineDates = new HashSet<String>();
        this.displayedOrders = new ArrayList<ShopInfo>();
        this.preorders = new ArrayList<ShopInfo>();
        this.completedOrders = new ArrayList<ShopInfo>();
    }

    /**
     * 
     * @Description 按状态对预约分组
     */
    private void populateOrders(ShopGroup orders) {
        
        // The for-each below needs shops to be non-null.
        List<ShopInfo> sourceOrders = orders.shops;
        
        // Clearing first means each response replaces the earlier split and marked dates instead
        // of adding to them.
        this.preorders.clear();
        this.completedOrders.clear();
        this.vaccineDates.clear();
        for (ShopInfo order : sourceOrders) {
            // enabled must hold an integer string, or parseInt throws and ends the split; 0 goes
            // to the pending list, 1 and 3 to the completed list, and any other value leaves the
            // order out of both.
            switch(Integer.parseInt(order.enabled)){
                case 0: {
                    this.preorders.add(order);
                    // type is treated as the order's date: it is the key the calendar marks here
                    // and the value dayClickListener compares with the clicked day.
                    this.vaccineDates.add(order.type);
                    break;
                }
                case 1: 
                case 3:  {
                    this.completedOrders.add(order);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 
     * @Description 初始化界面控件
     */
    private void initViews() {
        // Runs after initData because the adapter reads displayedOrders. Runs before initTitleBar
        // and initDate because those use titleBar and dateText, which are bound here.
        setContentView(R.layout.wincrm_acvt_cmmn_fv_ba_2100_list_layout);
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        this.detailLayout = (RelativeLayout) findViewById(R.id.detailcontroller);
        this.directionImage = (ImageView) findViewById(R.id.detailcontrollerdirection);
        this.detailListView = (ListView) findViewById(R.id.detailcontrollerlistview);
        this.calendarView = (WinCalendarView) findViewById(R.id.calendarView);
        this.dateText = (TextView) findViewById(R.id.detailcontrollerdate);
        
        this.calendarView.setOnDayClickedListener(this.dayClickListener);
        
        this.adapter = new PreorderAdapter();
        this.detailListView.setAdapter(this.adapter);
        this.detailListView.setOnItemClickListener(this.itemClickListener);
        this.detailLayout.setOnClickListener(toggleClickListener);
    }

    /**
     * Moves the pending order whose tag equals the given tag, ignoring case, into the completed
     * list, and sets its enabled to "1" so it reads as completed, like status 1 in populateOrders.
     */
    private void markOrderCompleted(String tag){
        
        ShopInfo orderToComplete = null;
        for(ShopInfo one : this.preorders){
            if(tag.equalsIgnoreCase(one.tag)){
                one.enabled = "1";
                // The contains check keeps an order from appearing twice on the completed screen.
                if(!this.completedOrders.contains(one)){
                    this.completedOrders.add(one);
                }
                orderToComplete = one;
            }
        }
        
        // Removal waits until after the loop because removing from preorders while iterating over
        // it would throw ConcurrentModificationException; orderToComplete holds the last match,
        // and when nothing matches no list changes and nothing is redrawn.
        if(orderToComplete != null){
            this.preorders.remove(orderToComplete);
            this.displayedOrders.remove(orderToComplete);
            this.adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 
     * @Description 初始化标题栏
     */
    private void initTitleBar() {
        
        this.titleBar.setTitle(getString(R.string.mmbr_loreal_ba_workcalendar));

        // 绑定返回监听器
        this.titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2100Activity.this);
            }
        });

        // The right button opens the completed-orders screen with whatever completedOrders holds
        // at click time.
        this.titleBar.setRightBtnVisiable(View.VISIBLE);
        this.titleBar.setRightBtnTitle(this.getString(R.string.mmbr_loreal_ba_fc2504_title));
        this.titleBar.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(context, FC_BA_2102Activity.class);
                
                Bundle bundle = new Bundle();
                // The key "competedDatas" must match the one FC_BA_2102 reads, and the cast holds
                // because completedOrders is an ArrayList, which is Serializable.
                bundle.putSerializable("competedDatas",
                        (Serializable) completedOrders);
                intent.putExtras(bundle);
                
                NaviEngine.doJumpForward(FC_BA_2100Activity.this, intent);
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void initDate(){
        // Starts on today's date in dateFormat; the list below stays empty until a day is clicked,
        // since only dayClickListener and markOrderCompleted change displayedOrders.
        this.selectedDate = new SimpleDateFormat(this.dateFormat).format(new Date());
        this.dateText.setText(this.selectedDate);
    }
    
    private void loadPreorders(){
        
        // The account's BA id selects whose reservations the request returns.
        WinAccountManager accountManager = WinAccountManager.getInstance(this);
        String baid = accountManager.getBaid(null);
        
        final ReservationListRequest request = new ReservationListRequest(0, baid, "1", "1", null, "");
        
        request.setListener(new BaseRequest.ProtocolListener() {
            
            @Override
            public void onProtocolResult(int state, ResponseParser rp, final String exception) {
                
                // rp.error selects the outcome: -1 is a failed send, reported as no network; 0 is
                // a response to inspect; any other code is looked up in ErrorCodes and shown only
                // when a message exists.
                switch (rp.error) {
                    
                    case -1:
                        
                        // 下发失败情况
                        ToastHelper.showMessage(FC_BA_2100Activity.this,
                                R.string.load_acvt_no_nw);
                        break;
                        
                    case 0:
                        
                        ShopGroup result = request.getResult();
    
                        // When selected is false, the user sees the no-network message if the
                        // device is offline, otherwise the exception text if it is non-empty, and
                        // nothing when both checks fail.
                        if( result.selected ){
                            
                            // The lists are filled directly in this callback; only the calendar
                            // update is done inside a ForegroundTask's onForeground.
                            populateOrders(result);
                            
                            new ForegroundTask()
                            {
                                @Override
                                public void onForeground()
                                {
                                    calendarView.setVaccineDates(vaccineDates);
                                }
                            }.start();
                            
                        }else{
                            
                            new ForegroundTask() {
                                @Override
                                public void onForeground() {

                                    if (!NetworkUtils
                                            .isNetworkAvailable(context)) {
                                        ToastHelper
                                                .showMessage(
                                                        context,
                                                        R.string.preorder_no_net_to_lookup_orders);
                                    } else if (!TextUtils
                                            .isEmpty(exception)) {
                                        ToastHelper.showMessage(context,
                                                exception);
                                    }
                                }
                            }.start();
                        }
                        break;

                    default:
                        
                        // 请求业务执行失败
                        String errMsg = ErrorCodes
                        .getErrorMessage(rp.error);
                        if (!TextUtils
                                .isEmpty(errMsg)) {
                            ToastHelper
                                    .showMessage(
                                            FC_BA_2100Activity.this,
                                            errMsg);
                        }
                        break;
                }
            }
        });

        request.send(true);
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            SelectableItem preorder = new SelectableItem();
            // position indexes displayedOrders, so the clicked row's order is wrapped in a
            // SelectableItem, which FC_BA_2101 reads under the key "preorder".
            preorder.item = adapter.getPreorder(position);
            
            // Remembered so that the detail screen's result can be tied back to this order.
            selectedOrderId = preorder.item.tag;
            
            Intent intent = new Intent(context,FC_BA_2101Activity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("preorder", preorder);
            intent.putExtras(bundle);
            
            // 8208 is the request code that onActivityResult matches; FC_BA_2101 returns RESULT_OK
            // with state 1 after a successful confirmation.
            NaviEngine.doJumpForwardWithResult(FC_BA_2100Activity.this, intent, 8208);
            
        }
    };
    
    private PreorderAdapter adapter;
    
    /**
     * A clicked day rebuilds displayedOrders from the pending orders whose type equals the date
     * string, ignoring case. For example, with three pending orders of which two share the clicked
     * date, the list shows those two. Completed orders are never listed here.
     */
    private WinCalendarView.OnDayClickedListener dayClickListener  = new WinCalendarView.OnDayClickedListener() {
        
        @Override
        public void onDayClicked( String date) {
            
            selectedDate = date;
            dateText.setText(selectedDate);
            
            displayedOrders.clear();
            for(ShopInfo order : preorders){
                if(order.type.equalsIgnoreCase(selectedDate)){
                    displayedOrders.add(order);
                }
            }
            
            adapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Reads displayedOrders directly, so every change to that list must be followed by
     * notifyDataSetChanged, as dayClickListener and markOrderCompleted do.
     */
    private class PreorderAdapter extends BaseAdapter {

        public ShopInfo getPreorder(int position){
            return FC_BA_2100Activity.this.displayedOrders.get(position);
        }
        
        @Override
        public int getCount() {
            return FC_BA_2100Activity.this.displayedOrders.size();
        }

        @Override
        public Object getItem(int position) {
            return getPreorder(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder in its tag, so the four findViewById lookups run
            // only when a row is first inflated.
            if (convertView == null) {
                
                holder = new ViewHolder();
                convertView = LayoutInflater.from(FC_BA_2100Activity.this.context).inflate(R.layout.wincrm_item_mmbr_ba_preorder_list_layout, null);
                
                holder.timeText = (TextView) convertView.findViewById(R.id.mmbr_pre_time);
                holder.nameText = (TextView) convertView.findViewById(R.id.mmbr_pre_name);
                holder.serviceText = (TextView) convertView.findViewById(R.id.mmbr_pre_sercontent);
                holder.addressText = (TextView) convertView.findViewById(R.id.mmbr_pre_adress);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Each field falls back to "---" when null; the order's status string fills the time
            // column.
            holder.timeText.setText(FC_BA_2100Activity.this.displayedOrders.get(position).status != null?FC_BA_2100Activity.this.displayedOrders.get(position).status:"---");
            holder.nameText.setText(FC_BA_2100Activity.this.displayedOrders.get(position).name != null?FC_BA_2100Activity.this.displayedOrders.get(position).name:"---");
            holder.serviceText.setText(FC_BA_2100Activity.this.displayedOrders.get(position).content != null?FC_BA_2100Activity.this.displayedOrders.get(position).content:"---");
            holder.addressText.setText(FC_BA_2100Activity.this.displayedOrders.get(position).poiAddress != null?FC_BA_2100Activity.this.displayedOrders.get(position).poiAddress:"---");
            
            return convertView;
        }
        
        class ViewHolder {
            
            TextView timeText;
           
            TextView nameText;
            
            TextView serviceText;
            
            TextView addressText;
        }
    
    }

    /**
     * 
     * @Description 控制详情列表展开
     * 
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The id check limits the toggle to the detail bar. Each click flips the list between
            // shown and hidden and swaps the arrow image; INVISIBLE keeps the list's space in the
            // layout.
            if (v.getId() == R.id.detailcontroller) {
                if ( expanded ) {
                    expanded = false;
                    directionImage.setImageResource(R.drawable.component_img_cmmn_iten_unselect);
                    detailListView.setVisibility(View.INVISIBLE);
                } else {
                    expanded = true;
                    directionImage.setImageResource(R.drawable.component_img_cmmn_iten_select);
                    detailListView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a RESULT_OK from the detail screen counts; a missing intent, or a state other than
        // 1 (0 when the extra is absent), leaves everything as it was.
        if ( requestCode == 8208 && resultCode == Activity.RESULT_OK) {
            
            if(data != null){
                
                int state = data.getIntExtra("state", 0);
                if(this.selectedOrderId != null && state == 1){
                    
                    // The list is collapsed into the same state the toggle produces, then the
                    // order is moved out of it.
                    this.expanded = false;
                    this.directionImage.setImageResource(R.drawable.component_img_cmmn_iten_unselect);
                    this.detailListView.setVisibility(View.INVISIBLE);
                    
                    this.markOrderCompleted(this.selectedOrderId);
                }
            }
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        initData();

        initViews();

        initTitleBar();
        
        initDate();
        
        // Requested last, after the calendar, lists and adapter exist, since the response callback
        // writes into them.
        loadPreorders();
        
        setPageId("FC_BA_2100");
        updateStatAccount();
    }
}
