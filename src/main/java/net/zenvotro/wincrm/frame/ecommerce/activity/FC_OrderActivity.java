/*
 * Shows a list of orders taken from OrderStore and opens a detail screen for the tapped one.
 * onCreate first prunes the store so that only orders in state "2" remain. It then binds the
 * shared orders list to OrderAdapter and the click listener, and finally shows the empty-state
 * layout if nothing is left. The adapter and the listener both read the same orders field, so a
 * row position is also the index into that list. The tapped order's orderNo653 is what
 * FC_OrderDetailActivity receives to look the order up again.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderStore;

/**
 * 订单列表
 */
public class FC_OrderActivity extends ResourceDownloaderBaseActivity {
    /**
     * 抢房源Listview
     */
    private ListView orderListView;

    /** 适配器 */
    private OrderAdapter orderAdapter;
    /**
     * Starts empty and is replaced in onCreate by the list from OrderStore.getOrders(); the
     * adapter and the click listener index into whatever this field holds.
     */
    private List<OrderInfo> orders = new ArrayList<OrderInfo>();

    public static final String EXTRA_ORDER_NO = null;

    /**
     * Only ever makes the no-order layout visible, when there is no adapter or it has no rows; it
     * never hides it again, and onCreate calls it once after the adapter is set.
     */
    private void showNoOrderView() {
        if (orderAdapter == null || orderAdapter.getCount() <= 0) {
            LinearLayout layout = (LinearLayout) this
                    .findViewById(R.id.no_order_view);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {
        dismissLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_order_layout);
        this.orderListView = (ListView) this.findViewById(R.id.ticket_lv);
        this.orders = OrderStore.getOrders();
        // 删除状态不是已支付的订单，删除后在同一下标继续检查
        int i = 0;
        while (i < orders.size()) {
            OrderInfo order = orders.get(i);
            if ("2".equals(order.state)) {
                i++;
                continue;
            }
            // Any state other than "2", a null state included, gets the order removed from the
            // store by its orderNo653, and the index does not move in this branch.
            OrderStore.deleteOrder(order.orderNo653);

        }
        orderAdapter = new OrderAdapter();
        this.orderListView.setAdapter(orderAdapter);
        this.orderListView.setOnItemClickListener(this.itemClickListener);
        showNoOrderView();
    }

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener works from the position, not the id.
            return 0;
        }

        class OrderViewHolder {

            TextView orderNoView;
            TextView orderTypeView;
            TextView orderSubjectView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderInfo order = orders.get(position);
            OrderViewHolder holder;
            // A new row inflates the item layout and caches its three text views in a holder
            // stored as the view's tag; a recycled row takes that holder back from the tag, so
            // both paths reach the setText calls with the same holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(FC_OrderActivity.this)
                        .inflate(
                                R.layout.wincrm_item_order_layout,
                                null);
                holder = new OrderViewHolder();
                holder.orderNoView = (TextView) convertView
                        .findViewById(R.id.ticket_order_no);
                holder.orderTypeView = (TextView) convertView
                        .findViewById(R.id.order_type);
                holder.orderSubjectView = (TextView) convertView
                        .findViewById(R.id.order_subject);
                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }
            holder.orderNoView.setText(order.orderNo653);
            String type = order.state;
            // States "1", "3" and "2" map to their labels; a null, empty or any other state leaves
            // the label text untouched.
            if (type != null && !type.equals("")) {
                if (type.equals("1")) {
                    holder.orderTypeView.setText("未支付");
                } else if (type.equals("3")) {
                    holder.orderTypeView.setText("已取消");
                } else if (type.equals("2")) {
                    holder.orderTypeView.setText("已支付");
                }
            }
            return convertView;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The position indexes orders directly, as getItem does; the order number goes out
            // under EXTRA_ORDER_NO, the same key FC_OrderDetailActivity reads.
            OrderInfo orderInfo = orders.get(position);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ORDER_NO, orderInfo.orderNo653);
            intent.setClass(FC_OrderActivity.this,
                    FC_OrderDetailActivity.class);
            startActivity(intent);
        }
    };

}
