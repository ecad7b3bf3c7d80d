/*
 * Builds the request body for protocol type 485. The constructor stores a customer id, item id,
 * mobile number and point amount, and buildBody returns them as one JSON string.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 奖品兑付 M485
 */
public class AwardApplyRequest extends BaseRequest {

    private String customerId;
    private String awardId;
    private String mobile;
    private String applyPoint;

    public AwardApplyRequest(Context context, String customerid, String itemid, String mobile, String applypoint) {
        super(context);
        // The protocol number identifies this request. The item id passed in as itemid is stored
        // as awardId and sent under the awardid key.
        protocolType = 485;
        this.customerId = customerid;
        this.awardId = itemid;
        this.mobile = mobile;
        this.applyPoint = applypoint;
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
        // The four values are put under lowercase keys. Android's JSONObject.put drops a key whose
        // value is null, so a null argument leaves that key out of the body.
        JSONObject mJsonObject = new JSONObject();
        try {

            mJsonObject.put("customerid",customerId);
            mJsonObject.put("awardid", awardId);
            mJsonObject.put("mobile", mobile);
            mJsonObject.put("applypoint", applyPoint);
        } catch (Exception e) {
            // A failure is only logged, not rethrown. The keys put before the failure are still
            // returned in the string.
            Logger.timeTraceArgs(e.getMessage());
        }
        return mJsonObject.toString();
    }

}
