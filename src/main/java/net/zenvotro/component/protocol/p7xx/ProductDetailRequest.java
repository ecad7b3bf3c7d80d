/*
 * Sends protocol 703 with one "prodCode" string; a JSONException while building is logged and the
 * empty object is sent.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailRequest extends BaseRequest {

    private String prodCode;

    public ProductDetailRequest(Context context, String prodCode) {
        super(context);

        this.prodCode = prodCode;

        this.protocolType = 703;
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // A null code makes org.json drop the key, leaving "{}".
            jo.put("prodCode", this.prodCode);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
