/*
 * Builds the protocol 744 request that submits an SMS code for an exchange. The constructor keeps
 * the customer, exchange number and code, and buildBody puts all three into one JSON object under
 * the keys customer, exchangeSysNo and smsCode. The result callback is empty.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeSmsCodeRequest extends BaseRequest {

    public ExchangeSmsCodeRequest(Context context, String customer,
                                  String exchangeSysNo, String smsCode) {
        super(context);

        protocolType = 744;

        this.customer = customer;
        this.exchangeSysNo = exchangeSysNo;
        this.smsCode = smsCode;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private String customer;
    private String exchangeSysNo;
    private String smsCode;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // If one put throws, the keys written before it stay in the body, which is still
            // returned.
            data.put("customer", this.customer);
            data.put("exchangeSysNo", this.exchangeSysNo);
            data.put("smsCode", this.smsCode);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

}
