/*
 * Sends protocol 725 with a type, a product number and a customer, each as a string.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductRequest extends BaseRequest {

    private String type;
    private String productNo;
    private String customer;

    public ProductRequest(Context context, String type, String productNo, String customer) {
        super(context);
        this.protocolType = 725;

        this.type = type;
        this.productNo = productNo;
        this.customer = customer;
    }
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}
	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", this.type);
            jo.put("customer", this.customer);
            // The key is the lowercase "productno"; as with the other two keys, a null value makes
            // org.json drop it from the body.
            jo.put("productno", this.productNo);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

}
