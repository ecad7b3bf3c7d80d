/*
 * Builds the JSON body for a cart request with protocolType 106 from the user id, area number and
 * product ids given to the constructor. onResult does nothing with the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartProductRequest extends BaseRequest {

    private String userId;
    private String areaSysNo;
    private JSONArray carList;
    private String prodIds;

    /**
     * 购物车
     */
    public CartProductRequest(Context context, String userId, String areaSysNo,
                              String prodIds) {
        super(context);
        protocolType = 106;
        this.areaSysNo = areaSysNo;
        this.userId = userId;
        this.prodIds = prodIds;
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // A null userId, areaSysNo or prodIds makes JSONObject.put remove that key, so the
            // value is left out of the body rather than sent as null.
            jo.put("userid", userId);
            jo.put("areaSysNo", areaSysNo);
            jo.put("prodIds", prodIds);
            // The list is added only when it is non-null and has at least one element, so an empty
            // array never appears in the body.
            if (null != carList && carList.length() > 0) {
                jo.put("carList", carList);
            }

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
}
