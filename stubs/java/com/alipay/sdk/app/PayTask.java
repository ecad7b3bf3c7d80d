package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's payment call (com.alipay.sdk.app.PayTask), which no registry serves.
 * Nothing is paid: every order answers with Alipay's "cancelled by the user" status (6001) in the
 * SDK's result format.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={cancelled};result={}";
    }
}
