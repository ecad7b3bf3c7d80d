/*
 * Shows the details of one order, found in OrderStore by the order number passed in the launching
 * intent. onCreate sets the layout and the title bar before looking up the order, because both
 * steps find their views in that layout. The text fields are filled only when the order exists and
 * a matching ticket is found by the order's id in the config from ImageLoader.loadConfig.
 * Otherwise the layout stays as inflated.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.ImageLoader;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderStore;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillTimeInfo;

public class FC_OrderDetailActivity extends WinStatBaseActivity {

    private OrderInfo order;
    private String phoneNumber;
    
    private void showOrderDetail() {
        if (order != null) {
            // The order's id selects the ticket whose apartment, home name, area, prices and
            // booking price fill the fields; a null result skips every field, the order's own ones
            // included.
            SeckillTimeInfo seckill = ImageLoader.loadConfig((SeckillApi.ResultCallback) null)
                    .findTicket(order.id);
            if (seckill != null) {
                TextView tv_orderNo= (TextView) this.findViewById(R.id.tv_orderNo);
                TextView tv_orderTime= (TextView) this.findViewById(R.id.tv_orderTime);
                TextView tv_orderType= (TextView) this.findViewById(R.id.tv_orderType);
                TextView tv_orderPrice=(TextView) this.findViewById(R.id.tv_orderPrice);
                TextView tv_orderApartment=(TextView) this.findViewById(R.id.tv_orderApartment);
                TextView tv_bookPrice=(TextView) this.findViewById(R.id.tv_bookPrice);
                TextView tv_idcard=(TextView) this.findViewById(R.id.tv_idcard);
                
                tv_orderNo.setText(order.orderNo653);
                tv_orderTime.setText(order.orderTime);
                tv_orderApartment.setText(seckill.apartment);
                tv_orderType.setText(seckill.homeName+" "+seckill.getArea()+"平米");
                // Shows area times per-unit price followed by the suffix, so an area of 90 and a
                // per-unit price of 100 give the number 9000 before "元/m".
                tv_orderPrice.setText(seckill.getArea()*seckill.getPerPrice()+"元/m");
                tv_bookPrice.setText(seckill.price);
                tv_idcard.setText(order.customerIdCardNum);
            }
        }
    }
    private void setupTitleBar() {
        TitleBarView tv_bar=(TitleBarView) this.findViewById(R.id.title_bar);
        tv_bar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FC_OrderDetailActivity.this.finish();
            }
        });
        tv_bar.setBackTitle("返回");
        
        tv_bar.setTitle("抢房源订单");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because Android requires window features to be set
        // before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_order_detail_layout);
        phoneNumber = PreferenceStore.getString(this, "phonenumber");
        setupTitleBar();
        Intent intent = getIntent();
        if (intent != null) {
            String orderNo = intent.getStringExtra(FC_OrderActivity.EXTRA_ORDER_NO);
            // A missing intent or extra leaves order null, so showOrderDetail fills nothing.
            if (orderNo != null) {
                order = OrderStore.findOrder(orderNo);
            }
        }
        showOrderDetail();
    }
}
