/*
 * Request for protocol 186 with no parameters; buildBody always returns an empty JSON object,
 * "{}".
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 
 * Request No Param
 * 
 * 
 */
public class NoParamRequest extends BaseRequest {
    public NoParamRequest(Context context) {
        super(context);
        // The protocol number is the only thing that sets this request apart.
        this.protocolType = 186;
    }

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        return new JSONObject().toString();
    }
}
