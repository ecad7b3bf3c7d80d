/*
 * Builds a protocol 890 request reported as TYPE_PROTOCOL, whose JSON body carries a user id and
 * an activity id that callers set before sending.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ActivityInfoRequest extends BaseRequest {
    private String userId;              // 用户ID
    private String actId;
    public ActivityInfoRequest(Context context) {
        super(context);
        this.protocolType = 890;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    @Override
    public void onResult(int result, ResponseParser prInfo, String key) {
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject params = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an unset user id leaves "userid" out of
            // the body; with only actId "A1" set the body is {"actid":"A1"}.
            params.put("userid", userId);
            params.put("actid", actId);
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
        return params.toString();
    }
}
