/*
 * Requests a customer's information under protocol 888, sending only the customer id, and ignores
 * the reply in onResult.
 */
package net.zenvotro.component.protocol.e;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoRequest extends BaseRequest {
    private String customerId;

    public CustomerInfoRequest(Context context, String customerId) {
        super(context);
        this.customerId = customerId;
        this.protocolType = 888;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jsonObj = new JSONObject();
        try {
            // A null or empty id yields the body {}, so no customer id is sent at all.
            if (!TextUtils.isEmpty(customerId)) {
                jsonObj.put("customerId", customerId);
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
        return jsonObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }
}
