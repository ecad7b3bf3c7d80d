/*
 * Takes an ID card number for one order and sends it, with the order number, to the server. On
 * success it writes the number and the returned status into the order kept on the device and goes
 * back. A waiting dialog covers the request from the button press until the callback. On failure
 * the user stays on the page and can try again.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.OrderStore;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.StatusResponse;

/**
 * 身份证登记: after a seckill order (653) the buyer registers an ID card number for the order
 * number passed in the "orderno" extra. The number is sent with command 654.
 */
public class FC_IdRegisterActivity extends BaseWinstatActivity implements View.OnClickListener {

    private EditText idCardEdit;

    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_id_register_layout);
        // The order number is read once here. It goes out with the request and is used again in
        // the callback to find the stored order.
        orderNo = getIntent().getStringExtra("orderno");

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.id_register_title));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_IdRegisterActivity.this);
            }
        });

        idCardEdit = (EditText) findViewById(R.id.id_register_idcard);
        Button submitButton = (Button) findViewById(R.id.id_register_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The input is trimmed, so whitespace alone counts as empty: "  " becomes "", a toast is
        // shown and no request is sent.
        final String idCard = idCardEdit.getText().toString().trim();
        if (TextUtils.isEmpty(idCard)) {
            ToastHelper.showMessage(this, R.string.id_register_empty);
            return;
        }
        // The dialog is shown before the request, and the callback dismisses it first, whatever
        // the outcome.
        showWaitingDialog();
        SeckillApi.requestRegister(new SeckillApi.ResultCallback() {
            @Override
            public void onResult(int code, Object result) {
                dismissLoading();
                // The callback's result is taken to be a StatusResponse.
                StatusResponse response = (StatusResponse) result;
                if (response.success) {
                    // the order kept on the device moves on to the state the server gives it
                    // (2, paid), which the order list shows
                    OrderInfo order = OrderStore.findOrder(orderNo);
                    // idCard is final, so the callback stores exactly the trimmed number that was
                    // sent.
                    order.customerIdCardNum = idCard;
                    order.setState(response.status);
                    // The order is saved before the page jumps back, so the screen shown next
                    // reads the new state.
                    OrderStore.saveOrder(order);
                    ToastHelper.showMessage(FC_IdRegisterActivity.this, R.string.id_register_success);
                    NaviEngine.doJumpBack(FC_IdRegisterActivity.this);
                } else if (!TextUtils.isEmpty(response.errorMessage)) {
                    ToastHelper.showMessage(FC_IdRegisterActivity.this, response.errorMessage);
                } else {
                    ToastHelper.showMessage(FC_IdRegisterActivity.this, R.string.id_register_failed);
                }
            }
        }, idCard, orderNo);
    }
}
