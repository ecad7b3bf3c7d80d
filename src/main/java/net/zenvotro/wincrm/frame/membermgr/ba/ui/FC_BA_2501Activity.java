/*
 * Lets the user pick a return-visit date and a remark for one member and submit them. The member
 * arrives as a serialized extra. initData seeds year, month and day from the member's stored visit
 * time or from today, showInfo fills the fields, preferring a visit saved earlier in CartCache,
 * and the confirm button sends the request. On success, the event 141 reply from
 * ProtocolDataManager caches the new visit and returns to the previous screen.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.wincrm.R;

/**
 *
 * Sets the return visit time of a member.
 *
 */
public class FC_BA_2501Activity extends BaseWinstatActivity implements
        OnClickListener{


    private TitleBarView titleBar;
    private TextView dateText;
    private TextView nameText;
    private EditText remarkEdit;
    private Button confirmButton;

    /**
     * Date shown in the field and preselected in the picker. The month is zero-based, as Calendar
     * and DatePicker use it, so a stored month 03 is held as 2.
     */
    private int year;
    private int month;
    private int day;

    private ProtocolDataManager customerManager;
    private CustomerInfo2 customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_2501_layout);
        initViews();
        initData();
        setListeners();
        showInfo();
        setPageId("FC_BA_2501");
        updateStatAccount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visit_setting_time:

                DatePickerDialog dp =  new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker v, int yy, int mm, int dd){
                                year = yy;
                                month = mm;
                                day = dd;
                                updateDateText();
                            }
                        }, year, month, day);
                dp.show();
                break;
            case R.id.visit_setting_confirm:

        		// Nothing is sent without a customer. The date is sent exactly as the text field
        		// shows it, and the remark is sent with all spaces removed.
        		if (customer != null){
                    showWaitingDialog();
        			customerManager.requestCustomerStatus(customer.getCustomerId(), dateText.getText().toString(), remarkEdit.getText().toString().trim().replace(" ", ""));
                }
                break;
        }
    }

    private void initViews(){
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        dateText = (TextView) findViewById(R.id.visit_setting_time);
        nameText = (TextView) findViewById(R.id.visit_setting_name);
        remarkEdit = (EditText) findViewById(R.id.visit_setting_remark);
        confirmButton = (Button) findViewById(R.id.visit_setting_confirm);
    };

    private void initData(){
         Intent intent = getIntent();
         Bundle bundle = intent.getExtras();
         if (bundle != null){
             customer = (CustomerInfo2)bundle.getSerializable("customer");
         }
         customerManager = ProtocolDataManager.getInstance();

         try {
             // Expects a time of the form year-month-day, split on '-'. A null customer or visit,
             // too few parts or a non-numeric part throws, and the catch falls back to today's
             // date.
             String[] date = customer.getReturnVisit().getTime().split("\\-");
             year = Integer.parseInt(date[0]);
             // Converts the stored 1-based month to the zero-based form the picker needs.
             month = Integer.valueOf(date[1]) - 1;
             day = Integer.valueOf(date[2]);
         }
         catch (Exception e){
             Logger.timeTraceError(e);

             Calendar c = Calendar.getInstance();
             year = c.get(Calendar.YEAR);
             month = c.get(Calendar.MONTH);
             day = c.get(Calendar.DAY_OF_MONTH);
         }
    }

    private void setListeners(){
        customerManager.addListener(customerListener);

        dateText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2501Activity.this);

            }
        });
    }

    private void showInfo(){
        titleBar.setTitle(getString(R.string.mmbr_loreal_ba_fc2501_title));
        if (customer == null){
            updateDateText();
            return;
        }
        nameText.setText(customer.getName() != null ? customer.getName() : "");

        // A visit cached after an earlier successful save takes priority over the one carried by
        // the customer object.
        if (CartCache.getInstance().getReturnVisit(customer.getCustomerId())!= null){
            dateText.setText(CartCache.getInstance().getReturnVisit(customer.getCustomerId()).getTime());
            remarkEdit.setText(CartCache.getInstance().getReturnVisit(customer.getCustomerId()).getRemark());
        }else if (customer.getReturnVisit() == null) {
            updateDateText();
        }else {
            if (!TextUtils.isEmpty(customer.getReturnVisit().getTime())) {
                dateText.setText(customer.getReturnVisit().getTime());
            } else {
                updateDateText();
            }

            remarkEdit.setText(customer.getReturnVisit().getRemark()!=null?customer.getReturnVisit().getRemark():"" );
        }
    }
    
    private void updateDateText() {
    	// Converts back to a 1-based month and pads month and day to two digits: month 8 and day 5
    	// give "-09-05" after the year.
    	dateText.setText(year + "-" + (((month + 1) < 10) ? ("0" + (month + 1)) : (month + 1)) + "-" + ((day < 10) ? ("0" + day) : day));
    }

    ProtocolDataManager.DataListener customerListener = new ProtocolDataManager.DataListener() {

		@Override
		public void onDataChanged(int type, Object data) {
			switch (type) {
			case 141: {
				dismissLoading();
				ResponseParser parser = (ResponseParser) data;
            	// The saved visit is built from the current field text, so showInfo shows it the
            	// next time this member is opened, ahead of the customer's own data.
            	if (parser.error == 0){
            		CustomerInfo2.ReturnVisit rv = new CustomerInfo2.ReturnVisit();
            		rv.setTime(dateText.getText().toString());
            		rv.setRemark(remarkEdit.getText().toString().trim().replace(" ", ""));
            		CartCache.getInstance().putReturnVisit(customer.getCustomerId(), rv);
            		showToast(getString(R.string.mmbr_loreal_ba_fc2501_toast_success));
                    NaviEngine.doJumpBack(FC_BA_2501Activity.this);
            	}
            	else{
            		showToast(getString(R.string.mmbr_loreal_ba_fc2501_toast_fail));
            	}
            	break;
			}
			}
		}
	};
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops ProtocolDataManager from delivering event 141 to a destroyed screen.
        if (customerListener != null) {
            customerManager.removeListener(customerListener);
        }
    }
}
