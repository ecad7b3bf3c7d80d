/*
 * Holder for fields parsed from payment-info JSON. Each field stays null when its key is absent.
 */
package net.zenvotro.winbase.pay.union;

public class UnionPayInfo {

    public String tn;
    public String orderNo;
    public String orderTime;

    public String signature;
    public String poi;
}
