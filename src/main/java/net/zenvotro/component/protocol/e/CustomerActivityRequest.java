/*
 * Builds the body for protocol 885 from a customer id, a type and a page number, each sent only
 * when non-empty. It is sent as TYPE_DIRECT rather than TYPE_PROTOCOL, and onResult keeps nothing
 * from the reply.
 */
package net.zenvotro.component.protocol.e;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerActivityRequest extends BaseRequest {
    private String customerId;
    private String type;
    private String pageNo;

    /**
     * 获取客户的活动
     */
    public CustomerActivityRequest(Context context, String customerId, String type, String pageNo) {
        super(context);
        this.customerId = customerId;
        this.type = type;
        this.pageNo = pageNo;
        this.protocolType = 885;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_DIRECT;
    }

    @Override
    public String buildBody() {
        JSONObject jsonObj = new JSONObject();
        try {
            // TextUtils.isEmpty skips both null and "", so a call with all three values empty
            // sends {}.
            if (!TextUtils.isEmpty(customerId)) {
                jsonObj.put("customerId", customerId);
            }
            if (!TextUtils.isEmpty(type)) {
                jsonObj.put("type", type);
            }
            if (!TextUtils.isEmpty(pageNo)) {
                // The page number goes out under the lowercase key "pageno".
                jsonObj.put("pageno", pageNo);
            }
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        return jsonObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }
}
