/*
 * Shows cached customers grouped into a nested list and lets the user open a chat with one of
 * them. onCreate runs initViews, initData and setListeners in that order: initData needs the views
 * already found, and setListeners needs the adapter that initData creates. Customers come from
 * CartCache and are grouped by ProtocolDataManager.groupCustomers, and the grouped list is handed
 * to NestingAdapter. A child click either shows a toast or starts a chat, depending on a
 * client-channel check and whether a given package is installed.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.libadapter.winchat.WinChatHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.ba.a.NestingAdapter;

/**
 * Birthday reminder list of members.
 *
 */
public class FC_BA_2300Activity extends BaseWinstatActivity {

    private final static String TAG = FC_BA_2300Activity.class.getSimpleName();

    private TitleBarView titleBar;
    private ListView reminderListView;

    /**
     * Grouped rows fed to NestingAdapter; it starts as an empty list and is replaced by
     * loadCustomers only when grouping succeeds.
     */
    private List<SparseArray<Object>> customers;
    private ProtocolDataManager customerManager;
    private NestingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_2300_layout);
        initViews();
        initData();
        setListeners();
        setPageId("FC_BA_2300");
        updateStatAccount();
    }

    private void initViews(){
        reminderListView = (ListView) findViewById(R.id.member_bir_reminder);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
    };

    private void initData(){
        customerManager = ProtocolDataManager.getInstance();
        customers = new ArrayList<SparseArray<Object>>();

        // Must run before the adapter is built, because loadCustomers swaps the field for a new
        // list and the adapter only receives whatever list the field holds at this point.
        loadCustomers();
        adapter = new NestingAdapter(this, customers);
        reminderListView.setAdapter(adapter);

        titleBar.setTitle(getString(R.string.mmbr_loreal_ba_fc2300_title));
    }

    private void setListeners(){
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2300Activity.this);

            }
        });

        adapter.setOnChildClickListener(new NestingAdapter.ChildClickListener() {
            @Override
            public void onChildClick(CustomerInfo2 customerInfo2) {
                if (customerInfo2 != null){
                    // On the BA client with that package installed, only a toast is shown and no
                    // chat is started.
                    if (ChannelChecks.isBaClient() && AppUtils.isPackageInstalled(FC_BA_2300Activity.this, "lorealba.net.zenvotro.wincrm")){
                        ToastHelper.showMessage(FC_BA_2300Activity.this, R.string.mmbr_loreal_ba_install);
                    }else{
                        WinChatHelper.startChatActivity(FC_BA_2300Activity.this, customerInfo2.getContactId(), customerInfo2.getName(), 1, false, false, customerInfo2);
                    }
                }
            }
        });
    }

    private void loadCustomers(){
        // This local list shadows the field. A null cache or a grouping exception leaves the field
        // as the empty list from initData, so the screen shows no rows.
        List<CustomerInfo2> customers = CartCache.getInstance().getCustomers();
        if (customers != null){
            try{
                this.customers = customerManager.groupCustomers(customers, true);
            }catch(Exception e){
                Logger.timeTraceArgs(TAG,e.getMessage());
            }
        }
    }
}
