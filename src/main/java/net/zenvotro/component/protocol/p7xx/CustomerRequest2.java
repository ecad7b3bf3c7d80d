/*
 * Builds the request for protocol 743, which carries one customer string. buildBody wraps it in a
 * JSON object, logs any JSONException under this class's own TAG, and still returns whatever was
 * built.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRequest2 extends BaseRequest {

    private static final String TAG = CustomerRequest2.class.getSimpleName();

    public CustomerRequest2(Context context, String customer) {
        super(context);

        protocolType = 743;

        this.customer = customer;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private String customer;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // A null customer removes the key rather than storing null, so the body becomes {}.
            data.put("customer",this.customer);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }

        return data.toString();
    }

}
