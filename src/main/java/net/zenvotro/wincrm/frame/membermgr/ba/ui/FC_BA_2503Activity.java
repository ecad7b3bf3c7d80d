/*
 * Shows a plain text list of the liked products of one customer, read once in onCreate from the
 * customer id in the intent. The title bar's back button leaves through NaviEngine, and the page
 * is tagged for statistics once the list is set.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

/**
 * 会员喜欢的产品: lists the liked products of the customer whose id arrives under "customerid",
 * as FC_BA_2500Activity sends it. The customer is taken from the cached customer list.
 */
public class FC_BA_2503Activity extends BaseWinstatActivity {

    private static final String TAG = FC_BA_2503Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_2503_layout);

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.mmbr_loreal_ba_fc2503_title));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2503Activity.this);
            }
        });

        // The list starts empty, so a missing id, an unknown customer, a null liked list or a
        // failing lookup all end in an empty list on screen instead of no adapter.
        List<String> products = new ArrayList<String>();
        String customerId = getIntent().getStringExtra("customerid");
        // Any exception from the cache lookup is only logged, and the page still opens with
        // whatever products were copied.
        try {
            CustomerInfo2 customer = CartCache.getInstance().findCustomerById(customerId);
            if (customer != null && customer.getLikedProducts() != null) {
                products.addAll(customer.getLikedProducts());
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        ListView productList = (ListView) findViewById(R.id.member_liked_products_lv);
        productList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, products));

        // The page is tagged "FC_BA_2503" before updateStatAccount is called, once the list is
        // already on screen.
        setPageId("FC_BA_2503");
        updateStatAccount();
    }
}
