/*
 * Reaches the UnionPay SDK through reflection, so this code compiles and loads even when the SDK
 * classes are absent. uPPayAssistEx is resolved once, when this class is initialized.
 * getPayActivity looks its class up on each call.
 */
package net.zenvotro.winbase.libadapter.winunionpay;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.log.Logger;

public class WinUnionPayHelper extends Placeholder {

    private static final String TAG = WinUnionPayHelper.class.getSimpleName();

    /**
     * Stays null when the SDK class is absent, and then startPayByJAR does nothing, without any
     * error.
     */
    private static Class<?> uPPayAssistEx;

    static {

        try {
            uPPayAssistEx = Class.forName("com.unionpay.UPPayAssistEx");
        } catch (ClassNotFoundException e1) {
            Logger.timeTraceArgs(TAG, e1.getMessage());
        }
    }

    public static Class<?> getPayActivity() {
        try {
            // Returns null, after logging, when the SDK's activity class cannot be loaded.
            return Class.forName("com.unionpay.uppay.PayActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceError(e);
            return null;
        }
    }

    public static void startPayByJAR(Activity savedInstance, Class<?> paySdkActivity, String tn, String pmt, String development, String production) {

        if (uPPayAssistEx != null) {
            try {
                // All six arguments pass through unchanged to the SDK's static startPayByJAR;
                // reflection failures are only logged.
                Method m = uPPayAssistEx.getMethod("startPayByJAR", new Class[]{
                        Activity.class, Class.class, String.class, String.class, String.class, String.class
                });
                m.invoke(null, new Object[]{
                        savedInstance, paySdkActivity, tn, pmt, development, production
                });
            } catch (NoSuchMethodException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }
}
