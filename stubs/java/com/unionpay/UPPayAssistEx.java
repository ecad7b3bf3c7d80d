package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay plug-in's entry (com.unionpay.UPPayAssistEx), which no registry serves.
 * It opens the payment screen for a result under request code 10, as the plug-in does; the
 * stand-in screen answers unpaid.
 */
public class UPPayAssistEx {

    public static final int REQUEST_CODE = 10;

    public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
            String orderInfo, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
