/*
 * Performs an operation on a shipping address under protocolType 109. The address is identified by
 * a user id, area number, address number and an integer operation type. The constructor turns
 * opType into a string, buildBody writes the values as JSON keys, and onResult ignores the reply.
 * Unlike the other requests, it logs failures through Logger.traceArgs with the exception's
 * toString.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ShipAddressRequest extends BaseRequest {

    /**
     * Declares its own TAG from the simple class name, hiding the TAG that the other requests
     * inherit.
     */
    public static final String TAG = ShipAddressRequest.class.getSimpleName();


    private String customerId;
    private String password;
    private JSONObject address;
    private String userId;
    private String areaSysNo;
    private String shipSysNo;
    private String opType;

    /**
     * 地址操作
     * @param areaSysNo 地区
     * @param shipSysNo 地址ID
     * @param opType 操作类型
     */
    public ShipAddressRequest(Context context, String userId, String areaSysNo, String shipSysNo, int opType) {
        super(context);
        protocolType = 109;
        this.userId = userId;
        this.areaSysNo = areaSysNo;
        this.shipSysNo = shipSysNo;
        // String concatenation turns an opType of 2 into "2", so the body carries a JSON string
        // rather than a number.
        this.opType = opType + "";
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pwd", password);
            jo.put("customerId", customerId);
            jo.put("address", address);
            jo.put("userid", userId);
            jo.put("areaSysNo", areaSysNo);
            jo.put("shipSysNo", shipSysNo);
            jo.put("opType", opType);
        } catch (Exception e) {
            Logger.traceArgs(TAG, e.toString());
        }
        return jo.toString();
    }
}
