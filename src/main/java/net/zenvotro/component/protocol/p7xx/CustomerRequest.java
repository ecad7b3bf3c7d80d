/*
 * Sends protocol 726 with a single "customer" string; a JSONException while building is logged and
 * the empty object is sent.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRequest extends BaseRequest {

    private String customer;
    
    public CustomerRequest(Context context, String customer) {
        super(context);
        
        this.protocolType = 726;

        this.customer = customer;
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null customer leaves the body as
            // "{}".
            jo.put("customer", this.customer);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}
}
