/*
 * Builds a protocol 891 request reported as TYPE_PROTOCOL, carrying the user id set through
 * setUserId.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class UserInfoRequest extends BaseRequest {
    private String userId;

    public UserInfoRequest(Context context) {
        super(context);
        this.protocolType = 891;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
            // If setUserId was never called, userId is null and org.json leaves the key out,
            // giving a body of {}.
            params.put("userid", userId);
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
        return params.toString();
    }
}
