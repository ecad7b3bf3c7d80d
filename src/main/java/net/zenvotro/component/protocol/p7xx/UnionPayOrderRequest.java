/*
 * Builds the protocol 736 order request from a ContactInfo. buildOrderJson copies five of its
 * getters into a JSON object, and buildBody returns that object as text. getType marks the request
 * TYPE_DIRECT instead of the TYPE_PROTOCOL returned by the other requests in this package.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.component.protocol.p7xx.model.ContactInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionPayOrderRequest extends BaseRequest {

    private ContactInfo order;

    public UnionPayOrderRequest (Context context, ContactInfo order) {
        super(context);

        this.protocolType = 736;

        this.order = order;
    }

    /**
     * Maps name to unionpayver, phone to orderno, address to orderaccount, zip code to orderdesc
     * and remark to poi; no key matches its getter's name.
     */
    private JSONObject buildOrderJson (ContactInfo unionPayOrder) throws JSONException {
        JSONObject orderObj = new JSONObject();

        orderObj.put("unionpayver", unionPayOrder.getName());
        orderObj.put("orderno", unionPayOrder.getPhone());
        orderObj.put("orderaccount", unionPayOrder.getAddress());
        orderObj.put("orderdesc", unionPayOrder.getZipCode());
        orderObj.put("poi", unionPayOrder.getRemark());

        return orderObj;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {
        //Do Nothing.
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // If building throws, data keeps its initial empty object because the assignment never
            // happens, and the body is {}.
            data = this.buildOrderJson(this.order);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }
}
