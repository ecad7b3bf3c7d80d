/*
 * Builds the request for protocol 755. The constructor stores a category type, and buildBody
 * serialises it into a one-key JSON body. The response callback does nothing.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRequest2 extends BaseRequest {

    public CategoryRequest2(Context context, int cateType) {
        super(context);

        protocolType = 755;

        this.cateType = cateType;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private int cateType;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // The number is sent as a string, so cateType 3 gives {"cateType":"3"}.
            data.put("cateType", Integer.toString(this.cateType));
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

}
