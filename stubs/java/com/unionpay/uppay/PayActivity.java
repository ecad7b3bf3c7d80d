package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay plug-in's payment screen (com.unionpay.uppay.PayActivity), which no
 * registry serves. Nothing is paid: it closes at once with pay_result "cancel".
 */
public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
