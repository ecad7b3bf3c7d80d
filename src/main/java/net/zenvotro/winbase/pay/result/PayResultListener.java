/*
 * Callback that receives a payment outcome as a single message string.
 */
package net.zenvotro.winbase.pay.result;

public interface PayResultListener {

    void onPayResult(String message);
}
