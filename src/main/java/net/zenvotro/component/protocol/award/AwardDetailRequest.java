/*
 * Builds the request body for protocol type 487 from a customer id, an active id and a detail id.
 * buildBody returns the three stored values as a JSON string.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 档项兑奖487
 */
public class AwardDetailRequest extends BaseRequest {

    private String customerId;
    private String activeId;
    private String detailId;

    public AwardDetailRequest(Context context, String customerid, String activeId,
            String detailId) {
        super(context);
        protocolType = 487;
        this.customerId = customerid;
        this.activeId = activeId;
        this.detailId = detailId;
    }

    @Override
    public void onResult(int arg1, ResponseParser arg2, String arg3) {
        if (arg2.error == (0)) {
        }
    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }

    @Override
    public String buildBody() {
        JSONObject mJsonObject = new JSONObject();
        try {

            mJsonObject.put("customerid", customerId);
            // The key is spelled activeId, in mixed case, while customerid and detailid are all
            // lowercase. Each key is sent exactly as written here.
            mJsonObject.put("activeId", activeId);
            mJsonObject.put("detailid", detailId);
        } catch (Exception e) {
            // The exception is printed, not rethrown. Whatever keys were put before it are still
            // returned.
            e.printStackTrace();
        }
        return mJsonObject.toString();
    }

}
