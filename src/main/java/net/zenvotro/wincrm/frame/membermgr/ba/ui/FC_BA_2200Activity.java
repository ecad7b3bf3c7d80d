/*
 * Shows the customers held in CartCache, grouped by ProtocolDataManager, in a NestingAdapter list.
 * Tapping a customer opens a chat with them, unless the app runs on the BA channel and a certain
 * other package is installed, in which case a toast is shown instead. The groups are built once in
 * onCreate, so later changes to the cache do not appear.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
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
 * 会员分组列表界面，点击会员进入聊天
 */
public class FC_BA_2200Activity extends BaseWinstatActivity {

    private static final String TAG = FC_BA_2200Activity.class.getSimpleName();

    /**
     *  分组会员列表
     */
    private ListView listView;
    
    private NestingAdapter adapter;

    /**
     * 分组好的会员列表
     */
    private List<SparseArray<Object>> items;

    private ProtocolDataManager recordConverter;

    /**
     * 标题栏
     */
    private TitleBarView titleBar;

    private void initViews() {

        /**
         * 分组用的ListView
         */
        this.listView = (ListView) findViewById(R.id.member_return_vist);
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
    }

    private void initData() {
        
        recordConverter = ProtocolDataManager.getInstance();
        // Starts as an empty list, so the adapter has data even when no customers are cached or
        // grouping fails.
        this.items = new ArrayList<SparseArray<Object>>();
        // Must run before the adapter is built, because it may replace items with a new list that
        // an already-built adapter would not see.
        loadContacts();
        this.adapter = new NestingAdapter(this, this.items, false);
        this.listView.setAdapter(this.adapter);

        this.titleBar.setTitle(this.getString(R.string.mmbr_loreal_ba_fc2200_title));
    }

    private void initListeners() {
        
        this.titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2200Activity.this);
            }
        });
        
        // Registered after initData, which creates the adapter.
        this.adapter.setOnChildClickListener(new NestingAdapter.ChildClickListener() {

            @Override
            public void onChildClick(CustomerInfo2 customerInfo) {
                if(customerInfo != null){
                    if (ChannelChecks.isBaChannel()
                            && AppUtils.isPackageInstalled(FC_BA_2200Activity.this, "lorealba.net.zenvotro.wincrm")){
                        ToastHelper.showMessage(FC_BA_2200Activity.this, R.string.mmbr_loreal_ba_install);
                    } else {
                        // Opens the chat with the customer's contact id and name; the remaining
                        // arguments are fixed values.
                        WinChatHelper.startChatActivity(FC_BA_2200Activity.this, customerInfo.getContactId(), customerInfo.getName(), 
                                1, false,false,customerInfo);
                    }
                }
            }
        });
    }

    /**
     * 获取会员列表，并进行分组加载列表显示
     */
    private void loadContacts() {

        List<CustomerInfo2> customers = CartCache.getInstance().getCustomers();

        if (customers != null) {
            try {
                // A grouping error is logged with the tag and the exception's message, and items
                // stays the empty list.
                this.items = this.recordConverter.groupCustomers(customers, false);
            } catch (Exception e) {
                Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_2200_layout);
        
        initViews();
        
        initData();
        
        initListeners();

        setPageId("FC_BA_2200");
        updateStatAccount();

    }

}
