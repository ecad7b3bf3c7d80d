/*
 * Sends a customer id and a query date under protocol 889 as a JSON body, leaving out each value
 * that is null or empty; onResult does nothing with the reply.
 */
package net.zenvotro.component.protocol.e;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDateRequest extends BaseRequest {
    private String customerId;
    private String queryDate;

    public CustomerDateRequest(Context context, String customerId, String queryDate) {
        super(context);
        this.customerId = customerId;
        // The date is passed through as given; no format is checked.
        this.queryDate = queryDate;
        this.protocolType = 889;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jsonObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(customerId)) {
                jsonObj.put("customerId", customerId);
            }
            if (!TextUtils.isEmpty(queryDate)) {
                // Sent under "qdate"; for example, customer "c1" with an empty date gives
                // {"customerId":"c1"}.
                jsonObj.put("qdate", queryDate);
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
